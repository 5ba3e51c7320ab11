/*
 * Shows a PDF whose annotations are kept in a separate XFDF file instead of in the PDF itself.
 * onCreate reads the file path from the intent. Once the document loads, every annotation already
 * in it is removed, and the file is parsed off the main thread and its annotations are added back.
 * From then on, a listener flags any change. On back, a changed document is written back to the
 * same file, and the caller gets RESULT_OK with ANNOTATIONS_MODIFIED_KEY set to true.
 */
package com.caltebex.kinesiology.attachments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationProvider
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.formatters.XfdfFormatter
import com.pspdfkit.document.providers.ContentResolverDataProvider
import com.pspdfkit.ui.PdfActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import java.io.FileOutputStream
import java.util.EnumSet

class AttachmentPDFActivity : PdfActivity() {

    companion object {
        private const val TAG = "AttachmentPDFActivity"
        const val ANNOTATIONS_MODIFIED_KEY = "ANNOTATIONS_MODIFIED_KEY"
        /**
         * AttachmentPSPDFKitHelper sets this extra only when it is given an annotations file.
         */
        const val ATTACHMENT_FILE_PATH_KEY = "ATTACHMENT_FILE_PATH"
    }

    private var annotationsFile: File? = null
    /**
     * Becomes true on any annotation change seen by the listener, and is cleared again once a
     * loaded file has been applied.
     */
    var annotationsModified = false
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra leaves annotationsFile null, which turns off both loading and saving.
        annotationsFile = intent.getStringExtra(ATTACHMENT_FILE_PATH_KEY)?.let { File(it) }
    }

    override fun onDocumentLoaded(document: PdfDocument) {
        super.onDocumentLoaded(document)

        // This runs before the listener below is registered, so the synchronous removal of the
        // existing annotations is not counted as a change.
        annotationsFile?.let { loadAnnotations(document, it) }

        // Every kind of change sets the flag, including a reorder within a page; only a finished
        // load clears it.
        document.annotationProvider.addOnAnnotationUpdatedListener(object : AnnotationProvider.OnAnnotationUpdatedListener {
            override fun onAnnotationCreated(annotation: Annotation) {
                annotationsModified = true
            }

            override fun onAnnotationUpdated(annotation: Annotation) {
                annotationsModified = true
            }

            override fun onAnnotationRemoved(annotation: Annotation) {
                annotationsModified = true
            }

            override fun onAnnotationZOrderChanged(
                pageIndex: Int,
                oldOrder: List<Annotation?>,
                newOrder: List<Annotation?>
            ) {
                annotationsModified = true
            }
        })
    }

    override fun onDestroy() {
        // A parse still running would otherwise add annotations to this activity's closed document.
        disposable.clear()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // A result is set only when a save actually wrote the file. Otherwise the activity
        // finishes with no result data, and the caller treats that as nothing to sync.
        if (annotationsModified && document != null && annotationsFile != null) {
            if (saveAnnotations(document!!, annotationsFile!!)) {
                val intent = Intent()
                intent.putExtra(ANNOTATIONS_MODIFIED_KEY, true)
                setResult(RESULT_OK, intent)
            }
        }

        super.onBackPressed()
    }

    private fun loadAnnotations(document: PdfDocument, file: File) {

        val annotationProvider = document.annotationProvider

        // Every annotation type is cleared, links included, so the pages show only what the XFDF
        // file holds. With no file, the document is left without annotations.
        val annotations = annotationProvider.getAllAnnotationsOfType(EnumSet.allOf(AnnotationType::class.java))
        for (annotation in annotations) {
            annotationProvider.removeAnnotationFromPage(annotation)
        }

        if (file.exists()) {
            val dataProvider = ContentResolverDataProvider(Uri.fromFile(file))

            disposable.add(
                XfdfFormatter.parseXfdfAsync(document, dataProvider)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : io.reactivex.rxjava3.functions.Consumer<List<Annotation>> {
                        // This runs on the main thread. Adding each parsed annotation fires the
                        // listener, so the flag is cleared afterwards so that loaded annotations
                        // do not count as edits. A parse error is only logged.
                        override fun accept(t: List<Annotation>) {
                            for (annotation in t) {
                                annotationProvider.addAnnotationToPage(annotation)
                            }

                            annotationsModified = false
                        }
                    }, { error -> Log.e(TAG, "Could not read annotations", error) })
            )


        }
    }

    private fun saveAnnotations(document: PdfDocument, file: File): Boolean {

        val annotationProvider = document.annotationProvider

        // Links are left out, and only annotations still attached to a page are kept. For example,
        // two ink notes and one link produce a file with two entries.
        val annotationTypes = EnumSet.allOf(AnnotationType::class.java)
        annotationTypes.remove(AnnotationType.LINK)

        // blockingGet waits for the asynchronous query, so the save has finished before
        // onBackPressed continues.
        val annotations = annotationProvider
            .getAllAnnotationsOfTypeAsync(annotationTypes)
            .filter { it.isAttached }
            .toList()
            .blockingGet()


        // If no annotations remain and there is no earlier file, nothing is written and false is
        // returned. An earlier file is overwritten with the empty list, so deleted ones stay deleted.
        if (annotations.isNotEmpty() || file.exists()) {
            // FileOutputStream without append truncates the file, so the written XFDF replaces all
            // earlier content.
            FileOutputStream(file).use { outputStream ->
                XfdfFormatter.writeXfdf(
                    document,
                    annotations,
                    emptyList(),
                    outputStream
                )
                return true
            }
        } else {
            return false
        }
    }

}
