/*
 * Serializable record of a contact enquiry; every field is nullable, so decoded data may omit any
 * of them.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class Enquiry(
    val outletId: Long?,
    val email: String?,
    val message: String?,
    val name: String?,
    val phone: String?,
    val userId: Long?,
    val source: String?
)
