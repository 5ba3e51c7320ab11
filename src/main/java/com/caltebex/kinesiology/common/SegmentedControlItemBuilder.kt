/*
 * Builds the tabs of a segmented control. Each Tab call passes its drawing code as a lambda to the
 * callback given at construction, and that callback decides where, or whether, the tab appears.
 * The weighted modifier is fetched inside that lambda, so it is read during the callback's
 * composition. Selected tabs draw as an elevated Card and the rest as a plain Box, both showing
 * the same icon-and-text row.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.app.theme.defaultPaddingDp

/**
 * weightedModifierProvider is invoked once each time a tab's lambda composes, not when the builder
 * is created.
 */
class SegmentedControlItemBuilder(
    private val weightedModifierProvider: () -> Modifier,
    private val callback: @Composable (@Composable () -> Unit) -> Unit
) {
    @Composable
    public fun Tab(
        text: String? = null,
        icon: ImageVector? = null,
        selected: Boolean = false,
        onClick: (() -> Unit)? = null
    ) {
        // Tab draws nothing itself; nothing appears unless callback invokes the lambda it
        // receives.
        callback.invoke {
            val weightedModifier = weightedModifierProvider.invoke()

            if (selected) {
                Card(
                    modifier = weightedModifier.padding(defaultPadding).clickable {
                        onClick?.invoke()
                    },
                    shape = MaterialTheme.shapes.small,
                    elevation = 4.dp,
                ) {
                    TabContents(text, icon)
                }
            } else {
                Box(modifier = weightedModifier
                    .padding(defaultPadding)
                    .clickable(onClick = {
                        onClick?.invoke()
                    }),
                    contentAlignment = Alignment.TopStart
                ) {
                    TabContents(text, icon)
                }
            }
        }
    }

    @Composable
    internal fun TabContents ( text: String?, icon: ImageVector?) {
        Row(
            modifier = Modifier
                .widthIn(min = 80.dp)
                .padding(defaultPaddingDp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            if (icon != null) {
                Image(imageVector = icon, contentDescription = text)
            }
            if (text != null) {
                Text(text = text, style = MaterialTheme.typography.h3)
            }
        }
    }
}
