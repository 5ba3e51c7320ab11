// Stands in for PSPDFKit's compose PopupMenuColors: a popup menu's container and content colors.
package com.pspdfkit.compose.ui

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

data class PopupMenuColors(val containerColor: Color, val contentColor: Color) {
    companion object {
        /** The theme's surface and onSurface colors. */
        @Composable
        fun defaultFromSurface() = PopupMenuColors(MaterialTheme.colors.surface, MaterialTheme.colors.onSurface)
    }
}
