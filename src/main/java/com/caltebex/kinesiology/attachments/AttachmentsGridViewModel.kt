/*
 * Holds the list of attachment tiles and the work behind each one: cached thumbnails, opening a
 * document or certificate in the PDF viewer, and syncing annotations when the viewer returns. The
 * list lives in Compose state and is only ever replaced, so each change recomposes the grid.
 * Thumbnail getters return null at first and start a render; when it finishes they cache the
 * bitmap and restamp the item, so the next call finds it. Preparing an intent records the shown
 * item, which documentIntentFinished later syncs.
 */
package com.caltebex.kinesiology.attachments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.video.VimeoPreviewer
import kotlinx.coroutines.launch

class AttachmentsGridViewModel(internal val repository: AttachmentRepository) : ViewModel() {

    /**
     * invalidateItem sets timestamp to the current time, so a replacement item differs from the
     * old one even when loading and annotated are unchanged.
     */
    data class Item(val attachment: Attachment, val loading: Boolean, val annotated: Boolean, val timestamp: Long)
    var items by mutableStateOf<List<Item>>(emptyList())
        private set
    /**
     * Receives error messages from every path here; while it is null, errors are dropped.
     */
    var onError: ((String)->Unit)? = null

    /**
     * Thumbnail cache for the life of the view model, keyed by document id and revision, by
     * certificate enrollment id, or by video URL text.
     */
    private val bitmapsByKey = mutableMapOf<String, Bitmap>()
    private val pspdfKitHelper by lazy { AttachmentPSPDFKitHelper() }
    /**
     * documentIntentFinished reads this item and ignores it unless it is a document.
     */
    private var shownDocumentItemNeedingAnnotationsSave: Item? = null

    fun load(attachments: List<Attachment>) {
        // Replaces the whole list, so loading flags and timestamps from earlier calls are reset.
        items = attachments.map { Item(it, false, hasAnnotations(it), System.currentTimeMillis()) }.run(::filterDocumentsByHighestRevisionOrAnnotated)
    }

    fun bitmapForDocument(context: Context, item: Item): Bitmap? {

        val model = (item.attachment as? Attachment.Document)?.model
        if (model == null) return null
        val id = model.id ?: return null
        // A missing revision is keyed as 0.
        val key = "document-$id-${model.revision ?: 0}"
        val existingBitmap = bitmapsByKey[key]
        if (existingBitmap != null) return existingBitmap

        val file = repository.cache.documentFile(id, model.revision)
        // Nothing is rendered until the PDF is in the cache; a later call renders it once the file
        // exists.
        if (!file.exists()) return null
        val pwd = repository.cache.documentPassword(id, model.revision)
        try {
            // The callback caches the bitmap and restamps the item, so the grid asks again and
            // gets the cached one. A failed render caches nothing.
            pspdfKitHelper.bitmapForPDF(context, file, pwd) { bitmap ->
                if (bitmap != null) {
                    bitmapsByKey[key] = bitmap
                    invalidateItem(item)
                }
            }
        } catch (err: Throwable) { err.message?.let { onError?.invoke(it) } }

        return null
    }

    fun bitmapForCertificate(context: Context, item: Item): Bitmap? {

        val certificate = (item.attachment as? Attachment.Certificate)
        if (certificate == null) return null
        val key = "certificate-" + certificate.enrollmentId
        val existingBitmap = bitmapsByKey[key]
        if (existingBitmap != null) return existingBitmap

        val file = repository.cache.certificateFile(certificate.enrollmentId)
        if (!file.exists()) return null
        try {
            pspdfKitHelper.bitmapForPDF(context, file, null) { bitmap ->
                if (bitmap != null) {
                    bitmapsByKey[key] = bitmap
                    invalidateItem(item)
                }
            }
        } catch (err: Throwable) { err.message?.let { onError?.invoke(it) } }

        return null
    }

