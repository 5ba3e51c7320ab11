// Stands in for Facebook Login (LoginManager, LoginResult). The logged-in identity comes from the system
// property "signin.facebook.account": key=value pairs separated by ';' with Graph API field names as keys
// (id, email, first_name, last_name), e.g. "id=10150;email=ann@example.com;first_name=Ann;last_name=Lee".
// logIn answers the registered callback on the main thread: onSuccess with a new access token (email only
// when the "email" permission is asked), or onCancel when the property is not set (as when the user closes
// Facebook's login dialog).
package com.facebook.login

import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistryOwner
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import java.util.UUID

class LoginResult internal constructor(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callback = callback
    }

    fun logIn(activityResultRegistryOwner: ActivityResultRegistryOwner, callbackManager: CallbackManager, permissions: Collection<String>) {
        val identity = System.getProperty(ACCOUNT_PROPERTY)?.split(';')?.filter { '=' in it }
            ?.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
            ?.filterKeys { it != "email" || "email" in permissions }
        Handler(Looper.getMainLooper()).post {
            val callback = callbackManager.callback ?: return@post
            val userId = identity?.get("id")
            if (identity == null || userId == null) {
                callback.onCancel()
            } else {
                callback.onSuccess(LoginResult(AccessToken(UUID.randomUUID().toString(), userId, permissions.toSet(), identity)))
            }
        }
    }

    companion object {
        const val ACCOUNT_PROPERTY = "signin.facebook.account"
        private val instance = LoginManager()
        @JvmStatic fun getInstance() = instance
    }
}
