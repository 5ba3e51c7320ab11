// Stands in for PSPDFKit's document model (PdfDocument, PdfDocumentLoader): opens the PDF file it is given,
// reads each page's size from its MediaBox (inherited through the page tree; objects may sit in object
// streams), keeps annotations in memory, and renders pages as blank (white) bitmaps. The password is not
// used: encrypted content is never decrypted, and the page sizes are readable without it.
package com.pspdfkit.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import com.pspdfkit.annotations.AnnotationProvider
import io.reactivex.rxjava3.core.Single
import java.io.IOException
import java.util.zip.Inflater
import kotlin.math.abs

/** A page size in PDF points. */
data class Size(val width: Float, val height: Float) {
    fun toRect() = RectF(0f, 0f, width, height)
}

class PdfDocument internal constructor(
    internal val context: Context,
    internal val uri: Uri,
    internal val password: String?,
    private val pageSizes: List<Size>
) {
    val annotationProvider = AnnotationProvider()

    fun getPageSize(pageIndex: Int): Size = pageSizes[pageIndex]

    fun renderPageToBitmapAsync(context: Context, pageIndex: Int, width: Int, height: Int): Single<Bitmap> =
        Single.fromCallable {
            getPageSize(pageIndex)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        }
}

object PdfDocumentLoader {
    /** Throws IOException when the Uri cannot be read or does not hold a PDF. */
    @JvmStatic
    fun openDocument(context: Context, uri: Uri, password: String?): PdfDocument {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot open $uri")
        return PdfDocument(context.applicationContext, uri, password, PdfPageSizes(bytes).read())
    }
}

/** The page sizes of a PDF, in page order, from its objects' text. */
private class PdfPageSizes(bytes: ByteArray) {
    private val text = String(bytes, Charsets.ISO_8859_1)
    private val objects = HashMap<Int, String>()
    private val ref = Regex("""(\d+)\s+\d+\s+R""")

    init {
        if (!text.substring(0, minOf(text.length, 1024)).contains("%PDF-")) throw IOException("Not a PDF file")
        // Later definitions (incremental updates) replace earlier ones.
        Regex("""(?<!\d)(\d+)\s+\d+\s+obj\b(.*?)endobj""", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .forEach { objects[it.groupValues[1].toInt()] = it.groupValues[2] }
        objects.values.filter { Regex("""/Type\s*/ObjStm\b""").containsMatchIn(it) }.forEach(::readObjectStream)
    }

    fun read(): List<Size> {
        val root = ref.findAll(text.substringAfterLast("/Root")).firstOrNull() ?: throw IOException("No document catalog")
        val pages = refAfter(objectText(root.groupValues[1].toInt()), "/Pages") ?: throw IOException("No page tree")
        return pagesOf(pages, null)
    }

    private fun pagesOf(number: Int, inherited: Size?): List<Size> {
        val dict = objectText(number)
        val size = mediaBox(dict) ?: inherited
        val kids = Regex("""/Kids\s*\[([^\]]*)]""").find(dict)
            ?: return listOf(size ?: throw IOException("Page $number has no MediaBox"))
        return ref.findAll(kids.groupValues[1]).flatMap { pagesOf(it.groupValues[1].toInt(), size) }.toList()
    }

    private fun mediaBox(dict: String): Size? {
        val box = Regex("""/MediaBox\s*\[([^\]]*)]""").find(dict)?.groupValues?.get(1)
            ?: refAfter(dict, "/MediaBox")?.let { Regex("""\[([^\]]*)]""").find(objectText(it))?.groupValues?.get(1) }
            ?: return null
        val n = box.trim().split(Regex("""\s+""")).map { it.toFloat() }
        return Size(abs(n[2] - n[0]), abs(n[3] - n[1]))
    }

    private fun refAfter(dict: String, key: String): Int? =
        Regex("""${Regex.escape(key)}\s*(\d+)\s+\d+\s+R""").find(dict)?.groupValues?.get(1)?.toInt()

    private fun objectText(number: Int) = objects[number] ?: throw IOException("Missing object $number")

    /** Adds the objects of a /Type /ObjStm stream (FlateDecode or unfiltered). */
    private fun readObjectStream(obj: String) {
        val dict = obj.substringBefore("stream")
        val raw = obj.substringAfter("stream").removePrefix("\r").removePrefix("\n").substringBeforeLast("endstream")
            .toByteArray(Charsets.ISO_8859_1)
        val data = if (dict.contains("/FlateDecode")) inflate(raw) else raw
        val content = String(data, Charsets.ISO_8859_1)
        val first = Regex("""/First\s+(\d+)""").find(dict)?.groupValues?.get(1)?.toInt() ?: return
        val header = content.substring(0, first).trim().split(Regex("""\s+""")).map { it.toInt() }
        for (i in header.indices step 2) {
            val end = if (i + 3 < header.size) first + header[i + 3] else content.length
            objects.putIfAbsent(header[i], content.substring(first + header[i + 1], end))
        }
    }

    private fun inflate(raw: ByteArray): ByteArray {
        val inflater = Inflater().apply { setInput(raw) }
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!inflater.finished() && !inflater.needsInput()) out.write(buffer, 0, inflater.inflate(buffer))
        inflater.end()
        return out.toByteArray()
    }
}
