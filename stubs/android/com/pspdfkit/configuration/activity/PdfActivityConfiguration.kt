// Stands in for PSPDFKit's PdfActivityConfiguration: the viewer settings a PdfActivity intent carries.
package com.pspdfkit.configuration.activity

import android.content.Context
import com.pspdfkit.configuration.sharing.ShareFeatures
import java.io.Serializable
import java.util.EnumSet

/**
 * Serializable here so that an intent can carry it as an extra, whereas PSPDFKit's
 * PdfActivityConfiguration is Parcelable.
 */
class PdfActivityConfiguration private constructor(
    val title: String?,
    val autosaveEnabled: Boolean,
    val documentTitleOverlayEnabled: Boolean,
    val printingEnabled: Boolean,
    val enabledShareFeatures: EnumSet<ShareFeatures>
) : Serializable {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var title: String? = null
        private var autosaveEnabled = true
        private var documentTitleOverlayEnabled = true
        private var printingEnabled = true
        private var enabledShareFeatures = ShareFeatures.all()

        fun autosaveEnabled(enabled: Boolean) = apply { autosaveEnabled = enabled }
        fun hideDocumentTitleOverlay() = apply { documentTitleOverlayEnabled = false }
        fun title(title: String?) = apply { this.title = title }
        fun disablePrinting() = apply { printingEnabled = false }
        fun setEnabledShareFeatures(features: EnumSet<ShareFeatures>) = apply { enabledShareFeatures = features }
        fun build() = PdfActivityConfiguration(title, autosaveEnabled, documentTitleOverlayEnabled, printingEnabled, enabledShareFeatures)
    }
}
