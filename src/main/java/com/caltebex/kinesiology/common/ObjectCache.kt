package com.caltebex.kinesiology.common

/**
 * Keyed store that keeps, next to each entry, the hash it was fetched for and when.
 */
interface ObjectCache {
    fun hasData(key: String): Boolean
    suspend fun loadMeta(key: String): ObjectCacheMeta?
    suspend fun saveMeta(key: String, hash: String)
}
