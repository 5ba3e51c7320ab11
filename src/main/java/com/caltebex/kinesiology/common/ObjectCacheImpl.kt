/*
 * Stores values as JSON files under one root directory, one file per key, plus an optional sidecar
 * meta file that holds a hash and the save time. Keys are URL-encoded into file names, so "a/b c"
 * becomes "a%2Fb+c" and its meta file "a%2Fb+c.meta". Loads and saves run on the IO dispatcher,
 * and any exception is logged rather than thrown, with loads returning null.
 */
package com.caltebex.kinesiology.common

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

open class ObjectCacheImpl(private val root: File)
    : ObjectCache {
    init {
        if (!root.exists())
            root.mkdir()
    }

    override fun hasData(key: String): Boolean = dataFileForKey(key).exists()

    /**
     * Returns null both when the file is missing and when decoding fails, so callers cannot tell a
     * miss from an unreadable file.
     */
    suspend inline fun<reified T> loadObject(key: String): T? = withContext(Dispatchers.IO) {
        return@withContext try {
            val file = dataFileForKey(key).takeIf { it.exists() } ?: return@withContext null
            file.inputStream().use { Json.decodeFromStream<T?>(it) }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

    /**
     * Overwrites any existing file for the key, and a failed write is only logged.
     */
    suspend inline fun<reified T> saveObject(key: String, obj: T) = withContext<Unit>(Dispatchers.IO) {
        try {
            dataFileForKey(key).outputStream().use { Json.encodeToStream(obj, it) }
        } catch (e: Exception) {
            Log.e(TAG, "saveObject Failed", e)
        }
    }

    /**
     * Public because the public inline loadObject and saveObject are expanded at call sites and
     * may only reference public members.
     */
    fun dataFileForKey(key: String): File {
        return File(root, URLEncoder.encode(key, "utf-8"))
    }

    private fun metaFileForKey(key: String): File {
        return File(root, URLEncoder.encode(key, "utf-8") + ".meta")
    }

    override suspend fun loadMeta(key: String): ObjectCacheMeta? = withContext(Dispatchers.IO) {
        return@withContext try {
            val file = metaFileForKey(key).takeIf { it.exists() } ?: return@withContext null
            file.inputStream().use { Json.decodeFromStream(ObjectCacheMeta.serializer().nullable, it) }
        } catch (e: Exception) {
            Log.e(TAG, "loadMeta Failed", e)
            null
        }
    }

    /**
     * Stamps the hash with the current time in milliseconds.
     */
    override suspend fun saveMeta(key: String, hash: String) = withContext<Unit>(Dispatchers.IO) {
        try {
            val meta = ObjectCacheMeta(hash, System.currentTimeMillis())
            metaFileForKey(key).outputStream().use {
                Json.encodeToStream(
                    ObjectCacheMeta.serializer(),
                    meta,
                    it
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveObject Failed", e)
        }
    }

    companion object {
        const val TAG = "ObjectCache"
    }
}
