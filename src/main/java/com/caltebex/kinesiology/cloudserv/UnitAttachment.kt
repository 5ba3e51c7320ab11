/*
 * Carries the metadata of one file attached to a unit and fulfils the shared
 * CloudServAttachmentModel contract.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any key still decodes.
 */
@Serializable
data class UnitAttachment(
    override val id: Long? = null,
    val c55UnitId: Long? = null,
    override val code: String? = null,
    override val fileName: String? = null,
    override val fileSize: Long? = null,
    override val name: String? = null,
    override val permissionToPrint: Boolean? = null,
    override val revision: Int? = null,
    override val type: String? = null,
    override val version: Int? = null,
) : CloudServAttachmentModel {

}
