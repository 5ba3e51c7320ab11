/*
 * Serves the explore node list as a one-shot flow, reading a cache built over the offline folder
 * when asked and otherwise calling the remote config service. Successful remote results are
 * written back under the same key, so later cached loads can skip the network.
 */
package com.caltebex.kinesiology.explore

import com.caltebex.kinesiology.common.LocalFolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.Result

class ExploreRepository(
    private val cache: ExploreConfigCache = ExploreConfigCacheImpl(LocalFolder.OFFLINE.file),
    private val service: ExploreConfigService = HTTPExploreConfigService(REMOTE_CONFIG_URL)
) {

    fun listNodes(loadCached: Boolean): Flow<Result<List<ExploreConfigNode>>> {
        // One fixed key, so every call reads and writes the same cache entry.
        val cacheKey = "listNodes"
        return flow {
            // Cached nodes win; otherwise fetch remotely and cache a successful result
            val cachedNodes = if (loadCached) cache.loadNodes(cacheKey) else null
            // A null from the cache and loadCached being false both lead to the network.
            if (cachedNodes != null) {
                emit(Result.success(cachedNodes))
            } else {
                val result = service.listNodes()
                // Only successes are saved; a failure is emitted without touching the cache, so
                // any earlier cached list stays in place.
                result.onSuccess { nodes -> cache.saveNodes(cacheKey, nodes) }
                emit(result)
            }
        }
    }

    fun absoluteImagePath(path: String) = service.absoluteImagePath(path)

    companion object {
        // Read once when the companion initialises; setting the system property before first use
        // replaces the default root.
        val REMOTE_CONFIG_URL = System.getProperty("explore.config.url", "https://config-host.example/mobile-config")
    }
}
