/*
 * Loads finger modes, their attachments and the finger-mode category options, reading a local
 * cache first when asked and otherwise calling the remote services and saving what they return.
 * Every fetch returns a cold Flow, so no cache read or request happens until it is collected. The
 * two list fetches are written out inline: a cache hit emits once and stops, and otherwise the
 * service result is saved when it has items and then emitted. Single finger modes and attachments
 * go through CachingStrategies.loadAndMaybeRequest instead.
 */
package com.caltebex.kinesiology.fingermodes

import com.caltebex.kinesiology.cloudserv.CloudServHeadsUpProvider
import com.caltebex.kinesiology.cloudserv.FingerMode
import com.caltebex.kinesiology.cloudserv.FingerModesCache
import com.caltebex.kinesiology.cloudserv.FingerModesCacheImpl
import com.caltebex.kinesiology.cloudserv.FingerModesService
import com.caltebex.kinesiology.cloudserv.FingerModesServiceImpl
import com.caltebex.kinesiology.cloudserv.FingerModeAttachment
import com.caltebex.kinesiology.cloudserv.Option
import com.caltebex.kinesiology.cloudserv.OptionService
import com.caltebex.kinesiology.cloudserv.OptionServiceImpl
import com.caltebex.kinesiology.cloudserv.OptionsCache
import com.caltebex.kinesiology.cloudserv.OptionsCacheImpl
import com.caltebex.kinesiology.common.CacheControl
import com.caltebex.kinesiology.common.CachingStrategies
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Each collaborator defaults to an implementation tied to UserSession or the database folder, and
 * any of them can be replaced by passing another instance.
 */
class FingerModeRepository(
    private val fingerModesService: FingerModesService = FingerModesServiceImpl(UserSession),
    private val fingerModesCache: FingerModesCache = FingerModesCacheImpl(LocalFolder.DATABASE.file),
    private val optionsService: OptionService = OptionServiceImpl(UserSession),
    private val optionsCache: OptionsCache = OptionsCacheImpl(LocalFolder.DATABASE.file),
    private val headsUpProvider: CloudServHeadsUpProvider = UserSession
) {
    /**
     * Uses the same key as fetchFingerMode, so it answers for entries that method saved.
     */
    suspend fun hasCachedFingerMode(id: Long, version: Int): Boolean {
        val result = fingerModesCache.loadFingerMode("fingermode-$id")
        // A cached entry with no version counts as version 0. For example, cached 3 and requested
        // 4 gives false, while requested 0 matches any cached entry.
        return result != null && (result.version ?: 0) >= version
    }

    fun fetchFingerModeCategoryOptions(loadCached: Boolean): Flow<Result<List<Option>>> {
        // With no heads-up or no hash the key ends in an empty suffix. A new hash yields a new
        // key, so options cached under an older hash are no longer read.
        val cacheKey =
            "fingermode-category-options-${headsUpProvider.headsUp?.fingerModesHash ?: ""}"
        return flow {
            if (loadCached) {
                val cached = optionsCache.loadOptions(cacheKey)
                if (cached != null) {
                    // The cached list cannot throw here, so this always emits a success.
                    emit(runCatching { cached })
                    return@flow
                }
            }
            val result = optionsService.listOptions("FingrModeCat")
            val outcome: Result<List<Option>> = if (result.isSuccess) {
                val list = result.getOrThrow().items
                // Null items are not saved, so the next cached load misses and asks the service
                // again, though an empty list is still emitted.
                if (list != null) {
                    optionsCache.saveOptions(cacheKey, list)
                }
                runCatching { result.getOrThrow().items ?: listOf() }
            } else {
                // Rethrowing inside runCatching emits a failure carrying the service's own
                // exception.
                runCatching { throw result.exceptionOrNull()!! }
            }
            emit(outcome)
        }
    }

    fun fetchFingerModes(category: String, loadCached: Boolean): Flow<Result<List<FingerMode>>> {
        // The key depends only on the category, not the heads-up hash, so a cached list is reused
        // until a later fetch overwrites it.
        val cacheKey =
            "fingermodes-${category}"
        return flow {
            if (loadCached) {
                val cached = fingerModesCache.loadFingerModes(cacheKey)
                if (cached != null) {
                    emit(runCatching { cached })
                    return@flow
                }
            }
            val result = fingerModesService.listFingerModes(category)
            val outcome: Result<List<FingerMode>> = if (result.isSuccess) {
                val list = result.getOrThrow().items
                if (list != null) {
                    fingerModesCache.saveFingerModes(
                        cacheKey,
                        list
                    )
                }
                runCatching { result.getOrThrow().items ?: listOf() }
            } else {
                runCatching { throw result.exceptionOrNull()!! }
            }
            emit(outcome)
        }
    }

    fun fetchFingerMode(id: Long, loadCached: Boolean): Flow<Result<FingerMode>> {
        // loadCached maps to FRESH, otherwise NONE. This method only supplies the key, the load
        // and save lambdas and the request.
        return CachingStrategies.loadAndMaybeRequest(
            if (loadCached) CacheControl.FRESH else CacheControl.NONE,
            "fingermode-$id",
            "",
            fingerModesCache,
            { key: String -> fingerModesCache.loadFingerMode(key) },
            { key: String, mode: FingerMode -> fingerModesCache.saveFingerMode(key, mode) },
        ) {
            fingerModesService.viewFingerMode(id)
        }

    }

    fun fetchFingerModeAttachments(
        fingerModeId: Long,
        loadCached: Boolean
    ): Flow<Result<List<FingerModeAttachment>>> {
        return CachingStrategies.loadAndMaybeRequest(
            if (loadCached) CacheControl.FRESH else CacheControl.NONE,
            "fingermode-attachments-$fingerModeId",
            "",
            fingerModesCache,
            { key: String -> fingerModesCache.loadFingerModeAttachments(key) },
            { key: String, attachments: List<FingerModeAttachment> ->
                fingerModesCache.saveFingerModeAttachments(key, attachments)
            }
        ) {
            fingerModesService.listFingerModeAttachments(
                fingerModeId
            ).map {
                it.items ?: listOf()
            }
        }
    }
}
