/*
 * Capacitor plugin that gives the web layer device-level actions. It turns FLAG_SECURE on or off
 * from a stored preference, changes orientation only when the activity started in portrait,
 * reports the status bar height, opens tel: URLs in the dialer, and returns a SHA-256 hash of the
 * signing certificate together with the package name. statusBarHeight and screenDensity sit in the
 * companion, so every instance shares them. load() must run before the orientation methods,
 * because isPortraitDevice is captured there.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.fendator.capacitor.util.androidx.PreferenceWrapper
import com.fendator.capacitor.util.crypto.HashUtils

@CapacitorPlugin(name = "FendatorSystem",
        permissions = []
)
class FendatorSystem : Plugin() {
    companion object {
        /**
         * The stored value is the inverse of what the JS call sends: true means screenshots are
         * blocked.
         */
        const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"
        const val KEY_SCREENSHOT_ENABLED = "enable"

        var statusBarHeight: Int? = null
        var screenDensity: Float? = null

        /**
         * The preference is read on the calling thread, and the window flag is changed on the UI
         * thread. An unset preference defaults to false, which clears FLAG_SECURE and so allows
         * screenshots.
         */
        fun updateSecureFlag(activity: AppCompatActivity) {
            val preferenceWrapper = getPreferenceWrapper(activity)
            val screenshotsDisabled = preferenceWrapper.getBool(PREF_DISABLE_SCREENSHOTS, false)

            activity.runOnUiThread {
                if (screenshotsDisabled) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }

        fun getPreferenceWrapper(context: Context): PreferenceWrapper {
            return DefaultSharedPreferenceWrapper(context)
        }
    }

    /**
     * Both orientation methods do nothing unless this is true, so an activity that did not start
     * in portrait is never reoriented.
     */
    var isPortraitDevice = false

    /**
     * Lazy, so the ApkContent is built from the activity only on the first
     * getWellKnownConfigOptions call.
     */
    private val apkContent by lazy {
        ApkContent.createFrom(activity)
    }

    override fun load() {
        super.load()
        isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @PluginMethod
    fun disableScrolling(call: PluginCall) {
        // Resolves at once without changing anything.
        call.resolve()
    }

    @PluginMethod
    fun openTelephoneUrl(call: PluginCall) {
        // Get url
        val url = call.getString("url")
        if (url == null) {
            call.reject("Must provide a url to open")
            return
        }

        // Validate url
        if (!url.startsWith("tel:")) {
            call.reject("Must provide a telephone url")
            return
        }

        // This is false only when both the dialer launch and the fallback launch throw.
        val completed = fireDialerIntent(url)

        // Return
        val ret = JSObject().put("completed", completed)
        call.resolve(ret)
    }

    @PluginMethod
    fun allowAnyOrientation(call: PluginCall) {
        if (isPortraitDevice) {
            // SENSOR hands the choice of orientation to the device sensor. forcePortrait later
            // restores the original lock.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        call.resolve()
    }

    @PluginMethod
    fun forcePortrait(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        call.resolve()
    }

    @PluginMethod
    fun getStatusBarInfo(call: PluginCall) {
        // The call resolves first, with a height that is null when unset. The switch to a
        // fullscreen layout runs on the UI thread and only when a height is known. The cast throws
        // if the bridge activity is not a MainActivity.
        val ret = JSObject().put("height", statusBarHeight)
        call.resolve(ret)

        statusBarHeight?.apply {
            val mainActivity: MainActivity = bridge.activity as MainActivity
            mainActivity.runOnUiThread {
                mainActivity.setLayoutFullscreen()
            }
        }
    }

    @PluginMethod
    fun updateStatusBarColor(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun setScreenshotsEnabled(call: PluginCall) {
        // A missing "enable" counts as false, so a call without it disables screenshots.
        val enable = call.getBoolean(KEY_SCREENSHOT_ENABLED) ?: false

        getPreferenceWrapper(activity).putBool(PREF_DISABLE_SCREENSHOTS, !enable)

        // Applied right after the write, so the window flag matches the stored preference.
        updateSecureFlag(activity)

        call.resolve()
    }

    @PluginMethod
    fun getWellKnownConfigOptions(call: PluginCall) {
        // Any failure, such as no signers, rejects the call, and the return stops the method
        // before it can resolve.
        val clientAndroidSigningKeyHash = try {
            val signature = apkContent.getApkContentsSigner()
            val signatureBytes = signature.toByteArray()
            HashUtils.sha256Hash(signatureBytes, ":")
        } catch (exception: Exception) {
            exception.printStackTrace()
            call.reject("Failed to retrieve signature")
            return
        }

        val result = JSObject().apply {
            // The hash is upper-cased before it is returned.
            put("androidSigningKeySignature", clientAndroidSigningKeyHash.uppercase())
            put("androidPackageName", activity.packageName)
        }

        call.resolve(result)
    }


    /**
     * Tries ACTION_DIAL first. Any exception from starting it falls through to fireFallbackIntent.
     */
    fun fireDialerIntent(url: String): Boolean {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        return try {
            fireIntentFromActivity(intent)
            true
        } catch (_: Exception) {
            fireFallbackIntent(url)
        }
    }

    /**
     * Treats the URL as a package name when looking up a launch intent. It returns true only if
     * starting that intent does not throw.
     */
    fun fireFallbackIntent(url: String): Boolean {
        val intent = getLaunchIntentForPackage(url)
        return try {
            fireIntentFromActivity(intent)
            true
        } catch(_: Exception) {
            false
        }
    }

    fun fireIntentFromActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    fun getLaunchIntentForPackage(url: String): Intent? {
        // When the package manager finds a launch intent, its data is set to the URL. Otherwise
        // the result is null.
        return activity.packageManager.getLaunchIntentForPackage(url)?.apply {
            data = Uri.parse(url)
        }
    }
}
