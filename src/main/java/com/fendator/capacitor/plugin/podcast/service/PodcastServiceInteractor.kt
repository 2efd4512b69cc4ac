/*
 * DefaultPodcastServiceInteractor builds a media3 MediaController for PodcastService's session
 * asynchronously and queues each command until that controller connects. Calls must follow the
 * lifecycle: a command issued before onLoad or after onStop is dropped silently, because there is
 * no future to wait on. isPlaying changes from the player are passed to onIsPlayingChanged, which
 * the podcast view model sets.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.fendator.capacitor.plugin.podcast.Podcast
import com.google.common.util.concurrent.ListenableFuture

/**
 * Plays podcasts through [PodcastService].
 */
interface PodcastServiceInteractor {
    var onIsPlayingChanged: ((Boolean) -> Unit)?

    fun onLoad()
    fun onStop()
    fun play(podcast: Podcast)
    fun togglePlayPause()
    fun pause()
}

/**
 * Connects a media3 [MediaController] to [PodcastService] on [onLoad] and releases it on [onStop].
 */
class DefaultPodcastServiceInteractor(private val context: Context) : PodcastServiceInteractor {

    override var onIsPlayingChanged: ((Boolean) -> Unit)? = null

    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onLoad() {
        val sessionToken = SessionToken(context, ComponentName(context, PodcastService::class.java))
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        withController {
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    this@DefaultPodcastServiceInteractor.onIsPlayingChanged?.invoke(isPlaying)
                }
            })
        }
    }

    override fun onStop() {
        // releaseFuture releases a connected controller or cancels a pending connection, so onStop
        // works even before connecting has finished.
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
    }

    override fun play(podcast: Podcast) = withController {
        val metadata = MediaMetadata.Builder()
            .setTitle(podcast.title)
            .setSubtitle(podcast.subtitle)
            .setArtworkUri(podcast.imageUrl.takeIf { it.isNotEmpty() }?.let(Uri::parse))
            .build()
        // setMediaItem replaces whatever was loaded, so only one podcast is queued at a time.
        setMediaItem(MediaItem.Builder().setUri(podcast.url).setMediaMetadata(metadata).build())
        prepare()
        play()
    }

    /**
     * isPlaying is read when the block runs on the main thread, not when togglePlayPause is
     * called.
     */
    override fun togglePlayPause() = withController { if (isPlaying) pause() else play() }

    override fun pause() = withController { pause() }

    /** Runs [block] on the main thread, where the controller was built, once it is connected. */
    private fun withController(block: MediaController.() -> Unit) {
        val future = controllerFuture ?: return
        // After the connection is done, addListener still runs the block through the executor, so
        // each command is posted to the main thread.
        future.addListener({ future.get().block() }, ContextCompat.getMainExecutor(context))
    }
}
