/*
 * Holds the three password fields of the change-password form as Compose state. canSubmit reports
 * whether all three are filled in. submit() checks that the new and confirmed passwords match,
 * then calls the user service with the stored user id. On success it shows an alert that runs the
 * caller's completion; otherwise it reports an error.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.UserStore
import kotlinx.coroutines.launch

class ChangePasswordViewModel(
    private val userStore: UserStore = UserSession,
    private val userService: UserService = UserServiceImpl(UserSession)
) : BaseViewModel() {

    var oldPassword: String? by mutableStateOf(null)
    var newPassword: String? by mutableStateOf(null)
    var confirmedPassword: String? by mutableStateOf(null)

    /**
     * This is recomputed from the state on every read, and a whitespace-only entry counts as
     * empty.
     */
    val canSubmit: Boolean get() {
        return oldPassword.isNullOrBlank().not()
                && newPassword.isNullOrBlank().not()
                && confirmedPassword.isNullOrBlank().not()
    }

    fun submit(completion: () -> Unit) {
        // If no user id is stored, the request is still sent, using 0.
        val userId = userStore.userId ?: 0L
        // For example, a new password "abc1" with a confirmation "abc2" skips the request and
        // shows "Passwords must match".
        if (newPassword != null && newPassword == confirmedPassword) {
            setLoading(true)
            viewModelScope.launch {
                userService.changePassword(
                    userId,
                    oldPassword!!,
                    newPassword!!
                ).onSuccess {
                    if (it.success == true) {
                        // completion is only called through the alert, never directly on success.
                        showAlert("Your password has been changed", completion)
                    } else {
                        showError(it.errors?.firstOrNull()?.message)
                    }
                }.onFailure {
                    showError(it.localizedMessage)
                }
                setLoading(false)
            }
            // This return keeps the mismatch error below from also being shown after a request is
            // sent.
            return
        }
        showError("Passwords must match")
    }
}
