/*
 * Suspending store that saves and loads lists of ExploreConfigNode by string key; loadNodes can
 * return null.
 */
package com.caltebex.kinesiology.explore

interface ExploreConfigCache {
    suspend fun saveNodes(key: String, nodes: List<ExploreConfigNode>)
    suspend fun loadNodes(key: String): List<ExploreConfigNode>?
}
