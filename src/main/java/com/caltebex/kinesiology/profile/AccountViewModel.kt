/*
 * Backs the account screen. load() copies the stored email into Compose state, and deleteAccount()
 * sends that email as an account-deletion enquiry. On success, the user is asked whether to log
 * out, and logging out clears the stored user. Both network calls set the shared loading flag
 * before they start and clear it when they finish, and they report failures through showError.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.Enquiry
import com.caltebex.kinesiology.cloudserv.EnquiryService
import com.caltebex.kinesiology.cloudserv.EnquiryServiceImpl
import com.caltebex.kinesiology.cloudserv.EnquirySource
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.UserStore
import kotlinx.coroutines.launch

class AccountViewModel(
    private val userStore: UserStore = UserSession,
    private val userService: UserService = UserServiceImpl(UserSession),
    private val enquiryService: EnquiryService = EnquiryServiceImpl(UserSession)
) : BaseViewModel() {

    /**
     * Stays null until load() runs; deleteAccount() sends whatever value is here, so calling it
     * before load() sends a null email.
     */
    var email: String? by mutableStateOf(null)
        private set

    fun load() {
        email = userStore.userEmail
    }

    fun deleteAccount() {
        setLoading(true)
        viewModelScope.launch {
            val result = enquiryService.addEnquiry(
                Enquiry(
                    null,
                    email,
                    "ACCOUNT DELETION REQUEST",
                    userStore.userName,
                    null,
                    userStore.userId,
                    EnquirySource.ANDROID.value
                )
            )
            // success is a nullable flag, so a null or false value takes the error branch, which
            // shows the first reported error message, if any.
            result.onSuccess {
                if (it.success == true) {
                    // The lambda given after the button labels sets loading back to false, and the
                    // trailing lambda starts logout().
                    showConfirm(
                        "Your request has been sent. Would you also like to logout now?",
                        "Logout",
                        "Not yet",
                        { setLoading(false) }
                    ) { logout() }
                } else {
                    showError(it.errors?.firstOrNull()?.message)
                }
            }.onFailure {
                showError(it.localizedMessage)
            }
            // This runs after every outcome, including while the confirm dialog is still waiting
            // for an answer.
            setLoading(false)
        }
    }

    private fun logout() {
        setLoading(true)
        viewModelScope.launch {
            // This is only reached from the confirm dialog in deleteAccount().
            userService.logout().onSuccess {
                if (it.success == true) {
                    userStore.clearUser(true)
                } else {
                    showError(it.errors?.firstOrNull()?.message)
                }
            }.onFailure {
                showError(it.localizedMessage)
            }
            setLoading(false)
        }
    }
}