    fun bitmapForVideo(context: Context, item: Item): Bitmap? {

        val videoUrl = (item.attachment as? Attachment.Video)?.url.toString()
        val existingBitmap = bitmapsByKey[videoUrl]
        if (existingBitmap != null) return existingBitmap

        // The preview is cached under the URL text, the same way as the PDF thumbnails.
        VimeoPreviewer.INSTANCE.preview(context, videoUrl) { _, bitmap ->
            if (bitmap != null) {
                bitmapsByKey[videoUrl] = bitmap
                invalidateItem(item)
            }
        }
        return null
    }

    private fun hasAnnotations(item: Attachment): Boolean {
        val model = (item as? Attachment.Document)?.model
        if (model == null) return false
        // Only documents with an id can have annotations; every other attachment reports false.
        return repository.annotationsExist(model.id ?: return false, model.revision)
    }

    // Keeps only the highest revision of each document code, plus older revisions that carry annotations.
    private fun filterDocumentsByHighestRevisionOrAnnotated(unfilteredItems: List<Item>): List<Item> {
        // A model without an id still counts toward its code's highest revision, even though the
        // filter below always keeps that item.
        val documents = unfilteredItems.mapNotNull { (it.attachment as? Attachment.Document)?.model }
        val documentsHighestRevisionByCode =
                documents.fold(emptyMap<String, Int>()) { acc, model ->
                    val code = model.code ?: return@fold acc
                    val revision = model.revision ?: return@fold acc
                    // Keeps the larger of the stored revision and this one for each code, starting
                    // from 0.
                    acc + (code to (acc[code] ?: 0).coerceAtLeast(revision))
                }
        // Non-documents, and documents missing a code, revision or id, are always kept. Elvis
        // binds tighter than ==, so the test reads as revision equals (highest or 0), or
        // annotated. Example: code A with revisions 1, 2 and 3, where only 1 is annotated, keeps 3
        // and 1.
        return unfilteredItems.filter {
            val model = (it.attachment as? Attachment.Document)?.model
            val code = model?.code ?: return@filter true
            val revision = model.revision ?: return@filter true
            model.id ?: return@filter true
            return@filter revision == documentsHighestRevisionByCode[code] ?: 0 || it.annotated
        }
    }

    private fun invalidateItem(item: Item) {
        // Matches by identifier and swaps in the given item, not the listed one, with a fresh
        // timestamp, so callers pass the state they want shown.
        items = items.map { if (it.attachment.identifier() == item.attachment.identifier()) item.modified(timestamp = System.currentTimeMillis()) else it }
    }

    fun prepareCertificateIntent(item: Item, context: Context, intentLauncher: (Intent)->Unit) {

        val certificate = (item.attachment as? Attachment.Certificate)
        if (certificate == null) {
            onError?.invoke("Invalid Attachment")
            return
        }
        // Each emitted value is handled in turn. An error is reported and only that value is
        // skipped, so collection goes on.
        viewModelScope.launch {
            repository.fetchCertificate(certificate.enrollmentId).collect { state ->
                state.exceptionOrNull()?.let { e ->
                    onError?.invoke(e.localizedMessage ?: BaseViewModel.UNKNOWN_ERROR_MESSAGE)
                    return@collect
                }
                // Downloading marks the item as loading, Ready clears that and opens the viewer, and
                // a null value does nothing.
                when (state.getOrNull()) {
                    is AttachmentRepository.FetchedFile.Downloading -> invalidateItem(item.modified(true))
                    is AttachmentRepository.FetchedFile.Ready -> {
                        invalidateItem(item.modified(false))
                        try {
                            shownDocumentItemNeedingAnnotationsSave = item
                            val localPdfFile = repository.cache.certificateFile(certificate.enrollmentId)
                            // Certificates allow printing and sharing, and have no password or
                            // annotations file.
                            pspdfKitHelper.prepareActivityIntent(context, localPdfFile, true, null, null, intentLauncher)
                        } catch (err: Throwable) {
                            err.message?.let { onError?.invoke(it) }
                        }
                    }
                    null -> {}
                }
            }
        }
    }


