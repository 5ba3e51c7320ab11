// Stands in for Google Sign-In (play-services-auth). The signed-in account comes from the system property
// "signin.google.account": key=value pairs separated by ';' with the keys id, email, givenName, familyName
// and photoUrl, e.g. "id=1077;email=ann@example.com;givenName=Ann;familyName=Lee". The account gives only
// what the options request (id; email with requestEmail; names and photo with the basic profile).
// GoogleSignInClient.signInIntent starts GoogleSignInActivity (declared in the manifest), which finishes at
// once: RESULT_OK with the account, or RESULT_CANCELED when the property is not set (as when the user backs
// out of the account picker).
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(internal val requested: Set<String>) {
    class Builder(options: GoogleSignInOptions) {
        private val requested = options.requested.toMutableSet()

        fun requestId() = apply { requested += "id" }
        fun requestEmail() = apply { requested += "email" }
        fun requestProfile() = apply { requested += "profile" }
        /** The stand-in issues no ID tokens. */
        fun requestIdToken(serverClientId: String) = apply { }
        fun build() = GoogleSignInOptions(requested)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf("id", "profile"))
    }
}

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val givenName: String?,
    val familyName: String?,
    val photoUrl: Uri?
)

class GoogleSignInClient internal constructor(private val activity: Activity, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(activity, GoogleSignInActivity::class.java)
            .putExtra(GoogleSignInActivity.EXTRA_REQUESTED, options.requested.toTypedArray())
}

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    /** The account in the sign-in activity's result; fails when the result holds none. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra("id") ?: return Tasks.forException(IllegalStateException("No signed-in account"))
        return Tasks.forResult(GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("givenName"),
            data.getStringExtra("familyName"), data.getStringExtra("photoUrl")?.let(Uri::parse)))
    }
}

/** The sign-in screen: answers at once with the account from the "signin.google.account" property. */
class GoogleSignInActivity : Activity() {
    companion object {
        const val ACCOUNT_PROPERTY = "signin.google.account"
        internal const val EXTRA_REQUESTED = "com.google.android.gms.auth.api.signin.REQUESTED"
        private val scopeOfKey = mapOf("id" to "id", "email" to "email", "givenName" to "profile", "familyName" to "profile", "photoUrl" to "profile")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = System.getProperty(ACCOUNT_PROPERTY)?.split(';')?.filter { '=' in it }
            ?.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        if (account?.get("id") == null) {
            setResult(RESULT_CANCELED)
        } else {
            val requested = intent.getStringArrayExtra(EXTRA_REQUESTED).orEmpty().toSet()
            val result = Intent()
            account.filterKeys { scopeOfKey[it] in requested }.forEach { (key, value) -> result.putExtra(key, value) }
            setResult(RESULT_OK, result)
        }
        finish()
    }
}
