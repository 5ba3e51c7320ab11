/*
 * Persists Outlet values and Outlet lists as JSON files, one file per key as chosen by the
 * inherited dataFileForKey. Every read and write runs on the IO dispatcher. Failures are logged
 * and swallowed, so saves give no error and loads return null. Single outlets and lists use the
 * same key-to-file mapping, so reusing a key across the two forms replaces the earlier file.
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

class OutletsCacheImpl(root : File) : ObjectCacheImpl(root), OutletsCache
{

    override suspend fun saveOutlet(key: String, outlet: Outlet): kotlin.Unit =
        withContext(Dispatchers.IO) {
        try {
            // FileOutputStream truncates any existing file for the key, and use closes the stream
            // even when encoding throws.
            FileOutputStream(dataFileForKey(key)).use { stream ->
                Json.encodeToStream(Outlet.serializer(), outlet, stream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveObject Failed", e)
        }

    }



    override suspend fun saveOutlets(key: String, outlets: List<Outlet>): kotlin.Unit =
        withContext(Dispatchers.IO) {
            try {
                FileOutputStream(dataFileForKey(key)).use { stream ->
                    Json.encodeToStream(outlets, stream)
                }
            } catch (e: Exception) {
                // The caller cannot tell this failure apart from success, because the exception
                // ends here.
                Log.e(TAG, "saveObject Failed", e)
            }
    }

    override suspend fun loadOutlet(key: String) = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key)
            // A missing file gives null without opening a stream; corrupt or mismatched JSON also
            // ends as null through the catch.
            if (!file.exists()) null
            else FileInputStream(file).use { stream ->
                Json.decodeFromStream<Outlet?>(stream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

    override suspend fun loadOutlets(key: String) = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key)
            if (!file.exists()) null
            else FileInputStream(file).use { stream ->
                Json.decodeFromStream<List<Outlet>?>(stream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

}
