/*
 * Maps enrollment, certificate and unit-attachment requests onto CloudServ action URLs and sends
 * them through one client from KtorClientFactory, so each call carries the provider's access key
 * and reports its LoggedIn header back. Each method only sets the URL, from a module name, an
 * action and string query parameters, and requestWithResult turns the reply into a Result.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.url

class EnrollmentsServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : EnrollmentsService {
    companion object {
        const val ENROLLMENT_MODULE = "enrollment.cm"
        const val UNIT_MODULE = "unit.cm"
    }

    /**
     * Built once per service; defaultRequest runs on each request, so a changed access key still
     * reaches later calls.
     */
    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    override suspend fun listEnrollments(
        categories: List<EnrollmentCategory>,
        page: ListResultPage
    ): Result<ListResult<Enrollment>> {
        // Categories go as one comma-joined f_categories value of their wire strings.
        return httpClient.requestWithResult {
            url(CloudServ.actionPath(ENROLLMENT_MODULE, "list", mapOf("f_categories" to categories.joinToString(",") { it.value })))
        }
    }

    override suspend fun viewEnrollment(id: Long): Result<Enrollment> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(ENROLLMENT_MODULE, "view", mapOf("id" to id.toString()))) }
    }

    override suspend fun requestUnitAttachmentDownloadLink(attachmentId: Long): Result<AttachmentDownloadLink> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(UNIT_MODULE, "requestdownload", mapOf("id" to attachmentId.toString()))) }
    }

    /**
     * Certificates go through the enrollment module and attachment downloads through the unit
     * module, each keyed by the id query value.
     */
    override suspend fun requestCertificateDownloadLink(enrollmentId: Long): Result<AttachmentDownloadLink> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(ENROLLMENT_MODULE, "requestcertificate", mapOf("id" to enrollmentId.toString()))) }
    }

    override suspend fun listUnitAttachments(
        unitId: Long,
        page: ListResultPage
    ): Result<ListResult<UnitAttachment>> {
        return httpClient.requestWithResult { url(CloudServ.actionPath(UNIT_MODULE, "listattachments", mapOf("id" to unitId.toString()))) }
    }
}
