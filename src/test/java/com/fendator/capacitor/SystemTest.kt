/*
 * Calls the FendatorSystem plugin and reads its effects on the activity. These are the window's
 * secure flag, status bar inset and layout flags, the signing fingerprint and package name, dial
 * intents, orientation, and two calls checked only for success.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SystemTest : AppTest() {

    /**
     * Shadows AppTest's call so each method goes to FendatorSystem.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = call("FendatorSystem", method, options)

    private fun error(method: String, options: JSONObject = JSONObject()) = call(method, options).getJSONObject("error")["message"]

    private fun MainActivity.isSecure() = window.attributes.flags and FLAG_SECURE != 0

    @Test
    fun screenshotsStatusBarAndWellKnownConfigOptions() {
        call("setScreenshotsEnabled", JSONObject().put("enable", false))
        // The secure flag also applies to a newly launched activity, so the setting outlives the
        // activity.
        assertTrue(activity.isSecure() && Host.launchMainActivity().get().isSecure())
        call("setScreenshotsEnabled", JSONObject().put("enable", true))
        assertFalse(activity.isSecure())

        // Robolectric's window has a status bar inset of 0.
        assertEquals(0, call("getStatusBarInfo").getJSONObject("data")["height"])
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)

        val data = call("getWellKnownConfigOptions").getJSONObject("data")
        val sha256 = "74:F8:1F:E1:67:D9:9B:4C:B4:1D:6D:0C:CD:A8:22:78:CA:EE:9F:3E:2F:25:D5:E5:A3:93:6F:F3:DC:EC:60:D0"
        // The fingerprint comes from the signing info Host installs. Clearing it, below, makes the
        // call fail.
        assertEquals(listOf(sha256, "com.fendator.capacitor"), listOf(data["androidSigningKeySignature"], data["androidPackageName"]))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = null
        assertEquals("Failed to retrieve signature", error("getWellKnownConfigOptions"))
    }

    @Test
    fun telephoneUrlOrientationAndTheRest() {
        assertEquals(true, call("openTelephoneUrl", JSONObject().put("url", "tel:+4930123")).getJSONObject("data")["completed"])
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:+4930123"), listOf(dial.action, dial.dataString))
        // Without a url, and with a non-tel url, the call fails with distinct messages.
        assertEquals("Must provide a url to open", error("openTelephoneUrl"))
        assertEquals("Must provide a telephone url", error("openTelephoneUrl", JSONObject().put("url", "https://e.com")))

        // The initial portrait comes from the manifest, which Host copies before onCreate.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        call("allowAnyOrientation")
        assertEquals(SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        call("forcePortrait")
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // These two calls are checked only for success.
        assertTrue(call("disableScrolling").getBoolean("success") && call("updateStatusBarColor").getBoolean("success"))
    }
}
