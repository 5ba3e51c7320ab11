/*
 * Serializable error record whose name and message each become null when absent from the input.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class ValidationError(
    val name: String? = null,
    val message: String? = null,
)
