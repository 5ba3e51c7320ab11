/*
 * Exposes About-screen details as Compose state: load reads two URL string resources, parses them
 * and replaces the whole Details value. Before load runs, both links are null.
 */
package com.caltebex.kinesiology.explore

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.caltebex.kinesiology.R
import com.caltebex.kinesiology.common.BaseViewModel

class AboutViewModel : BaseViewModel() {
    /**
     * Reads of details go through this state, so composables observing it recompose when load
     * swaps in a new value.
     */
    private val detailsState = mutableStateOf(Details())

    private fun setDetails(details: Details) { detailsState.value = details }

    val details: Details
        get() = detailsState.value

    data class Details(
        val versionDescriptor: String = "Version 1.4.2.2025051616",
        val privacyPolicyUri: Uri? = null,
        val termsAndConditionsUri: Uri? = null)

    fun load(context: Context) {
        // A missing or unparseable URL leaves the corresponding link unset.
        fun uriOrNull(urlResId: Int) = runCatching { Uri.parse(context.getString(urlResId)) }.getOrNull()
        setDetails(Details(
            privacyPolicyUri = uriOrNull(R.string.privacy_policy_url),
            termsAndConditionsUri = uriOrNull(R.string.terms_and_conditions_url)))
    }
}
