/*
 * Shows a scrolling list of video cards from VideosViewModel, asks the view model to load its
 * items once when the screen enters composition, and sends each tap to a route chosen by the kind
 * of the item's URL. Each card shows the item's bitmap when the view model has one, or a tinted
 * video icon otherwise. The route string is shared by the navigate helper and the graph
 * registration, so both reach this screen.
 */
package com.caltebex.kinesiology.video

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import coil.compose.rememberAsyncImagePainter
import com.caltebex.kinesiology.app.theme.BrandColors
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.app.theme.defaultPaddingDp
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.routeForWebScreen

@Composable
fun VideosScreen(
    navController: NavController,
    viewModel: VideosViewModel = viewModel()
) {
    // Passed to the view model for each row so it can produce that item's bitmap.
    val context = LocalContext.current

    BaseContent(viewModel) {
        // Scroll state comes from the view model rather than being remembered here, so it lasts as
        // long as the view model does.
        LazyColumn(
            state = viewModel.listState
        ) {
            items(viewModel.items) { info ->
                val bitmap = viewModel.bitmapForItem(context, info)

                VideoCard(
                    item = info,
                    bitmap = bitmap,
                    onClick = { routeForPresentingVideo(info.url)?.let { navController.navigate(it) } }
                )
            }
        }
    }

    // With Unit as the key, load runs once each time this screen enters composition, not on
    // recomposition; it starts after the first composition, so the list can be empty at first.
    LaunchedEffect(Unit) {
        viewModel.load()
    }
}

@Composable
private fun VideoCard(
    item: VideosViewModel.Item,
    bitmap: Bitmap?,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .padding(bottom = defaultPaddingDp, top = defaultPaddingDp).fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.small,
        elevation = 4.dp
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A null bitmap falls back to the placeholder icon at the same 60dp size, so every row
            // keeps the same layout.
            if(bitmap != null){
                Image(
                    painter = rememberAsyncImagePainter(model = bitmap),
                    contentDescription = item.title,
                    modifier = Modifier
                        .padding(4.dp)
                        .size(60.dp)
                )
            } else {
                Image(
                    imageVector = BrandIcons.VIDEO,
                    contentDescription = item.title,
                    modifier = Modifier
                        .padding(4.dp)
                        .size(60.dp),
                    colorFilter = ColorFilter.tint(BrandColors.Placeholder)
                )
            }

            // Centred vertically beside the 60dp image, so a short title sits level with it.
            Column(
                modifier = Modifier.fillMaxWidth().align(Alignment.CenterVertically).padding(defaultPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    modifier = Modifier.wrapContentWidth(Alignment.Start),
                    text = item.title,
                    style = MaterialTheme.typography.body1
                )
            }
        }
    }
}

// MARK: - Navigation

const val NavigateVideosScreenNamespace = "videos"

fun NavController.navigateToVideosScreen() {
    navigate(NavigateVideosScreenNamespace)
}

/**
 * Uses the same route string as navigateToVideosScreen; if the two differ, that navigation has no
 * destination.
 */
fun NavGraphBuilder.addVideosScreenToGraph(navController: NavController) {
    composable(NavigateVideosScreenNamespace) { VideosScreen(navController) }
}

/**
 * WEB and PLAYER URLs both open in the web screen, EXTERNAL URLs open in the video player screen,
 * and a URL with no recognised kind gives null, so the caller can skip navigation.
 */
fun routeForPresentingVideo(url: String): String? {
    when (VimeoPreviewer.urlType(url)) {
        null -> {
            return null
        }
        VimeoURLType.WEB -> {
            return routeForWebScreen(url)
        }
        VimeoURLType.PLAYER -> {
            return routeForWebScreen(url)
        }
        VimeoURLType.EXTERNAL -> {
            return routeForVideoPlayerScreen(url)
        }
    }
}
