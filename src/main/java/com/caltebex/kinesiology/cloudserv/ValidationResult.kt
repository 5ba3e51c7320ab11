/*
 * Holds a generic, serializable validation outcome with a status, errors, a notice and a payload.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field may be omitted; success defaults to false and obj uses the serialized key "object".
 */
@Serializable
data class ValidationResult<T>(

        val _HeadsUp: HeadsUp? = null,

        val errors: List<ValidationError>? = null,

        val success: Boolean? = false,

        @SerialName("object") val obj: T? = null

)