    fun prepareDocumentIntent(item: Item, context: Context, intentLauncher: (Intent)->Unit) {

        val document = (item.attachment as? Attachment.Document)?.model
        if (document == null) {
            onError?.invoke("Invalid Attachment")
            return
        }

        val documentId = document.id
        if (documentId == null) {
            onError?.invoke("Invalid Attachment")
            return
        }

        val revision = document.revision
        viewModelScope.launch {
            repository.fetchDocument(documentId, document.revision).collect { state ->
                state.exceptionOrNull()?.let { e ->
                    onError?.invoke(e.localizedMessage ?: BaseViewModel.UNKNOWN_ERROR_MESSAGE)
                    return@collect
                }
                when (state.getOrNull()) {
                    is AttachmentRepository.FetchedFile.Downloading -> invalidateItem(item.modified(true))
                    is AttachmentRepository.FetchedFile.Ready -> {
                        // The viewer is prepared inside the sync collection, once for each value
                        // it emits, with the annotated flag reread after syncing.
                        repository.syncAnnotations(documentId, revision).collect {
                            invalidateItem(item.modified(false, hasAnnotations(item.attachment)))
                            try {
                                shownDocumentItemNeedingAnnotationsSave = item
                                val localPdfFile = repository.cache.documentFile(documentId, revision)
                                // Printing and sharing are allowed only when permissionToPrint is
                                // true; null counts as not allowed. The password and the
                                // annotations file come from the cache for this id and revision.
                                pspdfKitHelper.prepareActivityIntent(context, localPdfFile, document.permissionToPrint == true,
                                    repository.cache.documentPassword(documentId, revision), repository.cache.annotationsFile(documentId, revision),
                                    intentLauncher)
                            } catch (err: Throwable) {
                                err.message?.let { onError?.invoke(it) }
                            }
                        }
                    }
                    null -> {}
                }
            }
        }
    }



    fun documentIntentFinished(result: ActivityResult) {
        // Data is null when the viewer finished without saving, so shouldSave is null and nothing
        // happens.
        val shouldSave = result.data?.getBooleanExtra(AttachmentPDFActivity.ANNOTATIONS_MODIFIED_KEY, false)
        if (shouldSave != true) return
        val item = shownDocumentItemNeedingAnnotationsSave
        if (item == null) return
        val document = (item.attachment as? Attachment.Document)
        if (document == null) return
        val documentId = document.model.id
        if (documentId == null) return
        val revision = document.model.revision
        viewModelScope.launch {
            try {
                // Unlike the intent paths, an error thrown here is caught around the whole
                // collection and reported.
                repository.syncAnnotations(documentId, revision).collect { invalidateItem(item.modified(annotated = hasAnnotations(document))) }
            } catch (err: Throwable) {
                err.message?.let { onError?.invoke(it) }
            }
        }
    }

    override fun onCleared() {
        // Cancels pending thumbnail renders so their callbacks stop running after the view model
        // is cleared.
        pspdfKitHelper.cleanup()
        super.onCleared()
    }
}

/**
 * Gives each attachment a key for matching list entries. Kinds without fields share one key each,
 * so two CollegeMark items match each other. A document missing both id and revision becomes
 * Document-0-0.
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
 * Copies the item, and each null argument keeps the current value; for example, modified(true)
 * changes only loading.
 */
private fun AttachmentsGridViewModel.Item.modified(loading: Boolean? = null, annotated: Boolean? = null, timestamp: Long? = null): AttachmentsGridViewModel.Item {
    return AttachmentsGridViewModel.Item(
        attachment = attachment,
        loading = loading ?: this.loading,
        annotated = annotated ?: this.annotated,
        timestamp = timestamp ?: this.timestamp
    )
}
