// Stands in for PSPDFKit's viewer activity (PdfActivity, PdfActivityIntentBuilder, DocumentDescriptor):
// the activity opens the document its intent names (data Uri, password and configuration extras) off the
// main thread, then sets `document` and calls onDocumentLoaded on the main thread. It draws no pages.
package com.pspdfkit.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.pspdfkit.configuration.activity.PdfActivityConfiguration
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.PdfDocumentLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

open class PdfActivity : Activity() {
    companion object {
        const val EXTRA_PASSWORD = "com.pspdfkit.ui.PdfActivity.PASSWORD"
        const val EXTRA_CONFIGURATION = "com.pspdfkit.ui.PdfActivity.CONFIGURATION"
    }

    var document: PdfDocument? = null
        private set
    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        (intent.getSerializableExtra(EXTRA_CONFIGURATION) as? PdfActivityConfiguration)?.title?.let { title = it }
        val uri = intent.data
        loading = Single.fromCallable { PdfDocumentLoader.openDocument(this, uri!!, intent.getStringExtra(EXTRA_PASSWORD)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loaded ->
                document = loaded
                onDocumentLoaded(loaded)
            }, { error ->
                Log.e("PdfActivity", "Could not open $uri", error)
                // A failed load, including an intent with no data Uri, is only logged before the
                // activity finishes, and no load-failure callback like PSPDFKit's
                // onDocumentLoadFailed is called.
                finish()
            })
    }

    open fun onDocumentLoaded(document: PdfDocument) {}

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }
}

class DocumentDescriptor private constructor(internal val uri: Uri, internal val password: String?) {
    companion object {
        @JvmStatic
        fun fromDocument(document: PdfDocument) = DocumentDescriptor(document.uri, document.password)
    }
}

class PdfActivityIntentBuilder private constructor(private val context: Context, private val descriptor: DocumentDescriptor) {
    private var configuration = PdfActivityConfiguration.Builder(context).build()
    private var activityClass: Class<out PdfActivity> = PdfActivity::class.java

    fun configuration(configuration: PdfActivityConfiguration) = apply { this.configuration = configuration }
    fun activityClass(activityClass: Class<out PdfActivity>) = apply { this.activityClass = activityClass }

    fun build(): Intent = Intent(context, activityClass)
        .setData(descriptor.uri)
        .putExtra(PdfActivity.EXTRA_PASSWORD, descriptor.password)
        .putExtra(PdfActivity.EXTRA_CONFIGURATION, configuration)

    companion object {
        @JvmStatic
        fun fromDocumentDescriptor(context: Context, descriptor: DocumentDescriptor) = PdfActivityIntentBuilder(context, descriptor)
    }
}
