/*
 * Serializable holder for a list of items and a total count; either may be null when absent.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class ListResult<T>(
        val items: List<T>? = null,
        val totalCount: Int? = null
)
