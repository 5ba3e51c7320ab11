/*
 * Saves config node lists as JSON in the file that dataFileForKey gives for each key, and does all
 * file work on the IO dispatcher. Both loadNodes and saveNodes log exceptions and then drop them.
 */
package com.caltebex.kinesiology.explore

import android.util.Log
import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

internal class ExploreConfigCacheImpl(root: File) : ObjectCacheImpl(root), ExploreConfigCache {
    override suspend fun loadNodes(key: String): List<ExploreConfigNode>? = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key)
            // A missing file means nothing was saved for this key, so null is returned without
            // logging.
            if (!file.exists()) {
                return@withContext null
            }
            file.inputStream().use { inStream ->
                Json.decodeFromStream<List<ExploreConfigNode>?>(inStream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            // Unreadable or malformed JSON also gives null, so callers cannot tell it apart from a
            // missing entry.
            null
        }
    }

    override suspend fun saveNodes(key: String, nodes: List<ExploreConfigNode>) {
        withContext(Dispatchers.IO) {
            try {
                dataFileForKey(key).outputStream().use { outStream ->
                    Json.encodeToStream(nodes, outStream)
                }
            } catch (e: Exception) {
                // A failed write is only logged, so the caller gets no sign that it failed.
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }
}
