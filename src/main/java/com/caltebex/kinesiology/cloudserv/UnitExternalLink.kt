/*
 * Kotlinx-serializable pair of an optional name and value string, both defaulting to null.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class UnitExternalLink(
    val name:String? = null,
    val value:String? = null
)
