/*
 * Kotlinx-serializable record of an optional name and Long id, both defaulting to null.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class UnitTinyArticle(
    val name: String? = null,
    val id: Long? = null
)
