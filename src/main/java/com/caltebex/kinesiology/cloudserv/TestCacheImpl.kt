/*
 * Saves and loads lists of TestAnswer as JSON, one file per key from the inherited dataFileForKey.
 * Both calls run on Dispatchers.IO and catch and log any exception, so a failed load gives null
 * and a failed save is dropped.
 */
package com.caltebex.kinesiology.cloudserv

import android.util.Log
import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

@OptIn(ExperimentalSerializationApi::class)
class TestCacheImpl(root: File) : ObjectCacheImpl(root), TestCache
{
    override suspend fun loadTestAnswers(key: String): List<TestAnswer>? {
        return withContext(Dispatchers.IO) {
            try {
                // A missing cache file yields null
                dataFileForKey(key).takeIf { it.exists() }?.let { file ->
                    FileInputStream(file).use { stream ->
                        Json.decodeFromStream<List<TestAnswer>?>(stream)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadObject Failed", e)
                null
            }
        }
    }

    override suspend fun saveTestAnswers(key: String, answers: List<TestAnswer>) {
        withContext(Dispatchers.IO) {
            try {
                // Opening the stream truncates any earlier file for the key, and a write that
                // fails partway leaves a partial file, which a later load reports as null.
                FileOutputStream(dataFileForKey(key)).use { stream ->
                    Json.encodeToStream<List<TestAnswer>>(answers, stream)
                }
            } catch (e: Exception) {
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }
}
