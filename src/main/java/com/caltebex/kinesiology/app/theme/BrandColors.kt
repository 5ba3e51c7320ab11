/*
 * Defines fixed colour constants; the two teal values feed both palettes built in Theme.kt.
 */
package com.caltebex.kinesiology.app.theme

import androidx.compose.ui.graphics.Color

@Suppress("PropertyName")
object BrandColors {
    val Teal200 = Color(0xFF03DAC5)
    val TealPKP = Color(0xFF07A2B5)

    val Placeholder = Color.Gray
    val VeryLightGray = Color(0xFFF5F5F5)
}
