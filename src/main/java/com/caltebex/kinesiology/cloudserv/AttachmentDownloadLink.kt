/*
 * Serializable download link whose fields all default to null when absent from input.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDownloadLink(
    val filename:  String? = null,
    val size:      Long?    = null,
    val unlockKey: String?  = null,
    val url:       String?  = null,
)
