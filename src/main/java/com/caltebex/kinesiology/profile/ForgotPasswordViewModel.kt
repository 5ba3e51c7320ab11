/*
 * Holds the form state for a two-step password reset: requesting an emailed code, then submitting
 * that code with a new password. Fields are Compose state, and the can* properties derive from
 * them whether each step may run. Both actions set isLoading, call the user service in
 * viewModelScope, and report the outcome through the base class's alert or error helpers. A
 * successful reset also stores the returned user and access key in the user store.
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

class ForgotPasswordViewModel(
    private val userStore: UserStore = UserSession,
    private val userService: UserService = UserServiceImpl(UserSession)
): BaseViewModel() {
    var email by mutableStateOf<String?>(null)
    val canRequestCode: Boolean
        get() = !email.isNullOrBlank()

    var resetToken by mutableStateOf<String?>(null)
    var newPassword by mutableStateOf<String?>(null)
    var confirmedPassword by mutableStateOf<String?>(null)
    val canResetPassword: Boolean
        get() = !email.isNullOrBlank() && !resetToken.isNullOrBlank() && !newPassword.isNullOrBlank() && !confirmedPassword.isNullOrBlank()

    fun load() {
        // Prefills from the stored user only while the field is still null, so repeated loads keep
        // what the user typed.
        if (email == null) {
            email = userStore.userEmail
        }
    }

    fun requestCode(onComplete: () -> Unit) {
        isLoading = true
        viewModelScope.launch {
            // Callers must check canRequestCode first; a null email throws here.
            userService.forgotMyPassword(email!!).fold(onSuccess = { response ->
                if (response.success == true) {
                    showAlert("Please check your email", onComplete)
                } else {
                    showError(response.errors?.firstOrNull()?.message)
                }
            }, onFailure = { failure ->
                showError(failure.localizedMessage)
            })
            isLoading = false
        }
    }

    fun resetPassword(onComplete: () -> Unit) {
        // Only matching passwords are sent; the other fields must already pass canResetPassword,
        // since email and resetToken are force-unwrapped below.
        if ( newPassword == null || newPassword != confirmedPassword) {
            showError("Passwords must match")
            return
        }

        isLoading = true
        viewModelScope.launch {
            userService.resetPassword(email!!, newPassword!!, resetToken!!).fold(onSuccess = { response ->
                val user = response.obj
                val accessKey = response.meta?.accessKey

                if (response.success == true && user != null && accessKey != null) {
                    userStore.storeUser(user, accessKey, response._Headsup)
                    showAlert("Your password has been changed", onComplete)
                } else {
                    showError(response.errors?.firstOrNull()?.message)
                }
            }, onFailure = { failure ->
                showError(failure.localizedMessage)
            })
            isLoading = false
        }
    }
}
