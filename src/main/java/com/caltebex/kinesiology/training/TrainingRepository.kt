/*
 * Loads outlets, either a filtered list or a single one by id, by handing cache and network
 * lambdas to CachingStrategies.loadAndMaybeRequest as a Flow of Results. Both methods build a
 * cache key and read the outlets hash from the heads-up provider first. They share one cache and
 * one service.
 */
package com.caltebex.kinesiology.training

import com.caltebex.kinesiology.cloudserv.CloudServHeadsUpProvider
import com.caltebex.kinesiology.cloudserv.EnrollmentCategory
import com.caltebex.kinesiology.cloudserv.Outlet
import com.caltebex.kinesiology.cloudserv.OutletsCache
import com.caltebex.kinesiology.cloudserv.OutletsCacheImpl
import com.caltebex.kinesiology.cloudserv.OutletsService
import com.caltebex.kinesiology.cloudserv.OutletsServiceImpl
import com.caltebex.kinesiology.common.CacheControl
import com.caltebex.kinesiology.common.CachingStrategies
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.flow.Flow

class TrainingRepository(
    private val service: OutletsService = OutletsServiceImpl(UserSession),
    private val cache: OutletsCache = OutletsCacheImpl(LocalFolder.OFFLINE.file),
    private val headsUpProvider: CloudServHeadsUpProvider = UserSession,
) {

    fun fetchOutlets(
        categories: List<EnrollmentCategory>,
        loadCached: Boolean,
    ): Flow<Result<List<Outlet>>> {
        // A true loadCached selects CacheControl.FRESH and false selects NONE; how each is
        // honoured is decided by CachingStrategies.
        val cacheControl = if (loadCached) {
            CacheControl.FRESH
        } else {
            CacheControl.NONE
        }
        // Joins the categories' string forms with dashes, so categories A and B give outlets-A-B
        // and an empty list gives outlets-, one entry per combination.
        val cacheKey = "outlets-" + categories.joinToString("-")
        // A missing heads-up or hash falls back through orEmpty.
        val outletsHash = headsUpProvider.headsUp?.outletsHash.orEmpty()

        // The trailing network lambda requests categories by their value and turns a null items
        // list into an empty list.
        return CachingStrategies.loadAndMaybeRequest(
            control = cacheControl,
            cacheKey = cacheKey,
            hash = outletsHash,
            cache = cache,
            loadBlock = { key -> cache.loadOutlets(key) },
            saveBlock = { key, outlets -> cache.saveOutlets(key, outlets) },
        ) { service.listOutlets(categories.map { it.value }).map { it.items.orEmpty() } }
    }

    fun fetchOutlet(
        id: Long,
        loadCached: Boolean,
    ): Flow<Result<Outlet>> {
        val cacheControl = if (loadCached) {
            CacheControl.FRESH
        } else {
            CacheControl.NONE
        }
        // One cache entry per outlet id, so id 42 uses outlet-42.
        val cacheKey = "outlet-$id"
        val outletsHash = headsUpProvider.headsUp?.outletsHash.orEmpty()

        return CachingStrategies.loadAndMaybeRequest(
            control = cacheControl,
            cacheKey = cacheKey,
            hash = outletsHash,
            cache = cache,
            loadBlock = { key -> cache.loadOutlet(key) },
            saveBlock = { key, outlet -> cache.saveOutlet(key, outlet) },
        ) { service.viewOutlet(id) }
    }
}
