/*
 * Draws a padded, full-width Material card and fills a top-aligned, start-aligned column inside it
 * from a caller's lambda.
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
import androidx.compose.ui.unit.dp
import com.caltebex.kinesiology.app.theme.defaultPadding

/**
 * Callers add items by calling the builder's members inside the receiver lambda.
 */
@Composable
fun DetailsCard(build: @Composable DetailsCardItemBuilder.() -> Unit) {
  // Padding after fillMaxWidth acts as an outer margin of defaultPadding around the card.
  Card(
      modifier =
          Modifier
              .fillMaxWidth()
              .padding(defaultPadding),
      shape = MaterialTheme.shapes.small,
      elevation = 8.dp,
  ) {
    // Items are laid out in a column through the builder passed to [build].
    val detailsCardItemBuilder = DetailsCardItemBuilder { it() }
    // The builder's lambda simply invokes each content it is handed, inside this Column.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { detailsCardItemBuilder.build() },
    )
  }
}
