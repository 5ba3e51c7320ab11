// Stands in for Firebase Cloud Storage: the bucket is a local folder, named by the system property
// "firebase.storage.dir" (default: <java.io.tmpdir>/firebase-storage), and each StorageReference path is a
// file under it. Operations run during the call and return completed Tasks; a missing object fails with
// StorageException.ERROR_OBJECT_NOT_FOUND.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.InputStream

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference(File(System.getProperty(DIR_PROPERTY) ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path), "")

    companion object {
        const val DIR_PROPERTY = "firebase.storage.dir"
        private val instance = FirebaseStorage()
        @JvmStatic fun getInstance() = instance
    }
}

class StorageException(val errorCode: Int, message: String) : Exception(message) {
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}

class StorageReference internal constructor(private val root: File, val path: String) {
    private val file get() = File(root, path)

    fun child(pathString: String) =
        StorageReference(root, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = task {
        val source = existing()
        if (source.length() > maxDownloadSizeBytes) {
            throw StorageException(StorageException.ERROR_UNKNOWN, "Object $path is larger than $maxDownloadSizeBytes bytes")
        }
        source.readBytes()
    }

    /** Gives the number of bytes written to destinationFile. */
    fun getFile(destinationFile: File): Task<Long> = task { existing().copyTo(destinationFile, overwrite = true).length() }

    /** Uploads a file:// Uri; gives the number of bytes stored. */
    fun putFile(uri: Uri): Task<Long> = task { File(uri.path!!).inputStream().use(::write) }

    /** Reads the whole stream before returning; gives the number of bytes stored. */
    fun putStream(stream: InputStream): Task<Long> = task { write(stream) }

    private fun existing() = file.takeIf { it.isFile }
        ?: throw StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location /$path")

    private fun write(stream: InputStream): Long {
        file.parentFile?.mkdirs()
        return file.outputStream().use { stream.copyTo(it) }
    }

    private fun <T> task(block: () -> T): Task<T> =
        try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }
}
