package com.caltebex.kinesiology.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Cache load strategies
 */
object CachingStrategies {

    /**
     * 60 * 60 = 3600 seconds.
     */
    private const val FRESHNESS_TTL_S = 60 * 60L // 60 minutes in seconds

    private suspend fun <T> makeRequest(
        requestBlock: suspend () -> Result<T>,
        saveBlock: suspend (cacheKey: String, data: T) -> Unit,
        cacheKey: String,
        cache: ObjectCache,
        hash: String
    ): Result<T> {
        val requestResult = requestBlock()
        // On failure the cache is left untouched and the failure is emitted as is.
        if (requestResult.isFailure) return requestResult
        val data = requestResult.getOrThrow()
        saveBlock(cacheKey, data)
        // Meta is written only after saveBlock returns, so a throwing save never records the new
        // hash for data that was not stored.
        cache.saveMeta(cacheKey, hash)
        return Result.success(data)
    }

    private fun shouldRequest(
        control: CacheControl,
        meta: ObjectCacheMeta,
        hash: String?
    ): Boolean = when (control) {
        CacheControl.NONE -> true
        // Refetch when the server hash differs or the data is older than the TTL; a null hash
        // leaves age as the only test.
        CacheControl.FRESH -> (hash != null && hash != meta.hash) || !meta.isFresh(FRESHNESS_TTL_S)
        CacheControl.ANY -> false
    }

    /**
     * Cache supported strategies can be defined by passing different request caching parameters.
     * 1) Always request from the server,
     * 2) Always load from cache if available, do not request server if cached data and metadata exist, even if cache is not fresh,
     * 3) Load data from cache, can be stale if loaded later than `FRESHNESS_TTL_S` from last server fetch.
     *    Request from the server in case object has changed since, determined by `hash` string.
     */
    fun <T> loadAndMaybeRequest(
        control: CacheControl,
        cacheKey: String,
        hash: String,
        cache: ObjectCache,
        loadBlock: suspend (cacheKey: String) -> T?,
        saveBlock: suspend (cacheKey: String, data: T) -> Unit,
        requestBlock: suspend () -> Result<T>
    ): Flow<Result<T>> = flow {

        /** CacheControl.NONE == always request server */
        if (control == CacheControl.NONE) {
            emit(makeRequest(requestBlock, saveBlock, cacheKey, cache, hash))
            return@flow
        }

        /** Try load from cache */
        val data = loadBlock(cacheKey)

        /** Check if cache hit */
        data?.also { emit(Result.success(it)) }

        // A cache hit is already emitted here, so collectors may receive two results: the cached
        // value, then the server response.
        val meta = cache.loadMeta(cacheKey)

        /** Cached object exists and is still fresh and not changed - do not request server at all */
        if (meta != null && cache.hasData(cacheKey) && !shouldRequest(control, meta, hash)) {
            return@flow
        }

        /** Request server and update cache on success */
        emit(makeRequest(requestBlock, saveBlock, cacheKey, cache, hash))
    }
}
