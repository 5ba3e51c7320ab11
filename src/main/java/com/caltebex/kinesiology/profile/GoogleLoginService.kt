/*
 * Abstracts Google sign-in as an intent to launch and a parser turning its activity result into a
 * profile.
 */
package com.caltebex.kinesiology.profile

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult

interface GoogleLoginService {
    fun intentForSignIn(activity: Activity): Intent?
    fun processActivityResult(result: ActivityResult): ExternalLoginProfile?
}
