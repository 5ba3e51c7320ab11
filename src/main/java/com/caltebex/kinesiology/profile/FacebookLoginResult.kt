/*
 * Result of a Facebook login attempt: canceled, a fetched profile, or an error message.
 */
package com.caltebex.kinesiology.profile

sealed class FacebookLoginResult {
    class Canceled : FacebookLoginResult()
    data class Success(val profile: ExternalLoginProfile) : FacebookLoginResult()
    data class Error(val message: String?) : FacebookLoginResult()
}
