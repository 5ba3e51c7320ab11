/*
 * Holds one enrollment record that kotlinx.serialization converts to and from its serialized form,
 * such as JSON.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a missing key decodes to null instead of
 * failing decoding.
 */
@Serializable
data class Enrollment(
    val canDownloadCertificate: Boolean? = null,
    val collegeMark: Int? = null,
    val collegeMarkPass: Boolean? = null,
    val collegeName: String? = null,
    val hasCollegeMark: Boolean? = null,
    val hasOnlineTest: Boolean? = null,
    val id: Long? = null,
    val onlineMark: Int? = null,
    val status: String? = null,
    val testStatus: String? = null,
    val testStatusDescription: String? = null,
    val unitEmbedded: Unit? = null,
    val whenAnswersSubmitted: String? = null,
    val version: Int? = null
)
