package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.request

class EnrollmentsServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : EnrollmentsService {
    companion object {
        const val ENROLLMENT_MODULE = "enrollment.cm"
        const val UNIT_MODULE = "unit.cm"
    }

    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    override suspend fun listEnrollments(
        categories: List<EnrollmentCategory>,
        page: ListResultPage
    ): Result<ListResult<Enrollment>> {
        return try {
            // Categories go as one comma-joined f_categories value of their wire strings.
            Result.success(httpClient.request<ListResult<Enrollment>>(
                CloudServ.actionPath(ENROLLMENT_MODULE, "list", mapOf("f_categories" to categories.joinToString(",") { it.value }))
            ))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun viewEnrollment(id: Long): Result<Enrollment> {
        return try {
            Result.success(httpClient.request<Enrollment>(CloudServ.actionPath(ENROLLMENT_MODULE, "view", mapOf("id" to id.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun requestUnitAttachmentDownloadLink(attachmentId: Long): Result<AttachmentDownloadLink> {
        return try {
            Result.success(httpClient.request<AttachmentDownloadLink>(CloudServ.actionPath(UNIT_MODULE, "requestdownload", mapOf("id" to attachmentId.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun requestCertificateDownloadLink(enrollmentId: Long): Result<AttachmentDownloadLink> {
        return try {
            Result.success(httpClient.request<AttachmentDownloadLink>(CloudServ.actionPath(ENROLLMENT_MODULE, "requestcertificate", mapOf("id" to enrollmentId.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun listUnitAttachments(
        unitId: Long,
        page: ListResultPage
    ): Result<ListResult<UnitAttachment>> {
        return try {
            Result.success(httpClient.request<ListResult<UnitAttachment>>(CloudServ.actionPath(UNIT_MODULE, "listattachments", mapOf("id" to unitId.toString()))))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
