/*
 * Holds one attachment record for kotlinx.serialization, supplying the properties of
 * CloudServAttachmentModel plus its own description, access, prerequisite-unit and sort-order
 * fields.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so input missing any field still decodes and
 * leaves that property null.
 */
@Serializable
data class FingerModeAttachment(
    override val code: String? = null,
    val description: String? = null,
    val descriptionHtmlB64: String? = null,
    override val fileName: String? = null,
    override val fileSize: Long? = null,
    override val id: Long? = null,
    val isAccessible: Boolean? = null,
    val isCompetent: Boolean? = null,
    override val name: String? = null,
    override val permissionToPrint: Boolean? = null,
    val prerequisiteUnitId: Long? = null,
    val prerequisiteUnitCode: String? = null,
    override val revision: Int? = null,
    val sortOrder: Int? = null,
    override val type: String? = null,
    override val version: Int? = null,
) : CloudServAttachmentModel
