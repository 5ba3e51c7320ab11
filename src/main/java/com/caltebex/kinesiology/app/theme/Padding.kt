/*
 * Defines an 8 dp base spacing and its 16 dp double, each as a Dp and as PaddingValues applied to
 * all sides.
 */
package com.caltebex.kinesiology.app.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

val defaultPaddingDp = 8.dp
val defaultPadding = PaddingValues(defaultPaddingDp)
/**
 * Int-times-Dp works through the imported times operator.
 */
val doublePaddingDp = 2 * defaultPaddingDp
val doublePadding = PaddingValues(doublePaddingDp)
