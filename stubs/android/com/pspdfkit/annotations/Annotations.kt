// Stands in for PSPDFKit's annotation model (com.pspdfkit.annotations): annotations kept in memory by
// each document's provider, which tells its listeners when one is created, changed or removed.
package com.pspdfkit.annotations

import android.graphics.RectF
import io.reactivex.rxjava3.core.Observable
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The kinds of annotation, each with its XFDF element name. */
enum class AnnotationType(val xfdfName: String) {
    NOTE("text"), FREETEXT("freetext"), HIGHLIGHT("highlight"), UNDERLINE("underline"), STRIKEOUT("strikeout"),
    INK("ink"), SQUARE("square"), CIRCLE("circle"), LINE("line"), STAMP("stamp"), LINK("link")
}

/** An annotation on a page; boundingBox is in PDF points (top above bottom). Attached while on a page. */
class Annotation(
    val type: AnnotationType,
    val pageIndex: Int,
    boundingBox: RectF,
    contents: String? = null,
    val name: String = UUID.randomUUID().toString()
) {
    internal var provider: AnnotationProvider? = null
    val isAttached: Boolean get() = provider != null

    var boundingBox: RectF = boundingBox
        set(value) { field = value; provider?.notifyUpdated(this) }
    var contents: String? = contents
        set(value) { field = value; provider?.notifyUpdated(this) }
}

class AnnotationProvider internal constructor() {
    interface OnAnnotationUpdatedListener {
        fun onAnnotationCreated(annotation: Annotation)
        fun onAnnotationUpdated(annotation: Annotation)
        fun onAnnotationRemoved(annotation: Annotation)
        fun onAnnotationZOrderChanged(pageIndex: Int, oldOrder: List<Annotation?>, newOrder: List<Annotation?>)
    }

    private val annotations = CopyOnWriteArrayList<Annotation>()
    private val listeners = CopyOnWriteArrayList<OnAnnotationUpdatedListener>()

    fun addOnAnnotationUpdatedListener(listener: OnAnnotationUpdatedListener) {
        listeners.add(listener)
    }

    fun getAllAnnotationsOfType(types: EnumSet<AnnotationType>): List<Annotation> =
        annotations.filter { it.type in types }

    fun getAllAnnotationsOfTypeAsync(types: EnumSet<AnnotationType>): Observable<Annotation> =
        Observable.defer { Observable.fromIterable(getAllAnnotationsOfType(types)) }

    fun addAnnotationToPage(annotation: Annotation) {
        annotation.provider = this
        annotations.add(annotation)
        listeners.forEach { it.onAnnotationCreated(annotation) }
    }

    fun removeAnnotationFromPage(annotation: Annotation) {
        if (annotations.remove(annotation)) {
            annotation.provider = null
            listeners.forEach { it.onAnnotationRemoved(annotation) }
        }
    }

    internal fun notifyUpdated(annotation: Annotation) {
        listeners.forEach { it.onAnnotationUpdated(annotation) }
    }
}
