/*
 * Serializable wrapper for one optional text message, which is null when absent.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class ValidationResultMessage (

        val message: String? = null

)
