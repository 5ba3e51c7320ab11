/*
 * Drives external login for two services. Facebook works through a callback service, and Google
 * through an activity round trip: startLoggingInWithGoogle returns the intent and
 * finishLoggingInWithGoogle consumes its result. Both paths pass the external profile to
 * loginToCloudServWithExternalService, which calls the user service and reports LoggedIn or
 * NeedsRegistration through onComplete, or shows an error instead. Every branch that ends a flow
 * clears the loading flag, either directly or through the wrapper callback the callers pass in.
 */
package com.caltebex.kinesiology.profile

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.lifecycle.viewModelScope

import com.caltebex.kinesiology.cloudserv.LoginExternalServiceType
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.UserStore

import kotlinx.coroutines.launch

/**
 * Each dependency defaults to the UserSession store or a concrete service, and any of them can be
 * replaced through the constructor.
 */
class LoginViewModel(
    private val userStore: UserStore = UserSession,
    private val userService: UserService = UserServiceImpl(UserSession),
    private val facebookLoginService: FacebookLoginService = FacebookLoginServiceImpl(),
    private val googleLoginService: GoogleLoginService = GoogleLoginServiceImpl("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
) : BaseViewModel() {

    /**
     * Loading stays on until the Facebook callback and, on success, the backend login finish;
     * Facebook errors and cancellation never reach onComplete.
     */
    fun loginWithFacebook(context: Context, onComplete: (ExternalLoginResult) -> Unit) {
        setLoading(true)
        facebookLoginService.login(context) { result ->
            when (result) {
                is FacebookLoginResult.Success -> {
                    loginToCloudServWithExternalService(
                        result.profile,
                        LoginExternalServiceType.FACEBOOK
                    ) { externalLoginResult ->
                        setLoading(false)
                        onComplete(externalLoginResult)
                    }
                }
                is FacebookLoginResult.Error -> {
                    showError(result.message)
                    setLoading(false)
                }
                is FacebookLoginResult.Canceled -> {
                    setLoading(false)
                }
            }
        }
    }

    /**
     * Sets loading before returning the intent; on the Google path it is cleared only once
     * finishLoggingInWithGoogle runs.
     */
    fun startLoggingInWithGoogle(activity: Activity): Intent? {
        setLoading(true)
        return googleLoginService.intentForSignIn(activity)
    }

    fun finishLoggingInWithGoogle(activityResult: ActivityResult, onComplete: (ExternalLoginResult) -> Unit) {
        // The let block returns Unit, so run fires only for a null profile, such as a cancelled
        // sign-in or a missing id or email.
        googleLoginService.processActivityResult(activityResult)?.let { profile ->
            loginToCloudServWithExternalService(profile, LoginExternalServiceType.GOOGLE) { externalLoginResult ->
                setLoading(false)
                onComplete(externalLoginResult)
            }
        } ?: run {
            showError("Could not fetch the required information from Google")
            setLoading(false)
        }
    }

    private fun loginToCloudServWithExternalService(
        profile: ExternalLoginProfile,
        serviceType: LoginExternalServiceType,
        onComplete: (ExternalLoginResult) -> Unit
    ) {
        // Runs in viewModelScope, so clearing the view model cancels the call and delivers neither
        // onComplete nor an error.
        viewModelScope.launch {
            userService.loginExternal(
                uid = profile.uid,
                email =  profile.email,
                serviceType = serviceType,
                secret = "YOUR_LOGIN_SALT"
            ).onSuccess {
                it.obj.let { user ->
                    val accessKey = it.meta?.accessKey
                    // All three must hold; for example, success true with a null meta falls
                    // through to the error checks.
                    if (it.success == true && user != null && accessKey != null) {
                        // onComplete runs before storeUser, so a caller reading userStore inside
                        // it may not see the new user yet.
                        onComplete(ExternalLoginResult.LoggedIn())
                        userStore.storeUser(user, accessKey, it._Headsup)
                    } else if (it.errors?.any { e -> e.name?.contains("uid", ignoreCase = true) == true } == true) {
                        // A uid validation error means the external account is not registered yet
                        onComplete(ExternalLoginResult.NeedsRegistration(profile))
                    } else {
                        // Reached when no error name contains uid in any letter case; with an
                        // empty or null error list, showError gets null.
                        showError(it.errors?.firstOrNull()?.message)
                        setLoading(false)
                    }
                }
            }.onFailure {
                // Thrown or transport failures show the throwable's message and never call
                // onComplete.
                showError(it.localizedMessage)
                setLoading(false)
            }
        }
    }

    /**
     * The value handed to onComplete. NeedsRegistration carries the external profile that matched
     * no registered account.
     */
    sealed class ExternalLoginResult {
        class LoggedIn: ExternalLoginResult()
        data class NeedsRegistration(val profile: ExternalLoginProfile): ExternalLoginResult()
    }
}
