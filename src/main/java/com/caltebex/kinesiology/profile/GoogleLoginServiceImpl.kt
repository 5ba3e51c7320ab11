/*
 * Builds a Google Sign-In intent for an activity and, once that activity returns, turns its result
 * into an ExternalLoginProfile tagged as Google. The caller launches the intent from
 * intentForSignIn and passes the returned ActivityResult to processActivityResult. That method
 * reads the account through the static GoogleSignIn helper, not the stored client. It yields null
 * on a non-OK result, missing data, any thrown error, or a missing id or email.
 */
package com.caltebex.kinesiology.profile

import android.app.Activity
import android.content.Intent

import androidx.activity.result.ActivityResult

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.caltebex.kinesiology.cloudserv.LoginExternalServiceType

internal class GoogleLoginServiceImpl(
    private val serverClientId: String
) : GoogleLoginService {

    /**
     * Null until the first intentForSignIn call, and replaced with a new client on every call
     * after that.
     */
    private var signInClient: GoogleSignInClient? = null

    override fun intentForSignIn(activity: Activity): Intent? {
        signInClient = createSignInClient(activity)
        return signInClient?.signInIntent
    }

    override fun processActivityResult(result: ActivityResult): ExternalLoginProfile? {
        if (result.resultCode != Activity.RESULT_OK) {
            return null
        }
        val data = result.data ?: return null

        val googleSignInAccount: GoogleSignInAccount = try {
            // Reading result on the task throws if sign-in failed or the task is not complete, and
            // the catch turns that into null.
            GoogleSignIn.getSignedInAccountFromIntent(data).result
        } catch (e: Throwable) {
            println(e.localizedMessage)
            return null
        }

        // Id and email are required, so either being null returns null from the whole method;
        // names and photo stay optional.
        return ExternalLoginProfile(
            uid = googleSignInAccount.id ?: return null,
            email = googleSignInAccount.email ?: return null,
            firstName = googleSignInAccount.givenName,
            lastName = googleSignInAccount.familyName,
            imageUrl = googleSignInAccount.photoUrl?.toString(),
            serviceType = LoginExternalServiceType.GOOGLE
        )
    }

    /**
     * requestIdToken asks Google for an ID token whose audience is serverClientId.
     */
    private fun createSignInClient(activity: Activity): GoogleSignInClient {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(serverClientId)
            .requestId()
            .requestProfile()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        return GoogleSignIn.getClient(activity, gso)
    }
}
