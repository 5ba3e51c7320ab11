/*
 * A serializable tree node for the explore configuration. Every field is optional, and items nests
 * child nodes of the same type.
 */
package com.caltebex.kinesiology.explore

import kotlinx.serialization.Serializable

@Serializable
data class ExploreConfigNode(
    val id: Long? = null,
    val image: String? = null,
    val categories: List<String>? = null,
    val shortCode: String? = null,
    val summary: String? = null,
    val title: String? = null,
    val type: String? = null,
    val items: List<ExploreConfigNode>? = null,
)
