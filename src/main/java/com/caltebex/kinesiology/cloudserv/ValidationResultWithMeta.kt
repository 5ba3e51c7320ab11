/*
 * Generic serializable envelope carrying an optional payload, stored under the JSON key "object",
 * plus metadata, errors, a heads-up and a success flag.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys, and an absent success reads as
 * false.
 */
@Serializable
data class ValidationResultWithMeta<T,M>(
    val _Headsup: HeadsUp? = null,
    val errors: List<ValidationError>? = null,
    val meta: M? = null,
    val success: Boolean? = false,
    @SerialName("object") val obj: T? = null,

   )
