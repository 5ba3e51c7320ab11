/*
 * Wraps the Facebook SDK login flow and reduces it to one FacebookLoginResult passed to the
 * caller's callback. login stores the callback, then starts the SDK login asking for the email
 * permission. The SDK callback registered on first use reports a cancel or an error directly. On
 * success it keeps the access token and issues a Graph "me" request, whose reply becomes an
 * ExternalLoginProfile or an error. The callback manager, token and completion handler are
 * instance state shared between these steps, so each login call replaces the handler used for
 * later SDK replies.
 */
package com.caltebex.kinesiology.profile

import android.content.Context
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistryOwner
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.caltebex.kinesiology.cloudserv.LoginExternalServiceType
import org.json.JSONObject

class FacebookLoginServiceImpl : FacebookLoginService {
    /**
     * Created on first access only; the block also creates the callback manager, so that lateinit
     * field exists only once this property has been read.
     */
    private val facebookLoginManager: LoginManager by lazy {
        facebookCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().also {
            it.registerCallback(facebookCallbackManager, object : FacebookCallback<LoginResult> {
                override fun onCancel() {
                    completionHandler?.invoke(FacebookLoginResult.Canceled())
                }

                override fun onError(error: FacebookException) {
                    completionHandler?.invoke(FacebookLoginResult.Error(error.message))
                }

                override fun onSuccess(result: LoginResult) {
                    accessToken = result.accessToken

                    requestProfile()
                }
            })
        }
    }
    private lateinit var facebookCallbackManager: CallbackManager
    private var accessToken: AccessToken? = null
    private var completionHandler: ((FacebookLoginResult) -> Unit)? = null

    override fun login(context: Context, onComplete: (FacebookLoginResult) -> Unit) {
        completionHandler = onComplete

        // The receiver is evaluated before the arguments, which initializes
        // facebookCallbackManager before it is passed here; the context must implement
        // ActivityResultRegistryOwner or the cast throws.
        facebookLoginManager.logIn(
            context as ActivityResultRegistryOwner,
            facebookCallbackManager,
            listOf("email")
        )
    }

    private fun requestProfile() {
        val request = GraphRequest.newMeRequest(
            accessToken
        ) { json, response ->
            val error = response?.error
            if (error != null) {
                completionHandler?.invoke(FacebookLoginResult.Error(error.errorMessage))
            } else {
                val result = json?.let { externalLoginProfileFromJson(it)}
                if (result == null) {
                    completionHandler?.invoke(FacebookLoginResult.Error("Could not fetch the required information from Facebook"))
                } else {
                    completionHandler?.invoke(FacebookLoginResult.Success(result))
                }
            }
        }

        val parameters = Bundle()
        parameters.putString("fields", "id, email")
        request.parameters = parameters
        request.executeAsync()
    }

    private fun externalLoginProfileFromJson(json: JSONObject): ExternalLoginProfile? {
        // optString yields an empty string for a missing key, so a missing id or email rejects the
        // whole profile with null.
        val social_id = json.optString("id")
        if (social_id.isEmpty()) {
            return null
        }

        val email = json.optString("email")
        if (email.isEmpty()) {
            return null
        }

        val first_name = json.optString("first_name").takeIf { it.isNotEmpty() }
        val last_name = json.optString("last_name").takeIf { it.isNotEmpty() }

        val imageUrl = "https://graph.facebook.com/${social_id}/picture?type=large"

        return ExternalLoginProfile(social_id, email, first_name, last_name, imageUrl, LoginExternalServiceType.FACEBOOK)
    }
}
