package com.caltebex.kinesiology.cloudserv

import kotlin.Result

/**
 * Failures are reported through the returned Result. List calls default to ListResultPage.All()
 * when no page is given.
 */
interface FingerModesService {

    /**
     * Requests list of finger modes of specified [category]. Page is defined by [page].
     */
    suspend fun listFingerModes(category: String, page: ListResultPage = ListResultPage.All()): Result<ListResult<FingerMode>>

    /**
     * Requests finger mode by [id].
     */
    suspend fun viewFingerMode(id: Long): Result<FingerMode>

    /**
     * Requests list of attachments for specified [fingerModeId]. Page is defined by [page].
     */
    suspend fun listFingerModeAttachments(fingerModeId: Long, page: ListResultPage = ListResultPage.All()): Result<ListResult<FingerModeAttachment>>

    /**
     * Request download link of specified [attachmentId].
     */
    suspend fun requestFingerModeAttachmentDownloadLink(attachmentId: Long): Result<AttachmentDownloadLink>
}
