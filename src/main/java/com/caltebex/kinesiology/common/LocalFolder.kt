/*
 * Resolves three app storage folders, with offline data in the cache directory and the others in
 * the files directory, and deletes or measures their contents on the IO dispatcher.
 */
package com.caltebex.kinesiology.common

import com.caltebex.kinesiology.app.KinesiologyApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

enum class LocalFolder(private val folderName: String) {
    OFFLINE("offline"),
    DATABASE("database"),
    DOWNLOADS("downloads");

    val file: File
        get() = when (this) {
            OFFLINE -> File(KinesiologyApp.cacheDir, folderName)
            DATABASE -> File(KinesiologyApp.filesDir, folderName)
            DOWNLOADS -> File(KinesiologyApp.filesDir, folderName)
        }

    /**
     * Only direct children are removed; deleting a non-empty subdirectory fails, and a missing
     * folder gives null, so nothing is deleted.
     */
    suspend fun deleteContents(): Unit = withContext(Dispatchers.IO) {
        file.listFiles()?.forEach { it.delete() }
    }

    /**
     * The walk also counts the folder and its subdirectories, not just files.
     */
    suspend fun calculateSize(): Long = withContext(Dispatchers.IO) {
        file.walkTopDown().map { it.length() }.sum()
    }
}
