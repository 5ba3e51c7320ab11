package com.caltebex.kinesiology.app.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Material's default type scale, except h2 and h3: the screens use them for screen, card and
 * section titles, tab labels and questions, so they get heading sizes above body1. h3 is
 * condensed so that a tab label such as "Career" keeps to one line in a quarter of a 320 dp
 * screen. KinesiologyTheme hands it to MaterialTheme.
 */
val typography = Typography(
    h2 = TextStyle(fontWeight = FontWeight.Normal, fontSize = 24.sp, letterSpacing = 0.sp),
    h3 = TextStyle(
        fontFamily = FontFamily(Font(DeviceFontFamilyName("sans-serif-condensed"), FontWeight.Medium)),
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
        letterSpacing = 0.sp
    )
)
