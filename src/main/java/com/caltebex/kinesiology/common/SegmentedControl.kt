/*
 * Draws a full-width, light-gray row with its children centred vertically and no gaps between
 * them. The children come from the caller's block, which runs against a
 * SegmentedControlItemBuilder created inside the row's scope.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.caltebex.kinesiology.app.theme.BrandColors
import com.caltebex.kinesiology.app.theme.KinesiologyTheme

@Composable
fun SegmentedControl(build: @Composable SegmentedControlItemBuilder.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(BrandColors.VeryLightGray),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every item takes an equal share of the row width
        val weightModifier = remember(this) { { Modifier.weight(1f) } }
        // The builder gets the weight factory, which only works inside this RowScope, and a
        // wrapper that runs each item's composable in place. The caller's block is then invoked
        // against that builder.
        build.invoke(SegmentedControlItemBuilder(weightModifier) { it() })
    }
}

@Preview
@Composable
fun SegmentedControlPreview() = KinesiologyTheme {
    // The preview renders three tabs inside the app theme, with only the first one selected.
    return@KinesiologyTheme SegmentedControl {
        Tab("t", selected = true)
        Tab("e")
        Tab("d")
    }
}
