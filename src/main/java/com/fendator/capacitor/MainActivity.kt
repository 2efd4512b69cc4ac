/*
 * Registers five plugins, starts the Capacitor bridge, then passes the system plugin values that
 * only the activity has. Those values are the secure-window flag, the screen density and the
 * status bar height. They are set on the plugin class rather than on an instance. The height stays
 * current because the insets listener on the decor view rewrites it on every insets pass.
 * setLayoutFullscreen is a separate call that lets the content draw under the status bar.
 */
package com.fendator.capacitor

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.kvStore.FendatorKVStore
import com.fendator.capacitor.plugin.pdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem

/**
 * The launcher activity: a Capacitor [BridgeActivity] with the app's plugins.
 */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before the bridge is created in super.onCreate.
        registerPlugins(
            listOf(
                FendatorSystem::class.java,
                FendatorKVStore::class.java,
                FendatorPdfViewer::class.java,
                FendatorImageGallery::class.java,
                FendatorPodcast::class.java,
            )
        )
        super.onCreate(savedInstanceState)

        FendatorSystem.updateSecureFlag(this)
        FendatorSystem.screenDensity = resources.displayMetrics.density
        // The listener runs on every insets dispatch, such as after rotation. Passing the insets
        // on to onApplyWindowInsets keeps the default insets handling for the decor view.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            FendatorSystem.statusBarHeight =
                insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }

    /**
     * Lays the web view out behind a transparent status bar.
     */
    @Suppress("DEPRECATION")
    fun setLayoutFullscreen() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }
}
