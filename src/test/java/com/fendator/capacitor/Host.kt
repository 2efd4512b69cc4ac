/*
 * Sets up the Robolectric process in a fixed order and then launches MainActivity. The WebView
 * package and signing info go into the shadowed package manager, the keystore provider is
 * registered, and a created PodcastService has its binder registered, all before onCreate runs.
 * launchMainActivity relaunches later without redoing that setup.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import com.fendator.capacitor.stubs.FakeAndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part that Robolectric lacks, as a device has it: a WebView package, the app's
 * signature, the Android Keystore and binding to PodcastService. Then MainActivity starts.
 */
object Host {
    /**
     * Assigned only by startMainActivity. Because it is lateinit, reading it before that call
     * throws.
     */
    lateinit var podcastService: ServiceController<PodcastService>

    fun startMainActivity(): org.robolectric.android.controller.ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "130.0" })
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102030405"))) }
        // Registered before launch so startup code that asks for the AndroidKeyStore provider
        // finds it. A second install is skipped.
        FakeAndroidKeyStore.install()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PodcastService::class.java)
        podcastService = Robolectric.buildService(PodcastService::class.java).create()
        // Gives a bindService with an equal intent this instance's binder, so binding at startup
        // connects instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, podcastService.get().onBind(bind))
        return launchMainActivity()
    }

    /**
     * setup() runs create, start, resume and visible. Tests call this to relaunch after destroying
     * the old activity.
     */
    fun launchMainActivity() = Robolectric.buildActivity(MainActivity::class.java).apply {
        // A device applies the manifest's screenOrientation before onCreate.
        get().requestedOrientation = get().packageManager.getActivityInfo(intent.component!!, 0).screenOrientation
    }.setup()!!
}
