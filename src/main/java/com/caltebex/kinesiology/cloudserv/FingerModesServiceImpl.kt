package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.request

class FingerModesServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : FingerModesService {
    companion object {
        const val FINGERMODE_MODULE = "fingermode.cm"
    }

    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    override suspend fun listFingerModes(category: String, page: ListResultPage): Result<ListResult<FingerMode>> {
        return try {
            Result.success(httpClient.request<ListResult<FingerMode>>(CloudServ.actionPath(FINGERMODE_MODULE, "list", mapOf("category" to category))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun viewFingerMode(id: Long): Result<FingerMode> {
        return try {
            Result.success(httpClient.request<FingerMode>(CloudServ.actionPath(FINGERMODE_MODULE, "view", mapOf("id" to id.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun listFingerModeAttachments(fingerModeId: Long, page: ListResultPage): Result<ListResult<FingermodeAttachment>> {
        return try {
            Result.success(httpClient.request<ListResult<FingermodeAttachment>>(CloudServ.actionPath(FINGERMODE_MODULE, "listattachments", mapOf("id" to fingerModeId.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun requestFingerModeAttachmentDownloadLink(attachmentId: Long): Result<AttachmentDownloadLink> {
        return try {
            Result.success(httpClient.request<AttachmentDownloadLink>(CloudServ.actionPath(FINGERMODE_MODULE, "requestdownload", mapOf("id" to attachmentId.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
