/*
 * Bundles popup menu styling: colors are required, while elevation, shape, padding and animation
 * duration have defaults.
 */
package com.pspdfkit.compose.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class PopupMenuAppearance(
    val colors: PopupMenuColors,
    val elevation: Dp = 3.dp,
    val shape: Shape = RoundedCornerShape(8.dp),
    val containerHorizontalPadding: Dp = 8.dp,
    val animationDuration: Int = 500,
) {
    companion object {
        /**
         * Being composable, this factory can only be called from within composition, and it fills
         * colors from PopupMenuColors.defaultFromSurface.
         */
        @Composable
        fun default(): PopupMenuAppearance {
            return PopupMenuAppearance(
                colors = PopupMenuColors.defaultFromSurface(),
            )
        }
    }
}
