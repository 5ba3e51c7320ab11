package com.caltebex.kinesiology.cloudserv

import com.caltebex.kinesiology.common.ObjectCache

/**
 * Loaders return null-able values, so callers must handle a key with nothing saved. Lists, single
 * modes and attachments each have their own save/load pair.
 */
interface FingerModesCache : ObjectCache {

    /**
     * Persists [value] in this cache under specified [key].
     */
    suspend fun saveFingerModes(key: String, value: List<FingerMode>)

    /**
     * Loads the value previously persisted in this cache under specified [key].
     */
    suspend fun loadFingerModes(key: String): List<FingerMode>?

    /**
     * Persists [value] in this cache under specified [key].
     */
    suspend fun saveFingerMode(key: String, value: FingerMode)

    /**
     * Loads the value previously persisted in this cache under specified [key].
     */
    suspend fun loadFingerMode(key: String): FingerMode?

    /**
     * Persists [value] in this cache under specified [key].
     */
    suspend fun saveFingerModeAttachments(key: String, value: List<FingerModeAttachment>)

    /**
     * Loads the value previously persisted in this cache under specified [key].
     */
    suspend fun loadFingerModeAttachments(key: String): List<FingerModeAttachment>?
}
