package com.caltebex.kinesiology.video

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the ExoPlayer shown by VideoPlayerScreen. The position and play state are saved before a
 * release, so a player built again (for example after a rotation) resumes where the last one stopped.
 */
class VideoPlayerViewModel : ViewModel() {

    private val mutablePlayerState = MutableStateFlow<ExoPlayer?>(null)
    val playerState: StateFlow<ExoPlayer?> = mutablePlayerState

    private var playbackPosition = 0L
    private var playWhenReady = true

    fun initializePlayer(context: Context, videoUri: String) {
        releasePlayer()
        mutablePlayerState.value = ExoPlayer.Builder(context).build().also { player ->
            player.setMediaItem(MediaItem.fromUri(videoUri))
            player.seekTo(playbackPosition)
            player.playWhenReady = playWhenReady
            player.prepare()
        }
    }

    fun savePlayerState() {
        mutablePlayerState.value?.let { player ->
            playbackPosition = player.currentPosition
            playWhenReady = player.playWhenReady
        }
    }

    fun releasePlayer() {
        mutablePlayerState.value?.release()
        mutablePlayerState.value = null
    }
}
