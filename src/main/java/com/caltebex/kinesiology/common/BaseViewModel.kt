/*
 * Holds state shared by view models for one alert dialog and a loading flag. showAlert,
 * showConfirm and showError set the title and button texts, then set alertMessage last.
 * alertMessage is Compose state, so a non-null message is the signal for the UI to show the
 * dialog, and clearAlert hides it again. Only alertMessage and isLoading trigger recomposition;
 * the other alert fields are plain properties read alongside it.
 */
package com.caltebex.kinesiology.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    companion object {
        const val UNKNOWN_ERROR_MESSAGE = "Unknown error"
    }

    interface ReloadSupport {
        fun reload()
    }

    var alertConfirmButtonText: String? = null
    private set
    var alertOnConfirmed: (() -> Unit)? = null
        private set
    var alertOnDismissed: (() -> Unit)? = null
        private set
    var alertTitle: String? = null
        private set
    var alertMessage by mutableStateOf<String?>(null)
    private set
    var alertDismissButtonText: String = ""
        private set
    var isLoading by mutableStateOf(false)

    /**
     * The JVM name keeps this method from clashing with the setter generated for the public
     * isLoading property.
     */
    @JvmName("changeLoading")
    fun setLoading(value: Boolean) { isLoading = value }

    /**
     * Created on first access and kept for the ViewModel's lifetime, so a list's scroll position
     * outlives recomposition.
     */
    val listState: LazyListState by lazy {
        LazyListState()
    }

    /**
     * Only the message and dismiss callback are reset; the title, button texts and onConfirmed
     * keep their last values until a later show call changes them.
     */
    fun clearAlert() {
        alertMessage = null
        alertOnDismissed = null
    }

    fun showAlert(message: String, onDismissed: (() -> Unit)?) {
        alertTitle = null
        alertConfirmButtonText = null
        alertDismissButtonText = "Ok"
        alertOnDismissed = onDismissed
        alertMessage = message
    }

    fun showConfirm(
        message: String,
        confirmText: String,
        dismissText: String,
        onDismissed: (() -> Unit)? = null,
        onConfirmed: (() -> Unit)?
    ) {
        alertTitle = null
        alertConfirmButtonText = confirmText
        alertDismissButtonText = dismissText
        alertOnConfirmed = onConfirmed
        alertOnDismissed = onDismissed
        alertMessage = message
    }

    fun showError(message: String?) {
        alertTitle = "Oops"
        alertConfirmButtonText = null
        alertDismissButtonText = "Ok"
        alertOnDismissed = null
        alertMessage = message ?: UNKNOWN_ERROR_MESSAGE
    }

    fun startActivityWithErrorHandling(context: Context, intent: Intent) {
        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            // A missing target app becomes an alert instead of a crash; any other exception still
            // propagates.
            showAlert("Application not found", null)
        }
    }
}
