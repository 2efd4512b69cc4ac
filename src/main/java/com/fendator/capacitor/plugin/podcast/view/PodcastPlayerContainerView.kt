/*
 * Inflates the player bar into itself and pins it to the bottom of the web view's
 * CoordinatorLayout parent. It then re-renders from the view model's playerState flow for as long
 * as the activity's lifecycle scope lives. The play/pause button only sends an event. Its label
 * changes once the player reports isPlaying back through the state flow.
 */
package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.fendator.capacitor.R
import com.fendator.capacitor.api.loadImage
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import kotlinx.coroutines.launch

/**
 * The player bar over the bottom of the web view, shown once a podcast is set.
 */
class PodcastPlayerContainerView(
    private val viewModel: PodcastViewModel,
    private val webView: WebView,
    context: Context,
) : FrameLayout(context) {

    /**
     * Holds the artwork url last requested, so a re-render caused only by a play state change does
     * not fetch the image again.
     */
    private var artworkUrl = ""

    /** Adds the bar on the main thread, so it may be called from any thread. */
    fun initialize() {
        webView.post {
            inflate(context, R.layout.podcast_player, this)
            // Capacitor's bridge layout holds the web view in a CoordinatorLayout.
            val layoutParams = CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            (webView.parent as CoordinatorLayout).addView(this, layoutParams.apply { gravity = Gravity.BOTTOM })
            findViewById<TextView>(R.id.podcast_play_pause).setOnClickListener {
                viewModel.onEvent(PodcastViewModel.Event.Plugin.TogglePlayPause)
            }
            (context as LifecycleOwner).lifecycleScope.launch { viewModel.playerState.collect(::render) }
        }
    }

    private fun render(state: PodcastViewModel.PlayerState) {
        val podcast = state.podcast
        isVisible = podcast != null
        if (podcast == null) return

        findViewById<TextView>(R.id.podcast_title).text = podcast.title
        findViewById<TextView>(R.id.podcast_subtitle).text = podcast.subtitle
        findViewById<TextView>(R.id.podcast_play_pause).setText(if (state.isPlaying) R.string.pause else R.string.play)
        // An empty imageUrl equals the starting value, so no image is loaded for it.
        if (podcast.imageUrl != artworkUrl) {
            artworkUrl = podcast.imageUrl
            (context.applicationContext as App).okHttpClient.loadImage(artworkUrl, findViewById<ImageView>(R.id.podcast_artwork))
        }
    }
}
