/*
 * Serializable cache metadata: an optional hash plus a millisecond timestamp, tested for freshness
 * against a TTL.
 */
package com.caltebex.kinesiology.common

import kotlinx.serialization.Serializable

@Serializable
data class ObjectCacheMeta(
    val hash: String? = null,
    val timestamp: Long,
) {
    fun isFresh(ttl_s: Long): Boolean {
        // TTL seconds become ms, so ttl_s 60 means fresh while under 60000 ms have elapsed.
        return System.currentTimeMillis() - timestamp < ttl_s * 1000
    }
}
