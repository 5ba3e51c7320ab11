/*
 * Sends finger-mode list, view, attachment-list and download-link requests to the fingermode.cm
 * module through a KtorClientFactory client carrying the provider's access key. Each method builds
 * only the action URL with string query values and leaves sending and wrapping the reply in a
 * Result to requestWithResult.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.url

class FingerModesServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : FingerModesService {
    companion object {
        const val FINGERMODE_MODULE = "fingermode.cm"
    }

    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    override suspend fun listFingerModes(category: String, page: ListResultPage): Result<ListResult<FingerMode>> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(FINGERMODE_MODULE, "list", mapOf("category" to category))) }
    }

    override suspend fun viewFingerMode(id: Long): Result<FingerMode> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(FINGERMODE_MODULE, "view", mapOf("id" to id.toString()))) }
    }

    override suspend fun listFingerModeAttachments(fingerModeId: Long, page: ListResultPage): Result<ListResult<FingerModeAttachment>> {
        // Here id names the finger mode whose attachments are listed; in requestdownload it names
        // the attachment itself.
        return httpClient.requestWithResult { url(CloudServ.actionPath(FINGERMODE_MODULE, "listattachments", mapOf("id" to fingerModeId.toString()))) }
    }

    override suspend fun requestFingerModeAttachmentDownloadLink(attachmentId: Long): Result<AttachmentDownloadLink> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(FINGERMODE_MODULE, "requestdownload", mapOf("id" to attachmentId.toString()))) }
    }
}
