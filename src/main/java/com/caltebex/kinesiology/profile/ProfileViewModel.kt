/*
 * Shows the signed-in user's profile and handles sign-out. load reads the user id from userStore
 * and collects results from the repository. Each result either rebuilds the Compose-observed
 * details or shows an error. logOut calls the service and, on success, clears the stored user but
 * keeps the email before running its callback.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.UserStore
import kotlinx.coroutines.launch

class ProfileViewModel(
    internal val userStore: UserStore = UserSession,
    private val service: UserService = UserServiceImpl(UserSession),
    private val repository: UserRepository = UserRepository()
): BaseViewModel(), BaseViewModel.ReloadSupport {

    var details by mutableStateOf(Details())

    override fun reload() {
        // Reload always skips the cache.
        load(false)
    }

    fun load(loadCached: Boolean) {

        setLoading(true)

        // With no stored id, the request is made for id 0.
        val userId = userStore.userId ?: 0L

        viewModelScope.launch {

            // Loading is cleared after every emitted result, not only when collection ends.
            repository.fetchUserProfile(userId, loadCached).collect { result ->

                result.exceptionOrNull().also { e ->

                    if(e == null) {

                        result.getOrThrow().also { profile ->

                            details = Details(
                                displayName = profile.displayName,
                                email = userStore.userEmail,
                                imageUrl = profile.image?.urlForSize(size = ImageSize.LARGE),
                                about = profile.aboutMe
                            )
                        }
                    } else {
                        showError(e.localizedMessage)
                    }
                    setLoading(false)
                }
            }
        }
    }

    fun logOut(complete: () -> Unit) {

        setLoading(true)

        viewModelScope.launch {
            service.logout().also { result ->

                result.exceptionOrNull().also { e ->
                    if(e == null) {
                        result.getOrThrow().also { response ->

                            if(response.success == true) {
                                // Keeping the email lets the email login screen prefill it from
                                // UserSession.
                                userStore.clearUser(keepEmail = true)
                                // Loading stays on in this path; only the failure branches clear
                                // it.
                                complete()
                            } else {
                                setLoading(false)
                                showError(response.errors?.firstOrNull()?.message)
                            }
                        }
                    } else {
                        setLoading(false)
                        showError(e.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Immutable snapshot: each load replaces the whole object, so Compose recomposes once per
     * result.
     */
    data class Details(
        val displayName: String? = null,
        val email: String? = null,
        val imageUrl: String? = null,
        val about: String? = null
    )
}
