/*
 * Holds a user's profile as a serializable record; every field is nullable and defaults to null.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val aboutMe: String? = null,
    val displayName: String? = null,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val image: Image? = null,
    val userId: Long? = null
)
