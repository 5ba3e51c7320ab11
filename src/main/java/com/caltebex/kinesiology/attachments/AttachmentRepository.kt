package com.caltebex.kinesiology.attachments

import com.caltebex.kinesiology.cloudserv.CloudServ
import com.caltebex.kinesiology.cloudserv.DownloadService
import com.caltebex.kinesiology.cloudserv.DownloadServiceImpl
import com.caltebex.kinesiology.cloudserv.EnrollmentsService
import com.caltebex.kinesiology.cloudserv.EnrollmentsServiceImpl
import com.caltebex.kinesiology.cloudserv.FingerModesService
import com.caltebex.kinesiology.cloudserv.FingerModesServiceImpl
import com.caltebex.kinesiology.cloudserv.PurchasesService
import com.caltebex.kinesiology.cloudserv.PurchasesServiceImpl
import com.caltebex.kinesiology.common.FileSyncService
import com.caltebex.kinesiology.common.FirebaseStorageManager
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File

/**
 * Downloads for the three attachment domains (unit / fingermode / product).
 *
 * Each domain has its own service for requesting a download link; the fetched files are written
 * into the shared [cache], and a file that is already cached is not downloaded again.
 *
 * Annotation files are checked for and synced through the optional [fileSyncService].
 */
class AttachmentRepository(
    private val type: AttachmentRepositoryType,
    val cache: AttachmentCache,
    private val enrollmentsService: EnrollmentsService,
    private val fingerModesService: FingerModesService,
    private val purchasesService: PurchasesService,
    private val downloadService: DownloadService,
    private val fileSyncService: FileSyncService?
) {

    /**
     * Downloading carries a progress value; Ready is the last value emitted on success.
     */
    sealed class FetchedFile {
        data class Downloading(val progress: Double) : FetchedFile()
        data class Ready(val file: File) : FetchedFile()
    }

    companion object {
        fun defaultForType(type: AttachmentRepositoryType): AttachmentRepository = AttachmentRepository(
            type = type,
            cache = AttachmentCacheImpl(
                LocalFolder.DOWNLOADS.file,
                when (type) {
                    AttachmentRepositoryType.UNIT -> "Unit"
                    AttachmentRepositoryType.FINGERMODE -> "FingerMode"
                    AttachmentRepositoryType.PRODUCT -> "Product"
                },
                UserSession
            ),
            enrollmentsService = EnrollmentsServiceImpl(UserSession),
            fingerModesService = FingerModesServiceImpl(UserSession),
            purchasesService = PurchasesServiceImpl(UserSession),
            downloadService = DownloadServiceImpl(UserSession),
            fileSyncService = FirebaseStorageManager.userBucket
        )
    }

    /**
     * True when the annotations file is already cached locally, or when it exists remotely
     * through [fileSyncService].
     */
    fun annotationsExist(attachmentId: Long, revision: Int?): Boolean {
        val file = cache.annotationsFile(attachmentId, revision)
        if (file.exists()) return true
        // The remote lookup uses only the file name, and a null service counts as not existing.
        return fileSyncService?.remoteFileExists(file.name) == true
    }

    /** Fetches the enrollment certificate. Certificates are unit-only, so non-UNIT types fail. */
    fun fetchCertificate(enrollmentId: Long): Flow<Result<FetchedFile>> {
        val destination = cache.certificateFile(enrollmentId)
        return when {
            // A cached file emits a single Ready and makes no service call.
            destination.exists() -> flow { emit(Result.success<FetchedFile>(FetchedFile.Ready(destination))) }
            else -> flow {
                // Only UNIT asks for a link; every other type emits a single failure and stops.
                val downloadUrlResult = when (type) {
                    AttachmentRepositoryType.UNIT -> enrollmentsService.requestCertificateDownloadLink(enrollmentId)
                    AttachmentRepositoryType.FINGERMODE -> {
                        emit(Result.failure<FetchedFile>(Throwable("FingerModes do not support Certificate downloading")))
                        return@flow
                    }
                    AttachmentRepositoryType.PRODUCT -> {
                        emit(Result.failure<FetchedFile>(Throwable("Products do not support Certificate downloading")))
                        return@flow
                    }
                }

                // The lambda is inline, so return@flow leaves the flow builder itself, and a
                // failed link request ends collection after one failure.
                downloadUrlResult.onFailure { error ->
                    emit(Result.failure<FetchedFile>(error))
                    return@flow
                }

                // This cannot throw, because the failure case has already returned.
                val downloadUrl = downloadUrlResult.getOrThrow()
                    ?.url
                // A null or empty link fails before any download is attempted.
                if(downloadUrl.isNullOrEmpty()) {
                    emit(Result.failure<FetchedFile>(Throwable("Invalid url")))
                    return@flow
                }

                // The progress is a fixed 0.5, emitted once before the download, so collectors see
                // Downloading(0.5) and then Ready.
                emit(Result.success<FetchedFile>(FetchedFile.Downloading(progress = .5)))
                // The link is appended to CloudServ.ROOT_PATH by plain string concatenation, with
                // no separator added.
                downloadService.downloadFile(CloudServ.ROOT_PATH+downloadUrl, destination)

                emit(Result.success<FetchedFile>(FetchedFile.Ready(destination)))
            }
        }
    }

    /**
     * Fetches the document for [attachmentId] at [revision] into the cache, unless it is already
     * cached. When the server sends an unlock key, it is saved as the document's password.
     */
    fun fetchDocument(attachmentId: Long, revision: Int?): Flow<Result<FetchedFile>> {
        val destination = cache.documentFile(attachmentId, revision)
        return when {
            destination.exists() -> flow { emit(Result.success<FetchedFile>(FetchedFile.Ready(destination))) }
            else -> flow {
                val downloadUrlResult = when (type) {
                    AttachmentRepositoryType.UNIT -> enrollmentsService.requestUnitAttachmentDownloadLink(attachmentId)
                    AttachmentRepositoryType.FINGERMODE -> fingerModesService.requestFingerModeAttachmentDownloadLink(attachmentId)
                    AttachmentRepositoryType.PRODUCT -> purchasesService.requestProductAttachmentDownloadLink(attachmentId)
                }
                // The lambda is inline, so return@flow ends the flow after this single failure,
                // and nothing is downloaded.
                downloadUrlResult.onFailure { error ->
                    emit(Result.failure<FetchedFile>(error))
                    return@flow
                }

                val response = downloadUrlResult.getOrThrow()
                val downloadUrl = response?.url
                if(downloadUrl.isNullOrEmpty()) {
                    emit(Result.failure<FetchedFile>(Throwable("Invalid url")))
                    return@flow
                }

                // Only save the password if the server actually sent one.
                response?.unlockKey?.let { cache.saveDocumentPassword(attachmentId, revision, it) }

                // The progress is a fixed 0.5, emitted once before the download, so collectors see
                // Downloading(0.5) and then Ready.
                emit(Result.success<FetchedFile>(FetchedFile.Downloading(progress = .5)))
                downloadService.downloadFile(CloudServ.ROOT_PATH+downloadUrl, destination)

                emit(Result.success<FetchedFile>(FetchedFile.Ready(destination)))
            }
        }
    }

    /**
     * Syncs the cached annotations file for [attachmentId] through [fileSyncService], if there is
     * one, then emits a single successful `Result`.
     */
    fun syncAnnotations(attachmentId: Long, revision: Int?): Flow<Result<Unit>> = flow {
        // With no fileSyncService nothing is synced, yet the flow still emits success.
        cache.annotationsFile(attachmentId, revision).let { file ->
            fileSyncService?.syncFile(file.name, file)
        }
        emit(Result.success(Unit))
    }
}
