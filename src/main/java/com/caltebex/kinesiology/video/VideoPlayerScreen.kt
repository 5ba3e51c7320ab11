/*
 * Shows a video from a URL and registers a navigation route to it. The URL is base32-encoded into
 * the route, decoded in the graph entry and passed to the screen. The screen asks the view model
 * to set up the player, then saves state and releases it on exit. The player flow feeds a
 * PlayerView.
 */
package com.caltebex.kinesiology.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.google.common.io.BaseEncoding

@Composable
fun VideoPlayerScreen(
    url: String,
    model: VideoPlayerViewModel = viewModel()
) {

    val context = LocalContext.current
    val playerState by model.playerState.collectAsState()

    // Keyed on url, so only a new URL reruns initialization.
    LaunchedEffect(url) {
        model.initializePlayer(context = context, videoUri = url)
    }

    // Keyed on Unit, so onDispose runs once, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {

            model.savePlayerState()
            model.releasePlayer()
        }
    }

    Column() {
        Media3AndroidView(
            player = playerState,
        )
    }
}


@Composable
fun Media3AndroidView(
    player: ExoPlayer?,
) {
    // The factory runs once, possibly with a null player, so update rebinds the view when the flow
    // later emits a player.
    AndroidView(
        factory = { context ->
            PlayerView(context).apply {
                this.player = player
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color.Black),
        update = { view ->
            view.player = player
        }
    )
}

// The URL is base32-encoded so it fits into a single route segment.
fun routeForVideoPlayerScreen(url: String): String {
    // Base32 output has only letters, digits and '=' padding, never '/'.
    val encodedURL =
        BaseEncoding.base32().encode(url.toByteArray(charset("UTF-8")))
    return "video-player/$encodedURL"
}

fun NavGraphBuilder.addVideoPlayerScreenToGraph() {
    composable(
        route = "video-player/{encodedURL}"
    ) { entry ->
        val encodedURL = entry.arguments?.getString("encodedURL")!!
        val url = String(BaseEncoding.base32().decode(encodedURL), charset("UTF-8"))
        VideoPlayerScreen(
            url = url,
        )
    }
}
