/*
 * Opens a local PDF and either builds an intent that shows it in AttachmentPDFActivity or renders
 * a small thumbnail of its first page. Both paths go through tryOpenDocument, which reports a
 * failure to open as null. Thumbnail renders are held in one disposable container, and cleanup
 * cancels them when the owner goes away.
 */
package com.caltebex.kinesiology.attachments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.configuration.sharing.ShareFeatures
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.PdfDocumentLoader
import com.pspdfkit.ui.DocumentDescriptor
import com.pspdfkit.ui.PdfActivityIntentBuilder
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File

class AttachmentPSPDFKitHelper {
    companion object {
        var hasBeenUsed = false
    }

    private val disposable = CompositeDisposable()

    /**
     * Opens the document on the calling thread and hands the intent to complete before returning;
     * a document that cannot be opened throws instead. Autosave is off, so edits never change the
     * PDF and the XFDF file stays the only place where annotations are stored.
     */
    @Throws(Throwable::class)
    fun prepareActivityIntent(context: Context, pdfFile: File, allowShare: Boolean, password: String?, annotationsFile: File?, complete: (Intent) -> Unit) {

        val document = tryOpenDocument(context, pdfFile, password) ?: throw Throwable("Could not open document")
        val configurationBuilder = PdfActivityConfiguration.Builder(context)
            .autosaveEnabled(false)
            .hideDocumentTitleOverlay()
            .title("")

        // Without sharing, both printing and every share feature are turned off.
        if (!allowShare) {
            configurationBuilder
                .disablePrinting()
                .setEnabledShareFeatures(ShareFeatures.none())
        }

        val intentBuilder = PdfActivityIntentBuilder.fromDocumentDescriptor(
            context,
            DocumentDescriptor.fromDocument(document)
        )

        val intent = intentBuilder
            .configuration(configurationBuilder.build())
            .activityClass(AttachmentPDFActivity::class.java)
            .build()

        if (annotationsFile != null) {
            intent.putExtra(AttachmentPDFActivity.ATTACHMENT_FILE_PATH_KEY, annotationsFile.path)
        }

        hasBeenUsed = true

        complete(intent)
    }

    fun bitmapForPDF(context: Context, file: File, password: String?, complete: (Bitmap?) -> Unit) {
        val document = tryOpenDocument(context, file, password) ?: run {
            complete(null)
            return
        }

        val pageRect = document.getPageSize(0).toRect()
        // The thumbnail is one fifth of the first page in each direction; for example, a 600 by
        // 800 page renders at 120 by 160 pixels.
        val destRect = RectF(0f, 0f, pageRect.width() / 5, pageRect.height() / 5)

        val observable = document.renderPageToBitmapAsync(
            context,
            0,
            destRect.width().toInt(),
            destRect.height().toInt()
        )

        // Rendering runs on the io scheduler and the callback on the main thread. A render error
        // reports null, the same as a document that did not open.
        disposable.add(
            observable
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    complete(bitmap)
                }, { _ -> complete(null) })
        )
    }

    /**
     * Every exception thrown by the loader is caught and turned into null.
     */
    private fun tryOpenDocument(context: Context, pdfFile: File, password: String?): PdfDocument? {
        if (password != null) {
            // Protected documents are opened with the app's shared document password
            try {
                return PdfDocumentLoader.openDocument(context, Uri.fromFile(pdfFile), "YOUR_PDF_PASSWORD")
            } catch (e: Exception) {
            }

            return null
        } else {
            return try {
                PdfDocumentLoader.openDocument(context, Uri.fromFile(pdfFile), password)
            } catch (e: Exception) {
                null
            }
        }
    }

    fun cleanup() {
        disposable.clear()
    }
}
