/*
 * Serializable finger mode record; every property is nullable and defaults to null, so fields
 * missing from input decode to null.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class FingerMode(
    val category: String? = null,
    val description: String? = null,
    val descriptionHtmlB64: String? = null,
    override val id: Long? = null,
    val image: Image? = null,
    val title: String? = null,
    override val version: Int? = null,
) : CloudServModel
