/*
 * Extends ObjectCache with suspending save and load of outlet lists and single outlets by string
 * key; loads may return null.
 */
package com.caltebex.kinesiology.cloudserv

import com.caltebex.kinesiology.common.ObjectCache

interface OutletsCache: ObjectCache {
    suspend fun saveOutlets(key: String, outlets: List<Outlet>)
    suspend fun loadOutlets(key: String): List<Outlet>?
    suspend fun saveOutlet(key: String, outlet: Outlet)
    suspend fun loadOutlet(key: String): Outlet?
}
