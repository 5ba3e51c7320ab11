/*
 * Fetches explore nodes wrapped in a Result and turns image paths into absolute ones.
 */
package com.caltebex.kinesiology.explore

interface ExploreConfigService {
    suspend fun listNodes(): Result<List<ExploreConfigNode>>
    fun absoluteImagePath(path: String): String
}
