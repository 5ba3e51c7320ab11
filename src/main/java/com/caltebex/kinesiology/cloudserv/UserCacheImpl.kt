/*
 * Stores three kinds of user data as JSON files, one file per key, and does all reads and writes
 * on the IO dispatcher. Each save encodes its value into the file that dataFileForKey gives for
 * the key, and the matching load decodes that same type back, so a key should be read with the
 * type it was saved with. Failures never reach callers: they are logged, and a load then returns
 * null.
 */
package com.caltebex.kinesiology.cloudserv

import android.util.Log
import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

class UserCacheImpl(root: File) : ObjectCacheImpl(root), UserCache {
    /**
     * The type is decoded as nullable, so a file holding a saved null reads back as null, the same
     * result as a missing file or a failed decode.
     */
    override suspend fun loadHeadsUp(key: String): HeadsUp? = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key)
            // A missing file is not treated as an error and is not logged.
            if (!file.exists()) return@withContext null
            file.inputStream().use { inp ->
                Json.decodeFromStream<HeadsUp?>(inp)
            }
        } catch (e: Exception) {
            // Every read or parse error ends here, including a file that was written for another
            // type.
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

    override suspend fun loadUser(key: String): User? = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key)
            if (!file.exists()) return@withContext null
            file.inputStream().use { inp ->
                Json.decodeFromStream<User?>(inp)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

    override suspend fun loadProfile(key: String): UserProfile? = withContext(Dispatchers.IO) {
        try {
            val file = dataFileForKey(key)
            if (!file.exists()) return@withContext null
            file.inputStream().use { inp ->
                Json.decodeFromStream<UserProfile?>(inp)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadObject Failed", e)
            null
        }
    }

    /**
     * A null value is written as JSON null and the file is kept, and outputStream replaces any
     * earlier contents.
     */
    override suspend fun saveUser(key: String, value: User?): kotlin.Unit = withContext(Dispatchers.IO) {
        try {
            dataFileForKey(key).outputStream().use { out ->
                Json.encodeToStream(value, out)
            }
        } catch (e: Exception) {
            // The error is only logged, so callers cannot tell a failed save from a successful
            // one.
            Log.e(TAG, "saveObject Failed", e)
        }
    }

    override suspend fun saveProfile(key: String, value: UserProfile?): kotlin.Unit = withContext(Dispatchers.IO) {
        try {
                        dataFileForKey(key).outputStream().use { out ->
                Json.encodeToStream(value, out)
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveObject Failed", e)
        }
    }

    override suspend fun saveHeadsUp(key: String, value: HeadsUp?): kotlin.Unit = withContext(Dispatchers.IO) {
        try {
                        dataFileForKey(key).outputStream().use { out ->
                Json.encodeToStream(value, out)
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveObject Failed", e)
        }
    }
}
