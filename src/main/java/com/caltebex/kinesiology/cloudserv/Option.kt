/*
 * Serializable option with optional image, list, name and value, each null when missing.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class Option(
        val image: Image? = null,
        val list: String? = null,
        val name: String? = null,
        val value: String? = null
)
