/*
 * Shows a button label as plain text, callable only within a row scope.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FormButtonLabel(text: String) {
    Text(text)
}
