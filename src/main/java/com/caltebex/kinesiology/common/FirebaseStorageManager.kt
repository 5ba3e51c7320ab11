/*
 * Signs in to Firebase anonymously and keeps a per-user storage folder in step with local files by
 * comparing their modification times. signIn creates a Bucket for the folder "user<id>". Call
 * refresh on that Bucket before syncFile, because it loads the timestamps JSON that every sync
 * decision reads. syncFile uploads or downloads whichever side is newer, and both paths update the
 * in-memory timestamp map. An upload also rewrites the whole remote timestamps file. signOut
 * clears the bucket before signing out of auth.
 */
package com.caltebex.kinesiology.common

import android.util.Log
import androidx.core.net.toUri
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageReference
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

object FirebaseStorageManager {
    private val TAG = this::class.java.simpleName

    private const val TIMESTAMPS_FILENAME = "timestamps.json"

    /**
     * Null until a sign-in succeeds and again after signOut, so callers must check it before
     * syncing.
     */
    var userBucket: Bucket? = null
        private set

    /**
     * Failures are logged, not thrown, and userBucket keeps whatever value it had before the call.
     */
    suspend fun signIn(userId: Long) {
        try {
            Firebase.auth.signInAnonymously().await()
            val ref = FirebaseStorage.getInstance().reference.child("user$userId")
            userBucket = Bucket(ref)
        } catch (e: Exception) {
            Log.e(TAG, "Sign In failed", e)
        }
    }

    fun signOut() {
        userBucket = null
        Firebase.auth.signOut()
    }

    class Bucket(private val ref: StorageReference) : FileSyncService {
        /**
         * Maps item name to last-modified time in seconds as a Double, mirroring the remote
         * timestamps file. Null means it has not been loaded yet; an empty map means the file was
         * missing.
         */
        private var remoteTimestampsByItemName: MutableMap<String, Double>? = null

        /**
         * Returns true only when the file was read and decoded. A missing file still returns false
         * but leaves an empty map, so syncing can go ahead. Any other error leaves the map
         * unchanged.
         */
        suspend fun refresh(): Boolean {
            Log.d(TAG, "Refreshing file timestamps...")
            val childRef = ref.child(TIMESTAMPS_FILENAME)
            try {
                // Reads at most 1 MiB, so a larger timestamps file makes getBytes fail and ends in
                // the error branch.
                val buffer = childRef.getBytes(1024 * 1024).await()
                ByteArrayInputStream(buffer).use {
                    remoteTimestampsByItemName = Json.decodeFromStream<MutableMap<String, Double>?>(it)
                }
                Log.d(TAG, "Timestamps refreshed")
                return true
            } catch (e: Throwable) {
                // A missing timestamps file means a new bucket: it starts empty, so the first sync
                // uploads and writes the file.
                if (e is StorageException && e.errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                    Log.d(TAG, "Bucket not found")
                    remoteTimestampsByItemName = mutableMapOf()
                } else {
                    Log.e(TAG, "Refresh failed", e)
                }
            }
            return false
        }

        /**
         * Checks only the loaded map, so it returns false before refresh has set it.
         */
        override fun remoteFileExists(itemName: String) =
            remoteTimestampsByItemName?.containsKey(itemName) ?: false

        override suspend fun syncFile(itemName: String, file: File) {
            Log.d(TAG, "Syncing $itemName...")
            if (remoteTimestampsByItemName == null) {
                Log.w(TAG, "Cannot sync bucket it could not be refreshed")
                return
            }

            val localLastModifiedTimestamp = file.lastModified()
            // Remote timestamps are stored in seconds, local ones are in milliseconds
            val remoteLastModifiedTimestamp = remoteTimestampsByItemName?.get(itemName)?.times(1000)?.toLong()
            if (remoteLastModifiedTimestamp != null) {
                when {
                    localLastModifiedTimestamp > remoteLastModifiedTimestamp -> {
                        Log.d(TAG, "Local item is newer than remote")
                        upload(itemName, file, localLastModifiedTimestamp)
                    }
                    localLastModifiedTimestamp < remoteLastModifiedTimestamp -> {
                        Log.d(TAG, "Remote item is newer than local")
                        download(itemName, file, remoteLastModifiedTimestamp)
                    }
                    else -> {
                        Log.d(TAG, "Local item matches remote")
                    }
                }
            } else {
                Log.d(TAG, "No remote item present")
                // File.lastModified returns 0 for a file that does not exist, so an item with
                // neither a local nor a remote copy is skipped.
                if (localLastModifiedTimestamp > 0) {
                    upload(itemName, file, localLastModifiedTimestamp)
                }
            }
        }

        private suspend fun download(itemName: String, file: File, lastModifiedTimestamp: Long) {
            Log.d(TAG, "Downloading $itemName...")
            val remoteRef = ref.child(itemName)
            try {
                remoteRef.getFile(file).await()
                // Stores the remote time and stamps the local file with the same value, so the
                // next sync finds equal times and does nothing.
                remoteTimestampsByItemName?.put(itemName, lastModifiedTimestamp / 1000.0)
                file.setLastModified(lastModifiedTimestamp)
                Log.d(TAG, "Download complete")
            } catch (e: Throwable) {
                Log.e(TAG, "Download failed", e)
            }
        }

        private suspend fun upload(itemName: String, file: File, lastModifiedTimestamp: Long) {
            Log.d(TAG, "Uploading $itemName with timestamps...")
            val childRef = ref.child(itemName)
            try {
                childRef.putFile(file.toUri()).await()
                // The map is updated before the timestamps file is written, so if that write
                // throws, the in-memory map already holds the new time but the remote file does
                // not.
                remoteTimestampsByItemName?.put(itemName, lastModifiedTimestamp / 1000.0)
                ByteArrayOutputStream().use {
                    val timestampsRef = ref.child(TIMESTAMPS_FILENAME)
                    Json.encodeToStream(
                        remoteTimestampsByItemName,
                        it
                    )
                    ByteArrayInputStream(it.toByteArray()).use { data ->
                        timestampsRef.putStream(data).await()
                    }
                }
                Log.d(TAG, "Upload complete")
            } catch (e: Throwable) {
                Log.e(TAG, "Upload failed", e)
            }
        }
    }
}
