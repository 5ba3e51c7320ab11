/*
 * Wraps content in MaterialTheme, choosing a dark or light palette built from the brand teals,
 * along with the shared typography and Shapes.
 */
package com.caltebex.kinesiology.app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

/**
 * Both palettes set the same three slots; all other colour slots keep the darkColors and
 * lightColors defaults, so the themes differ only in those.
 */
private val DarkColorPalette = darkColors(
    primary = BrandColors.TealPKP,
    primaryVariant = BrandColors.Teal200,
    secondary = BrandColors.Teal200
)

private val LightColorPalette = lightColors(
    primary = BrandColors.TealPKP,
    primaryVariant = BrandColors.Teal200,
    secondary = BrandColors.Teal200
)

@Composable
fun KinesiologyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable() () -> Unit
) {
    MaterialTheme(
        colors = if (darkTheme) DarkColorPalette else LightColorPalette,
        typography = typography,
        shapes = Shapes,
        content = content
    )
}
