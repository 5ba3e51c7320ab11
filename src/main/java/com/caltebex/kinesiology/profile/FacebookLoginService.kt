/*
 * Starts a Facebook login and reports its outcome through a callback.
 */
package com.caltebex.kinesiology.profile

import android.content.Context

interface FacebookLoginService {
    fun login(context: Context, onComplete: (FacebookLoginResult) -> Unit)
}
