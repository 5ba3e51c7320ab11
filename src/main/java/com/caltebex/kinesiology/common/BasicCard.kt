/*
 * Draws a clickable card row with a 60 dp image on the left and a title on the right, plus an
 * optional grey caption. When imagePath is given, the image is fetched through cachedImageRequest
 * and Coil's shared image loader. Otherwise the placeholder vector is drawn, tinted with the brand
 * placeholder colour. The whole card, not just the text, takes the click.
 */
package com.caltebex.kinesiology.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.compose.AsyncImage
import com.caltebex.kinesiology.app.theme.BrandColors
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.app.theme.defaultPaddingDp

@Composable
fun BasicCard(
    title: String,
    caption: String?,
    imagePath: String?,
    placeholderImage: ImageVector,
    onClick: () -> Unit,
) {
    // Padding is only vertical, so stacked cards are spaced apart without being narrowed. Because
    // clickable comes after padding, that padded gap is not part of the tap area.
    Card(
        shape = MaterialTheme.shapes.small,
        modifier = Modifier
            .padding(top = defaultPaddingDp, bottom = defaultPaddingDp)
            .fillMaxWidth()
            .clickable(onClick = onClick),
        elevation = 4.dp
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (imagePath != null) {
                // The request uses the path as its cache key, so a card redrawn with the same path
                // can reuse the memory or disk copy.
                val imageRequest = cachedImageRequest(LocalContext.current, imagePath)
                AsyncImage(
                    model = imageRequest,
                    contentDescription = title,
                    imageLoader = Coil.imageLoader(LocalContext.current),
                    modifier = Modifier
                        .size(60.dp)
                        .padding(defaultPadding),
                    contentScale = ContentScale.Fit
                )
            } else {
                // Both image branches use the same size and padding, so rows line up whether or
                // not a picture exists.
                Image(
                    imageVector = placeholderImage,
                    contentDescription = title,
                    modifier = Modifier
                        .size(60.dp)
                        .padding(defaultPadding),
                    colorFilter = ColorFilter.tint(BrandColors.Placeholder)
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(defaultPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each text takes 85% of the column width and hugs its start edge, leaving room at
                // the end of the row.
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .wrapContentWidth(Alignment.Start),
                    style = MaterialTheme.typography.body1
                )
                // A null caption drops the second line entirely instead of leaving an empty row.
                if (caption !== null) {
                    Text(
                        text = caption,
                        modifier = Modifier
                            .fillMaxWidth(0.85f)
                            .wrapContentWidth(Alignment.Start),
                        color = Color.Gray,
                        style = MaterialTheme.typography.body1
                    )
                }
            }
        }
    }
}
