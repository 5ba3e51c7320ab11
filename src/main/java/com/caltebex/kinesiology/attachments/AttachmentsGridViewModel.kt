package com.caltebex.kinesiology.attachments

/**
 * This gives each attachment a key. For example, a document with id 42 and revision 3 gives
 * "Document-42-3", and a missing id or revision becomes 0. Kinds without data share one fixed key
 * each.
 */
internal fun Attachment.identifier(): String {
    return when (this) {
        is Attachment.Article -> "Article-${key}"
        is Attachment.Certificate -> "Certificate-${enrollmentId}"
        is Attachment.CollegeMark -> "CollegeMark"
        is Attachment.Document -> "Document-${model.id ?: 0L}-${model.revision ?: 0}"
        is Attachment.Link -> "Link-${url}"
        is Attachment.OnlineTest -> "OnlineTest"
        is Attachment.Video -> "Video-${url}"
        is Attachment.WebLinks -> "WebLinks"
        is Attachment.MoreVideos -> "MoreVideos"
    }
}

/**
 * This copies the item with only the non-null arguments replaced, so no field can be cleared to
 * null through it.
 */
private fun AttachmentsGridViewModel.Item.modified(loading: Boolean? = null, annotated: Boolean? = null, timestamp: Long? = null): AttachmentsGridViewModel.Item {
    return AttachmentsGridViewModel.Item(
        attachment = attachment,
        loading = loading ?: this.loading,
        annotated = annotated ?: this.annotated,
        timestamp = timestamp ?: this.timestamp
    )
}
