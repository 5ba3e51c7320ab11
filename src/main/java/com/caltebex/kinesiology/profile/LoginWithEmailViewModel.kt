/*
 * Signs a user in with email and password and, when the server accepts, saves the session. The
 * screen reads and writes the email and password fields, checks canLogin, then calls login. The
 * result of the service call either goes into userStore before the completion callback runs, or
 * becomes an error message. Loading is cleared before either branch.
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

class LoginWithEmailViewModel(
    private val userStore: UserStore = UserSession,
    private val service: UserService = UserServiceImpl(UserSession)
): BaseViewModel() {

    /**
     * Prefilled from UserSession directly, not from the injected userStore, so a remembered email
     * appears after logout.
     */
    var email by mutableStateOf<String?>(UserSession.userEmail)
    var password by mutableStateOf<String?>(null)

    val canLogin: Boolean
        get() = !email.isNullOrBlank() && !password.isNullOrBlank()

    fun login(completion: () -> Unit) {
        setLoading(true)
        viewModelScope.launch {
            // Null fields are sent as empty strings.
            service.login(email ?: "", password ?: "").also { result ->

                result.exceptionOrNull().also { e ->

                    setLoading(false)

                    if(e == null) {

                        // Cannot throw, because the failure branch was already taken when an
                        // exception was present.
                        result.getOrThrow().let { response ->

                            response.obj.let { profile ->

                                response.meta?.accessKey.let { accessKey ->

                                    if(response.success == true && profile?.id != null && accessKey != null) {
                                        // Reached only when success is true, a profile id exists
                                        // and an access key exists; any other response shows its
                                        // first error message, which may be null.
                                        userStore.storeUser(profile, accessKey, response._Headsup)
                                        completion()
                                    } else {
                                        showError(response.errors?.firstOrNull()?.message)
                                    }
                                }
                            }
                        }
                    } else {
                        showError(e.localizedMessage)
                    }
                }
            }
        }
    }
}
