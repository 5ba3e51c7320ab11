/*
 * Backs a profile form that either registers a new user or edits the signed-in one, picking the
 * case from what load stored. load reads the stored user id and an optional external login
 * profile, then either fetches the user through UserService or fills or clears the fields. The
 * screen reads and writes the field properties, which are Compose state. canSubmit gates the form
 * on required fields, and submit builds one User from the fields and routes it to the update,
 * email registration or external registration call. Each call runs in viewModelScope, toggles
 * loading through BaseViewModel, and on success copies the returned user back into the fields.
 */
package com.caltebex.kinesiology.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.LoginExternalServiceType
import com.caltebex.kinesiology.cloudserv.User
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.common.UserStore
import kotlinx.coroutines.launch

/**
 * Both defaults use UserSession, so the service and the store share one session object unless
 * others are passed in.
 */
class UserComposeViewModel(
    private val userStore: UserStore = UserSession,
    private val userService: UserService = UserServiceImpl(UserSession)
) : BaseViewModel() {
    // Core data
    private var externalServiceType: LoginExternalServiceType? = null
    /**
     * Type and uid count only together: mode treats the case as external only when both are
     * non-null.
     */
    private var externalServiceUid: String? = null
    // Compose state, so the screen's title follows mode once load has set it.
    private var userId by mutableStateOf<Long?>(null)
    /**
     * Kept private and not observed; setUserDetails sets it and submit sends it back.
     */
    private var userVersion: Int? = null

    // Externally-observable state of form fields
    private val firstNameState = mutableStateOf<String?>(null)
    private val lastNameState = mutableStateOf<String?>(null)
    private val aboutState = mutableStateOf<String?>(null)
    private val emailState = mutableStateOf<String?>(null)
    private val passwordState = mutableStateOf<String?>(null)
    private val confirmedPasswordState = mutableStateOf<String?>(null)

    /**
     * These properties only forward to the MutableState holders above, so writes from load,
     * setUserDetails or the screen all reach the same observed value.
     */
    var firstName: String?
        get() = firstNameState.value
        set(value) {
            firstNameState.value = value
        }

    var lastName: String?
        get() = lastNameState.value
        set(value) {
            lastNameState.value = value
        }

    var about: String?
        get() = aboutState.value
        set(value) {
            aboutState.value = value
        }

    var email: String?
        get() = emailState.value
        set(value) {
            emailState.value = value
        }

    var password: String?
        get() = passwordState.value
        set(value) {
            passwordState.value = value
        }

    var confirmedPassword: String?
        get() = confirmedPasswordState.value
        set(value) {
            confirmedPasswordState.value = value
        }

    /**
     * Checked in order: a stored user id means updating even when an external profile was also
     * passed. Otherwise both type and uid are needed, so a profile with a uid but a null
     * serviceType falls through to email registration.
     */
    val mode: Mode
        get() = when {
            userId != null -> Mode.UPDATING
            externalServiceType != null && externalServiceUid != null -> Mode.REGISTERING_WITH_EXTERNAL
            else -> Mode.REGISTERING_WITH_EMAIL
        }

    /**
     * Must run before submit, since mode is derived from the id and external values set here;
     * passing null with no stored id gives email registration.
     */
    fun load(externalLoginProfile: ExternalLoginProfile?) {
        userId = userStore.userId
        externalServiceType = externalLoginProfile?.serviceType
        externalServiceUid = externalLoginProfile?.uid

        when (mode) {
            Mode.UPDATING -> {
                setLoading(true)
                viewModelScope.launch {
                    // The branch was entered because userId was non-null, so the elvis fallback
                    // only satisfies the parameter type.
                    userService.viewUser(userId ?: 0L).onSuccess {
                        setUserDetails(it)
                    }.onFailure {
                        showError(it.localizedMessage)
                    }
                    // Runs after either outcome, so loading is cleared whether the fetch succeeded
                    // or failed.
                    setLoading(false)
                }
            }
            Mode.REGISTERING_WITH_EMAIL -> {
                // Set empty fields
                firstName = null
                lastName = null
                email = null
            }
            Mode.REGISTERING_WITH_EXTERNAL -> {
                // Provide fields from profile
                firstName = externalLoginProfile?.firstName
                lastName = externalLoginProfile?.lastName
                email = externalLoginProfile?.email
            }
        }
    }

    /**
     * Names and email must be non-blank in every mode; only email registration also needs both
     * password fields, and their equality is checked later in submitRegisterWithEmail.
     */
    fun canSubmit(): Boolean =
        !(firstName.isNullOrBlank() || lastName.isNullOrBlank() || email.isNullOrBlank()) && when (mode) {
            Mode.REGISTERING_WITH_EMAIL -> !password.isNullOrBlank() && !confirmedPassword.isNullOrBlank()
            else -> true
        }

    /**
     * Writing through the properties updates the observed state, so the screen shows the server's
     * values after load or a successful submit.
     */
    private fun setUserDetails(user: User) {
        firstName = user.firstName
        lastName = user.lastName
        about = user.aboutMe
        email = user.email

        // Keep the version to send back with later updates
        userVersion = user.version
    }

    /**
     * onComplete is called only when the chosen request reports success with a returned user.
     */
    fun submit(onComplete: () -> Unit) {
        // id and version stay null while registering. When updating, they carry the loaded id
        // and version.
        val modelEntity = User(
            firstName = firstName,
            lastName = lastName,
            aboutMe = about,
            email = email,
            id = userId,
            version = userVersion
        )

        when (mode) {
            Mode.UPDATING -> {
                submitUserUpdate(modelEntity, onComplete)
            }
            Mode.REGISTERING_WITH_EMAIL -> {
                submitRegisterWithEmail(modelEntity, onComplete)
            }
            Mode.REGISTERING_WITH_EXTERNAL -> {
                submitRegisterWithExternalService(modelEntity, onComplete)
            }
        }
    }

    private fun submitUserUpdate(modelEntity: User, onComplete: () -> Unit) {
        setLoading(true)
        viewModelScope.launch {
            userService.updateUser(modelEntity).onSuccess {
                // A call that completes can still carry a rejected result; then the first error's
                // message is shown, which may itself be null.
                if (it.success == true && it.obj != null) {
                    setUserDetails(it.obj)
                    onComplete()
                } else {
                    showError(it.errors?.firstOrNull()?.message)
                }
            }.onFailure {
                showError(it.localizedMessage)
            }
            setLoading(false)
        }
    }

    private fun submitRegisterWithEmail(modelEntity: User, onComplete: () -> Unit) {
        // canSubmit only checks for blanks, so here "abc" against "abd" stops with an error and
        // sends no request.
        if (mode == Mode.REGISTERING_WITH_EMAIL && (password == null || password != confirmedPassword)) {
            showError("Passwords must match")
            return
        }
        setLoading(true)
        val registerWithPassword = password ?: return
        viewModelScope.launch {
            userService.registerUser(modelEntity, registerWithPassword).onSuccess {
                // The access key is required along with the user, because storeUser keeps it with
                // the user for the session.
                if (it.success == true && it.obj != null && it.meta?.accessKey != null) {
                    setUserDetails(it.obj)

                    // Store the user in UserStore
                    userStore.storeUser(it.obj, it.meta.accessKey, it._Headsup)
                    onComplete()
                } else {
                    showError(it.errors?.firstOrNull()?.message)
                }
            }.onFailure {
                showError(it.localizedMessage)
            }
            setLoading(false)
        }
    }

    private fun submitRegisterWithExternalService(modelEntity: User, onComplete: () -> Unit) {
        setLoading(true)
        val registerWithExternalServiceUid = externalServiceUid ?: return
        val registerWithServiceType = externalServiceType ?: return
        viewModelScope.launch {
            // Sends the uid and service type captured by load together with the form's user.
            userService.registerUserWithExternalService(
                modelEntity,
                registerWithExternalServiceUid,
                registerWithServiceType,
                "EXTERNAL_SERVICE_SECRET_PLACEHOLDER"
            ).onSuccess {
                if (it.success == true && it.obj != null && it.meta?.accessKey != null) {
                    setUserDetails(it.obj)

                    // Store the user in UserStore
                    userStore.storeUser(it.obj, it.meta.accessKey, it._Headsup)
                    onComplete()
                } else {
                    showError(it.errors?.firstOrNull()?.message)
                }
            }.onFailure {
                showError(it.localizedMessage)
            }
            setLoading(false)
        }
    }

    /**
     * Never stored; mode recomputes it from userId and the external values on each read.
     */
    enum class Mode {
        UPDATING,
        REGISTERING_WITH_EMAIL,
        REGISTERING_WITH_EXTERNAL
    }
}
