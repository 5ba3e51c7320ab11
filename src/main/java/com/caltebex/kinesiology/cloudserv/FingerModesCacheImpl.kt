/*
 * Stores finger modes and their attachments as JSON files under the cache root, one file per key,
 * at the path the inherited dataFileForKey gives. Every load and save runs on the IO dispatcher,
 * so any coroutine may call them. A key must be read back with the same shape it was written with;
 * a mismatched file fails to decode, and the load turns that into null. Errors never reach the
 * caller: they are logged, and loads return null while saves just return.
 */
package com.caltebex.kinesiology.cloudserv

import android.util.Log
import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * The opt-in covers decodeFromStream and encodeToStream, which kotlinx.serialization marks
 * experimental.
 */
@OptIn(ExperimentalSerializationApi::class)
class FingerModesCacheImpl(root: File) : ObjectCacheImpl(root), FingerModesCache {
    override suspend fun loadFingerMode(key: String): FingerMode? {
        return withContext(Dispatchers.IO) {
            try {
                val file = dataFileForKey(key)
                // A missing file means nothing was cached for this key, so null comes back without
                // logging.
                if (!file.exists()) return@withContext null
                // The nullable serializer lets a file holding the JSON literal null decode to null
                // instead of failing.
                file.inputStream().use { input->
                    Json.decodeFromStream(FingerMode.serializer().nullable, input)
                }
            } catch (e: Exception) {
                // Any read or parse error maps to null, so callers cannot tell a corrupt file from
                // an absent one.
                Log.e(TAG, "loadObject Failed", e)
                null
            }
        }
    }

    override suspend fun loadFingerModes(key: String): List<FingerMode>? {
        return withContext(Dispatchers.IO) {
            try {
                val file = dataFileForKey(key)
                if (!file.exists()) return@withContext null
                file.inputStream().use { input->
                    Json.decodeFromStream(ListSerializer(FingerMode.serializer()).nullable, input)
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadObject Failed", e)
                null
            }
        }
    }

    override suspend fun loadFingerModeAttachments(key: String): List<FingerModeAttachment>? {
        return withContext(Dispatchers.IO) {
            try {
                val file = dataFileForKey(key)
                if (!file.exists()) return@withContext null
                file.inputStream().use { input->
                    Json.decodeFromStream(ListSerializer(FingerModeAttachment.serializer()).nullable, input)
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadObject Failed", e)
                null
            }
        }
    }

    override suspend fun saveFingerMode(key: String, value: FingerMode) {
        withContext(Dispatchers.IO) {
            try {
                // FileOutputStream opens without append, so each save replaces whatever the key
                // held before.
                FileOutputStream(dataFileForKey(key)).use {
                    Json.encodeToStream(FingerMode.serializer(), value, it)
                }
            } catch (e: Exception) {
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }

    override suspend fun saveFingerModes(key: String, value: List<FingerMode>) {
        withContext(Dispatchers.IO) {
            try {
                FileOutputStream(dataFileForKey(key)).use {
                    // An empty list is written as [] and loads back as an empty list, not null.
                    Json.encodeToStream(ListSerializer(FingerMode.serializer()), value, it)
                }
            } catch (e: Exception) {
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }

    override suspend fun saveFingerModeAttachments(key: String, value: List<FingerModeAttachment>) {
        withContext(Dispatchers.IO) {
            try {
                FileOutputStream(dataFileForKey(key)).use {
                    Json.encodeToStream(ListSerializer(FingerModeAttachment.serializer()), value, it)
                }
            } catch (e: Exception) {
                // Save errors are only logged, so the caller gets no sign that the write did not
                // finish.
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }
}
