// Stands in for PSPDFKit's XfdfFormatter: writes annotations to an XFDF (XML) file and reads them back.
// Each annotation is an element named by its type, with page, rect ("left,bottom,right,top" in PDF points),
// name and a <contents> child.
package com.pspdfkit.document.formatters

import android.graphics.RectF
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.document.providers.ContentResolverDataProvider
import io.reactivex.rxjava3.core.Single
import org.w3c.dom.Element
import java.io.OutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

object XfdfFormatter {
    private const val NS = "http://ns.adobe.com/xfdf/"

    @JvmStatic
    fun parseXfdfAsync(document: PdfDocument, dataProvider: ContentResolverDataProvider): Single<List<Annotation>> =
        Single.fromCallable {
            val xml = dataProvider.openInputStream(document.context).use {
                DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(it)
            }
            val annots = xml.getElementsByTagNameNS(NS, "annots").item(0) as Element?
            val elements = annots?.childNodes?.let { nodes -> (0 until nodes.length).mapNotNull { nodes.item(it) as? Element } }
            elements.orEmpty().mapNotNull { element ->
                val type = AnnotationType.entries.firstOrNull { it.xfdfName == element.localName } ?: return@mapNotNull null
                val (left, bottom, right, top) = element.getAttribute("rect").split(",").map { it.trim().toFloat() }
                val contents = element.getElementsByTagNameNS(NS, "contents").item(0)?.textContent
                Annotation(type, element.getAttribute("page").toInt(), RectF(left, top, right, bottom), contents, element.getAttribute("name"))
            }
        }

    /** The stand-in's documents have no form fields, so formFields can only be empty. */
    @JvmStatic
    fun writeXfdf(document: PdfDocument, annotations: List<Annotation>, formFields: List<Nothing>, outputStream: OutputStream) {
        val xml = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().newDocument()
        val root = xml.createElementNS(NS, "xfdf").also { xml.appendChild(it) }
        root.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve")
        val annots = xml.createElementNS(NS, "annots").also { root.appendChild(it) }
        for (annotation in annotations) {
            // Only page, rect, name and contents are written, whereas PSPDFKit's formatter also
            // writes properties such as color, flags and dates.
            val element = xml.createElementNS(NS, annotation.type.xfdfName)
            element.setAttribute("page", annotation.pageIndex.toString())
            annotation.boundingBox.run { element.setAttribute("rect", "$left,$bottom,$right,$top") }
            element.setAttribute("name", annotation.name)
            annotation.contents?.let { element.appendChild(xml.createElementNS(NS, "contents")).textContent = it }
            annots.appendChild(element)
        }
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(xml), StreamResult(outputStream))
    }
}
