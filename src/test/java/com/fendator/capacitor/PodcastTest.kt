/*
 * Plays a WAV from a throttled mock server through the podcast plugin. The test checks the started
 * and paused events, the player's metadata, the player bar added beside the WebView, and the
 * cookies and range request the player sent.
 */
package com.fendator.capacitor

import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/**
 * The header follows standard WAV: 44 header bytes plus 128000 data bytes. That data is 8000
 * samples per second times 2 bytes times 8 seconds, at a byte rate of 16000.
 */
class PodcastTest : AppTest() {

    /** Eight seconds of silence, 8 kHz mono 16-bit PCM WAV. */
    private val wav = ByteBuffer.allocate(128_044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
        .putInt(128_036).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000)
        .putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(128_000).array()

    /**
     * Its result is the callback id that source waits on.
     */
    private fun listen(event: String) = post("FendatorPodcast", "addListener", JSONObject().put("eventName", event))

    private fun source(callbackId: String) = awaitAnswer(callbackId).getJSONObject("data")["source"]

    @Test
    fun playPauseEventsAndPlayerBar() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(Buffer().write(if (request.path == "/art.png") png else wav)).throttleBody(48_000, 1, SECONDS)
        }
        val url = server.url("/episode.wav").toString()
        CookieManager.getInstance().setCookie(url, "session=abc")
        val started = listen("podcastPlaybackStarted")
        val podcast = JSONObject().put("url", url).put("title", "Episode").put("subtitle", "Show")
        call("FendatorPodcast", "play", podcast.put("image", server.url("/art.png")))
        // The player is reached through the service that Host created and bound.
        val player = Host.podcastService.get().sessions.single().player
        awaitMain { player.duration > 0 }
        player.seekTo(3_500) // past what has loaded: asks for the rest
        awaitMain { player.isPlaying }
        assertEquals(url, source(started))
        val metadata = player.mediaMetadata
        assertEquals("Episode Show ${podcast["image"]}", "${metadata.title} ${metadata.subtitle} ${metadata.artworkUri}")

        val paused = listen("podcastPlaybackPaused")
        call("FendatorPodcast", "pause")
        assertEquals(url, source(paused))

        // The player bar is the second child of the WebView's parent.
        val bar = (activity.bridge.webView.parent as ViewGroup).getChildAt(1)
        val texts = listOf(R.id.podcast_title, R.id.podcast_subtitle, R.id.podcast_play_pause)
        // After the pause the button offers "Play".
        assertEquals(listOf("Episode", "Show", "Play"), texts.map { bar.findViewById<TextView>(it).text.toString() })
        awaitMain { bar.findViewById<ImageView>(R.id.podcast_artwork).drawable != null }
        val requests = List(server.requestCount) { server.takeRequest() }
        // Every request, including the artwork, carries the cookie set in CookieManager.
        assertTrue(requests.all { it.getHeader("Cookie") == "session=abc" })
        // The seek to 3500 ms maps to 44 header bytes plus 3.5 seconds times 16000 bytes, which is
        // byte 56044.
        assertTrue(listOf("bytes=56044-") in requests.map { it.headers.values("Range") })
        bar.findViewById<TextView>(R.id.podcast_play_pause).performClick()
        // A click on the bar resumes playback and fires the started event again.
        assertEquals(url, source(started))
        assertEquals("podcast url is empty", call("FendatorPodcast", "play").getJSONObject("error")["message"])
    }
}
