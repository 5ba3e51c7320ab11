/*
 * Declares the signed-in user's identity and the calls that store or clear it.
 */
package com.caltebex.kinesiology.common

import com.caltebex.kinesiology.cloudserv.HeadsUp
import com.caltebex.kinesiology.cloudserv.User

interface UserStore {
    /**
     * Logged in needs both an access key and a user id; an email or name alone does not count.
     */
    val isLoggedIn: Boolean
        get() = accessKey != null && userId != null
    val userId: Long?
    val accessKey: String?
    val userEmail: String?
    val userName: String?
    fun storeUser(user: User, accessKey: String, headsUp: HeadsUp?)
    /**
     * By default the email is kept when the user is cleared.
     */
    fun clearUser(keepEmail: Boolean = true)
}
