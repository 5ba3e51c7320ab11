/*
 * Suspending store that saves and loads option lists by string key.
 */
package com.caltebex.kinesiology.cloudserv

interface OptionsCache {
    suspend fun saveOptions(key: String, value: List<Option>)
    suspend fun loadOptions(key: String): List<Option>?
}
