package com.caltebex.kinesiology.cloudserv

/**
 * Lets a Student view their training Enrolments, Unit attachments and download links.
 */
interface EnrollmentsService {

    /**
     * Loads a list of the Student's enrollments for the given [EnrollmentCategory] values.
     */
    suspend fun listEnrollments(
        categories: List<EnrollmentCategory>,
        page: ListResultPage = ListResultPage.All(),
    ): Result<ListResult<Enrollment>>

    /**
     * A success holding null means no enrollment came back, which is separate from a failed
     * request.
     */
    suspend fun viewEnrollment(id: Long): Result<Enrollment?>

    suspend fun requestUnitAttachmentDownloadLink(attachmentId: Long): Result<AttachmentDownloadLink?>

    suspend fun requestCertificateDownloadLink(enrollmentId: Long): Result<AttachmentDownloadLink?>

    /**
     * With no page given, the default ListResultPage.All() is used, as in listEnrollments.
     */
    suspend fun listUnitAttachments(
        unitId: Long,
        page: ListResultPage = ListResultPage.All(),
    ): Result<ListResult<UnitAttachment>>
}
