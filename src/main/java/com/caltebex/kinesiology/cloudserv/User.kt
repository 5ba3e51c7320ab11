/*
 * Holds a user's account fields as a serializable model; every property defaults to null, so
 * fields missing from input deserialize as null.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * Overrides id and version from CloudServModel.
 */
@Serializable
data class User(
    val aboutMe: String? = null,
    val displayName: String? = null,
    val email: String? = null,
    val firstName: String? = null,
    override val id: Long? = null,
    val lastName: String? = null,
    val image: Image? = null,
    val phone: String? = null,
    override val version: Int? = null
) : CloudServModel
