// Stands in for PSPDFKit's ShareFeatures: which sharing actions a viewer offers.
package com.pspdfkit.configuration.sharing

import java.util.EnumSet

enum class ShareFeatures {
    DOCUMENT_SHARING;

    companion object {
        @JvmStatic fun all(): EnumSet<ShareFeatures> = EnumSet.allOf(ShareFeatures::class.java)
        @JvmStatic fun none(): EnumSet<ShareFeatures> = EnumSet.noneOf(ShareFeatures::class.java)
    }
}
