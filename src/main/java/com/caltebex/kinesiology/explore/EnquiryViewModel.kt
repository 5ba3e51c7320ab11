/*
 * Holds the enquiry form's state and sends it to the enquiry service. Call load first to set the
 * outlet and prefill contact fields; the UI then edits the text properties, and canSubmit decides
 * whether the form can be sent. submit builds an Enquiry from the current values and reports the
 * result through onComplete or showError.
 */
package com.caltebex.kinesiology.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.Enquiry
import com.caltebex.kinesiology.cloudserv.EnquiryService
import com.caltebex.kinesiology.cloudserv.EnquiryServiceImpl
import com.caltebex.kinesiology.cloudserv.EnquirySource
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.UserStore
import kotlinx.coroutines.launch

internal class EnquiryViewModel(
    private val userStore: UserStore = UserSession,
    private val service: EnquiryService = EnquiryServiceImpl(UserSession)
) : BaseViewModel() {

    /**
     * Set by load and sent unchanged by submit; it stays null if no outlet was given or load was
     * never called.
     */
    private var outletId: Long? = null

    var message by mutableStateOf("") // State for the text submitted to server

    var name by mutableStateOf<String?>(null)
    var email by mutableStateOf<String?>(null)
    var phone by mutableStateOf<String?>(null)

    fun load(outletId: Long?) {
        this.outletId = outletId

        // Prefill contact fields from the stored user, unless already entered; phone is never
        // prefilled.
        name = name ?: userStore.userName
        email = email ?: userStore.userEmail
    }

    /**
     * Name and phone are optional, but a null or empty email, or an empty message, blocks
     * submission.
     */
    fun canSubmit(): Boolean = !email.isNullOrEmpty() && message.isNotEmpty()

    fun submit(onComplete: () -> Unit) {
        setLoading(true)
        viewModelScope.launch {

            val enquiry = Enquiry(
                outletId = outletId,
                email = email,
                message = message,
                name = name,
                phone = phone,
                userId = userStore.userId,
                source = EnquirySource.ANDROID.value
            )

            val result = service.addEnquiry(enquiry)
            result.onSuccess {
                // A response whose success is false or null counts as a failure and shows the
                // first server error message, if there is one.
                if (it.success == true) {
                    onComplete()
                } else {
                    showError(it.errors?.firstOrNull()?.message)
                }
            }.onFailure {
                showError(it.localizedMessage)
            }

            // Runs after both branches, so the loading flag is cleared on success and on failure.
            setLoading(false)
        }
    }
}
