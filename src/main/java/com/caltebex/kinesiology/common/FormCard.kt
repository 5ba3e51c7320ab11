/*
 * Shows form content in a full-width, padded Material card with a small shape, stacking the
 * caller's items top-down in a start-aligned column.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.app.theme.defaultPaddingDp

/**
 * The items block runs with a FormCardItemBuilder receiver, so callers add content through that
 * builder instead of emitting composables directly.
 */
@Composable
fun FormCard(
    items: @Composable FormCardItemBuilder.() -> Unit,
) {
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(defaultPadding),
        shape = MaterialTheme.shapes.small,
        elevation = defaultPaddingDp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The builder draws each item straight into this Column
            val builder = FormCardItemBuilder { it() }
            // The builder is given a lambda that just invokes what it receives, so the caller's
            // block renders inside this Column's scope.
            builder.items()
        }
    }
}
