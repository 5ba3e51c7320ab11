/*
 * Builds the rows of a details card as composable functions, each laid out as a full-width Row
 * with top alignment. Every method except DetailText passes its row as a composable lambda to the
 * constructor's callback, which decides where and how that row is placed. DetailText emits its Row
 * directly into the caller's composition instead. All rows share one padding value held by the
 * builder, and DetailExpandable keeps its own remembered open/closed flag for each place it is
 * called.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ArrowDropUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import com.caltebex.kinesiology.app.theme.defaultPaddingDp
import com.caltebex.kinesiology.app.theme.doublePaddingDp

/**
 * The callback receives each row's content and must invoke that lambda for the row to appear; the
 * builder itself only decides each row's inner layout.
 */
class DetailsCardItemBuilder(private val callback: @Composable (@Composable () -> Unit) -> Unit) {

    /**
     * Double padding at the sides and default padding above and below; DetailText also uses this
     * as the default for its padding parameter.
     */
    private val rowPadding = PaddingValues(
        horizontal = doublePaddingDp,
        vertical = defaultPaddingDp,
    )

    @Composable
    fun DetailAction(
        icon: ImageVector,
        text: String,
        horizontalArrangement: Arrangement.Horizontal = Arrangement.SpaceBetween,
        clickableTextDecoration: TextDecoration = TextDecoration.Underline,
        onClick: (() -> Unit)? = null,
    ) {
        callback {
            Row(
                modifier = Modifier.fillMaxWidth().padding(rowPadding),
                horizontalArrangement = horizontalArrangement,
                verticalAlignment = Alignment.Top
            ) {
                // The label text doubles as the image's content description.
                Image(icon, text, modifier = Modifier.padding(end = defaultPaddingDp))
                // The underline (or the caller's decoration) is applied only when onClick is
                // given, so plain labels render undecorated.
                val clickable = onClick != null
                val decoration = if (clickable) clickableTextDecoration else TextDecoration.None
                Text(
                    text,
                    modifier = Modifier.clickable(onClick = { onClick?.invoke() }),
                    textDecoration = decoration
                )
            }
        }
    }

    @Composable
    fun DetailExpandable(
        text: String,
        onExpand: ((expanded: Boolean) -> Unit)? = null,
        content: @Composable () -> Unit
    ) {
        // Remembered per call site and starts collapsed, so each expandable keeps its own state
        // across recompositions but resets to closed if it leaves the composition.
        var expanded by remember { mutableStateOf(false) }

        callback {
            Row(
                modifier = Modifier.fillMaxWidth().padding(rowPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The whole header row is the tap target. The flag is flipped first and
                    // onExpand then receives the new value: a collapsed row that is tapped becomes
                    // expanded and calls onExpand(true).
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(
                            onClick = {
                                expanded = !expanded
                                onExpand?.invoke(expanded)
                            }
                        ),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text,
                            textDecoration = TextDecoration.None,
                            style = MaterialTheme.typography.h3
                        )
                        // The arrow points up while open and down while closed.
                        Image(
                            if (expanded) Icons.Outlined.ArrowDropUp
                            else Icons.Outlined.ArrowDropDown, "Toggle Expand"
                        )
                    }
                    // Content is composed only while expanded, below a divider with default
                    // spacing on both sides, so collapsing removes it from the composition.
                    if (expanded) {
                        Spacer(Modifier.height(defaultPaddingDp))
                        Divider()
                        Spacer(Modifier.height(defaultPaddingDp))
                        content()
                    }
                }
            }
        }
    }

    /**
     * Places its Row straight into the caller's layout without the callback, and the padding can
     * be overridden per call.
     */
    @Composable
    fun DetailText(
        text: String,
        horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
        style: TextStyle = MaterialTheme.typography.body1,
        padding: PaddingValues = rowPadding,
        markdown: Boolean = false
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(padding),
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = Alignment.Top
        ) {
            // In markdown mode the style parameter is not used; MarkdownText gets only the text.
            if (markdown)
                MarkdownText(text)
            else
                Text(text, style = style)
        }
    }

    @Composable
    fun DetailButton(
        text: String,
        destructive: Boolean = false,
        onClick: () -> Unit,
    ) {
        // Destructive buttons take the theme's error color as background, and all others take the
        // primary color.
        val colors = if (destructive)
            ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.error)
        else
            ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.primary)

        callback {
            Row(
                modifier = Modifier.fillMaxWidth().padding(rowPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick, colors = colors) {
                    Text(text)
                }
            }
        }
    }

    /**
     * The visible gap is the spacer height plus the row's vertical padding on both sides: with the
     * default height it is three times defaultPaddingDp.
     */
    @Composable
    fun DetailSpacer(height: Dp = defaultPaddingDp) {
        callback {
            Row(
                modifier = Modifier.fillMaxWidth().padding(rowPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Spacer(Modifier.height(height))
            }
        }
    }

    /**
     * Wraps arbitrary caller content in the standard centered, padded row so it lines up with the
     * other entries.
     */
    @Composable
    fun DetailOther(content: @Composable () -> Unit) {
        callback {
            Row(
                modifier = Modifier.fillMaxWidth().padding(rowPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                content()
            }
        }
    }
}
