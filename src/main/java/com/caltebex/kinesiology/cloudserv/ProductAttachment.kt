/*
 * Attachment record that implements CloudServAttachmentModel, with every property nullable and
 * defaulting to null.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, a key missing from decoded input leaves that property null rather
 * than failing.
 */
@Serializable
data class ProductAttachment(
        override val code: String? = null,
        override val fileName: String? = null,
        override val fileSize: Long? = null,
        override val name: String? = null,
        override val permissionToPrint: Boolean? = null,
        override val revision: Int? = null,
        override val type: String? = null,
        override val id: Long? = null,
        override val version: Int? = null
) : CloudServAttachmentModel
