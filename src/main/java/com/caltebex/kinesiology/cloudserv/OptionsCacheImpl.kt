/*
 * Persists option lists as JSON files, running on the IO dispatcher and using the inherited
 * dataFileForKey to map each key to a file. Loading returns null when that file is absent or when
 * reading or decoding fails. Saving overwrites the file and only logs failures, so callers cannot
 * tell whether a save succeeded.
 */
package com.caltebex.kinesiology.cloudserv

import android.util.Log
import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

class OptionsCacheImpl(root: File) : ObjectCacheImpl(root), OptionsCache {

    override suspend fun loadOptions(key: String): List<Option>? = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key)
            if (!file.exists()) null else {
                file.inputStream().use {
                    // The nullable list serializer means a file holding JSON null also loads as
                    // null.
                    Json.decodeFromStream(ListSerializer(Option.serializer()).nullable, it)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

    override suspend fun saveOptions(key: String, value: List<Option>) {
        withContext(Dispatchers.IO) {
            try {
                dataFileForKey(key).outputStream().use {
                    Json.encodeToStream(ListSerializer(Option.serializer()), value, it)
                }
            } catch (e: Exception) {
                Log.e(TAG, "saveObject Failed", e)
            }
        }
    }

}
