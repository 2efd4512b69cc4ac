/*
 * Media3 session service that owns an ExoPlayer and hands it to media controllers through a
 * MediaSession. onCreate sets the default notification provider and builds a media source factory
 * that loads over the app's shared OkHttp client. That factory only uses the listed MP3, MP4,
 * FLAC, Ogg and WAV extractors. onCreate then creates the player and a session whose activity
 * opens the app. The player and session are released together when the task is removed or the
 * service is destroyed. Because stopSession clears the field, a second call does nothing.
 */
package com.fendator.capacitor.plugin.podcast.service

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.flac.FlacExtractor
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ogg.OggExtractor
import androidx.media3.extractor.wav.WavExtractor
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.app.App

@OptIn(UnstableApi::class)
class PodcastService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    /**
     * Built on first use; falls back to MainActivity if the package has no launch intent. It is
     * immutable, and with request code 0 FLAG_UPDATE_CURRENT reuses and updates any matching
     * pending intent.
     */
    private val launchActivityPendingIntent by lazy {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Called by system or related service to get a reference to the MediaSession
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Null before onCreate or after stopSession, which leaves connecting controllers without a
        // session.
        return mediaSession
    }

    override fun onCreate() {
        super.onCreate()

        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build()
        )

        // region Create MediaSource instance with OkHttpDataSource for HTTP requests

        class CustomDataSourceFactory : DataSource.Factory {
            override fun createDataSource(): DataSource {
                // Each new data source reuses the application's single OkHttp client, so the cast
                // assumes the application class is App.
                val okHttpClient = (application as App).okHttpClient
                // The data source sends its own Range header when it reads from a non-zero position.
                return OkHttpDataSource.Factory(okHttpClient).createDataSource()
            }
        }

        val mediaSourceFactory: MediaSource.Factory =
            DefaultMediaSourceFactory(
                CustomDataSourceFactory(),
                ExtractorsFactory {
                    // Only these extractors are offered when reading a progressive stream, so
                    // other container formats are not recognized.
                    arrayOf(
                        Mp3Extractor(),
                        Mp4Extractor(),
                        FlacExtractor(),
                        OggExtractor(),
                        WavExtractor(),
                    )
                }
            )

        // endregion

        val player = ExoPlayer.Builder(this, mediaSourceFactory)
            .build()

        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(launchActivityPendingIntent)
            .build()
    }

    // This is called when the user completely clears an activity from the Multitasking interface
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Releases the player before stopping the service; the later onDestroy call finds the
        // field null and skips it.
        stopSession()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        stopSession()
        super.onDestroy()
    }

    private fun stopSession() {
        mediaSession?.let { session ->
            session.player.release()
            session.release()
            mediaSession = null
        }
    }
}
