package com.caltebex.kinesiology.app.theme

import androidx.compose.material.Typography

/**
 * Material's default type scale; KinesiologyTheme hands it to MaterialTheme.
 */
val typography = Typography()
