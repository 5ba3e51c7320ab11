/*
 * Stores single articles and article lists as JSON files under a root directory, one file per key,
 * through the inherited dataFileForKey mapping. Every load and save runs on the IO dispatcher and
 * opens and closes its own stream, so the files are the only shared state.
 */
package com.caltebex.kinesiology.cloudserv

import android.util.Log
import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

internal class ArticlesCacheImpl(root: File) : ArticlesCache, ObjectCacheImpl(root) {
    // A missing or unreadable cache file is logged and reported as null.
    override suspend fun loadArticle(key: String): Article? = withContext(Dispatchers.IO) {
        try {
            // The exists check returns null for an absent key without logging; only read or decode
            // failures reach the catch.
            val file = dataFileForKey(key).takeIf { it.exists() } ?: return@withContext null
            FileInputStream(file).use { Json.decodeFromStream<Article?>(it) }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }
    override suspend fun loadArticles(key: String): List<Article>? = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key).takeIf { it.exists() } ?: return@withContext null
            // Decodes a list, so a file that saveArticle wrote under the same key fails to parse
            // here and yields null.
            FileInputStream(file).use { Json.decodeFromStream<List<Article>?>(it) }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

    override suspend fun saveArticle(key: String, article: Article) {
        withContext(Dispatchers.IO) {
            try {
                // FileOutputStream truncates any existing file, so a save replaces the earlier
                // value; a failure is only logged and the caller gets no signal.
                FileOutputStream(dataFileForKey(key)).use { Json.encodeToStream<Article>(article, it) }
            } catch (e: Exception) {
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }
    override suspend fun saveArticles(key: String, articles: List<Article>) {
        withContext(Dispatchers.IO) {
            try {
                FileOutputStream(dataFileForKey(key)).use { Json.encodeToStream<List<Article>>(articles, it) }
            } catch (e: Exception) {
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }
}
