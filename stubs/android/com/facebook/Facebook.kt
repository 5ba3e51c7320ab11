// Stands in for the Facebook SDK's core (AccessToken, CallbackManager, FacebookCallback, FacebookException,
// GraphRequest, GraphResponse). The logged-in identity comes from LoginManager (see com/facebook/login);
// a "me" request answers, on the main thread, with the identity's fields that the "fields" parameter names
// (all of them without one), or with an error when there is no access token.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.login.LoginResult
import org.json.JSONObject

class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** A login's token; identity holds the Graph API fields of the logged-in user. */
class AccessToken internal constructor(
    val token: String,
    val userId: String,
    val permissions: Set<String>,
    internal val identity: Map<String, String>
)

/** Carries login results to the callback registered for it. */
class CallbackManager private constructor() {
    internal var callback: FacebookCallback<LoginResult>? = null

    object Factory {
        @JvmStatic fun create() = CallbackManager()
    }
}

class FacebookRequestError internal constructor(val errorMessage: String?)

class GraphResponse internal constructor(val jsonObject: JSONObject?, val error: FacebookRequestError?)

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback) {
    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    var parameters = Bundle()

    fun executeAsync() {
        val token = accessToken
        val fields = parameters.getString("fields")?.split(',')?.map { it.trim() }
        Handler(Looper.getMainLooper()).post {
            if (token == null) {
                callback.onCompleted(null, GraphResponse(null, FacebookRequestError("An active access token must be used to query information about the current user.")))
            } else {
                val json = JSONObject()
                token.identity.filterKeys { fields == null || it in fields }.forEach { (key, value) -> json.put(key, value) }
                callback.onCompleted(json, GraphResponse(json, null))
            }
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}
