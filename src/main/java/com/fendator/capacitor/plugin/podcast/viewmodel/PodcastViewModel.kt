/*
 * Holds the player state as a StateFlow and turns plugin events into interactor commands. On
 * SetPodcast the podcast in the state changes at once. isPlaying changes only when the interactor
 * reports it through the callback set in init. So the state can briefly show a new podcast with
 * the old isPlaying until playback starts.
 */
package com.fendator.capacitor.plugin.podcast.viewmodel

import com.fendator.capacitor.plugin.podcast.Podcast
import com.fendator.capacitor.plugin.podcast.service.PodcastServiceInteractor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PodcastViewModel(private val interactor: PodcastServiceInteractor) {

    data class PlayerState(val podcast: Podcast? = null, val isPlaying: Boolean = false) {
        val audioUrl: String? get() = podcast?.url
    }

    sealed interface Event {
        sealed interface Plugin : Event {
            data class SetPodcast(val podcast: Podcast) : Plugin
            data object TogglePlayPause : Plugin
            data object Pause : Plugin
        }
    }

    private val mutablePlayerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = mutablePlayerState.asStateFlow()

    init {
        // Setting the callback replaces any earlier one on the interactor, so only the latest view
        // model built on it hears isPlaying changes.
        interactor.onIsPlayingChanged = { isPlaying ->
            mutablePlayerState.update { it.copy(isPlaying = isPlaying) }
        }
    }

    fun onEvent(event: Event) {
        when (event) {
            is Event.Plugin.SetPodcast -> {
                mutablePlayerState.update { it.copy(podcast = event.podcast) }
                interactor.play(event.podcast)
            }

            Event.Plugin.TogglePlayPause -> interactor.togglePlayPause()
            Event.Plugin.Pause -> interactor.pause()
        }
    }
}
