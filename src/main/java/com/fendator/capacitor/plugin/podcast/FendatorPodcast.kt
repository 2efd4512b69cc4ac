/*
 * Capacitor plugin that lets JavaScript start or pause podcast playback and reports playback
 * starts and pauses back as events. play builds a Podcast from the call fields and sends it to a
 * view model, pause sends a Pause event, and both resolve the call at once. The view model is
 * created on first use, and its creation starts a lifecycle-bound collector that turns isPlaying
 * changes into listener events. Its creation also builds and initializes a player container view
 * over the bridge's web view. The service interactor is told when the plugin loads and when it is
 * destroyed.
 */
package com.fendator.capacitor.plugin.podcast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.podcast.service.DefaultPodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import com.fendator.capacitor.plugin.podcast.view.PodcastPlayerContainerView
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel.PlayerState
import com.fendator.capacitor.util.capacitor.CoroutineLauncher
import com.fendator.capacitor.util.capacitor.launch
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "FendatorPodcast", permissions = [])
class FendatorPodcast : Plugin() {

    /**
     * Holds a reference to the player container view.
     * Set in [onViewModelInitialized].
     */
    private var playerContainerView: PodcastPlayerContainerView? = null

    /**
     * First read in load, so the interactor exists before any plugin method runs.
     */
    private val podcastServiceInteractor: PodcastServiceInteractor by lazy { DefaultPodcastServiceInteractor(context) }
    /**
     * Created on the first play or pause; the initializer hands the new instance to
     * onViewModelInitialized before returning it, so the collector and container view are set up
     * before the first event reaches the view model.
     */
    private val viewModel by lazy {
        val viewModel = PodcastViewModel(podcastServiceInteractor)
        onViewModelInitialized(viewModel)
        viewModel
    }

    override fun load() {
        super.load()
        podcastServiceInteractor.onLoad()
    }

    override fun handleOnDestroy() {
        // Stops the interactor before the base plugin tears down.
        podcastServiceInteractor.onStop()
        super.handleOnDestroy()
    }

    // region Plugin methods

    @PluginMethod
    fun play(call: PluginCall) {
        val url = call.getString(KEY_URL)
        if (url == null) {
            call.reject(ERROR_EMPTY_URL)
            return
        }
        // Missing optional fields become empty strings rather than failing the call.
        val imageUrl = call.getString(KEY_IMAGE_URL) ?: ""
        val title = call.getString(KEY_TITLE) ?: ""
        val subtitle = call.getString(KEY_SUBTITLE) ?: ""
        val podcast = Podcast(
            url = url,
            imageUrl = imageUrl,
            title = title,
            subtitle = subtitle
        )
        viewModel.onEvent(PodcastViewModel.Event.Plugin.SetPodcast(podcast))
        call.resolve()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        viewModel.onEvent(PodcastViewModel.Event.Plugin.Pause)
        call.resolve()
    }

    // endregion

    /**
     * Starts forwarding playback state changes and sets up the player container view.
     */
    private fun onViewModelInitialized(
        viewModel: PodcastViewModel,
        customCoroutineLauncher: CoroutineLauncher? = null
    ) {
        launch(customCoroutineLauncher) {
            launch { // Subscriptions are only active in the Started state and above, and cancelled otherwise.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Starts as null so the first emitted state always produces an event, since
                    // null never equals a Boolean. For isPlaying values false, false, true the
                    // events are paused, nothing, started. The variable is reset each time the
                    // block restarts on reaching STARTED again, so the current state is re-sent
                    // then.
                    var previousValue: PlayerState? = null
                    viewModel.playerState.collect { state ->
                        if (previousValue?.isPlaying != state.isPlaying) {
                            forwardIsPlayingEvent(state.isPlaying)
                        }
                        previousValue = state
                    }
                }
            }
        }

        val webView = bridge.webView
        playerContainerView = PodcastPlayerContainerView(
            viewModel = viewModel,
            webView = webView,
            context = context
        ).also { it.initialize() }
    }

    /**
     * Notifies listeners about current playback state.
     */
    private fun forwardIsPlayingEvent(isPlaying: Boolean) {
        val event = if (isPlaying) EVENT_PLAY else EVENT_PAUSE
        // The source payload is the audio URL of the view model's current state value, not of the
        // collected state.
        notifyListenersWrapper(
            eventName = event,
            data = JSObject().put(PAYLOAD_SOURCE, viewModel.playerState.value.audioUrl)
        )
    }

    /**
     * Public wrapper around the protected [notifyListeners].
     */
    fun notifyListenersWrapper(eventName: String, data: JSObject) {
        notifyListeners(eventName, data)
    }

    private companion object {
        // region Plugin event names

        internal const val EVENT_PLAY = "podcastPlaybackStarted"
        internal const val EVENT_PAUSE = "podcastPlaybackPaused"
        internal const val PAYLOAD_SOURCE = "source"

        // endregion

        // region Plugin TS Interface constants

        internal const val KEY_URL = "url"
        internal const val KEY_TITLE = "title"
        internal const val KEY_SUBTITLE = "subtitle"
        internal const val KEY_IMAGE_URL = "image"

        internal const val ERROR_EMPTY_URL = "podcast url is empty"

        // endregion
    }
}
