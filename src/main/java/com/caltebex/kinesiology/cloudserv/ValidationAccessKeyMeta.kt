/*
 * Serializable holder for an optional access key, which becomes null when the field is absent.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class ValidationAccessKeyMeta(
    val accessKey: String? = null
)
