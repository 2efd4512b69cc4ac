package com.fendator.capacitor.app

import android.app.Application
import android.webkit.CookieManager
import com.pushNotification.ParseInitializer
import com.fendator.capacitor.api.FendatorCapacitorConfig
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import okhttp3.OkHttpClient

/**
 * Entry point for the FendatorCapacitor module. Initializes core services,
 * shared WebView cookies, and push notifications (via Parse).
 *
 * This class also defines a shared [OkHttpClient] instance that includes
 * custom interceptors.
 *
 * To use this class, make sure to register it in `AndroidManifest.xml`:
 *
 * ```xml
 * <application
 *     android:name=".app.App"
 *     ... >
 * </application>
 * ```
 *
 * Within [onCreate], the following is executed:
 * - WebView CookieManager setup
 * - Parse push notification initialization
 *
 * @see CookieManager
 * @see ParseInitializer
 * @see OkHttpClient
 */
class App : Application() {

    /**
     * Lazily initialized shared [OkHttpClient] instance for all network requests
     * within the app module. Uses [AddCookieRequestInterceptor] to automatically
     * inject session cookies from the WebView's [CookieManager].
     */
    val okHttpClient: OkHttpClient by lazy {
        // Built on first access, from any thread. The default lazy mode builds it only once.
        OkHttpClient.Builder()
            .addInterceptor(AddCookieRequestInterceptor())
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        // Cookies are accepted before Parse starts, so cookies set from then on are kept.
        initializeCookieManager()
        initializeParse()
    }

    /**
     * Ensures cookies from WebViews are shared with native HTTP requests.
     * This is required for authenticated requests after WebView login.
     */
    private fun initializeCookieManager() {
        CookieManager.getInstance().setAcceptCookie(true)
    }

    /**
     * Initializes Parse for background push notifications using the app's
     * capacitor configuration.
     *
     * @see ParseInitializer.initialize
     */
    private fun initializeParse() {
        // The interceptor reads appSlug and backendUrl, so they hold defaults until this runs. A
        // missing asset throws IOException and onCreate fails.
        assets.open(CAPACITOR_CONFIG_FILENAME).use { inputStream ->
            FendatorCapacitorConfig.load(inputStream)

            // The playground slug skips Parse but still keeps the loaded config. Returning inside
            // use still closes the stream.
            if (FendatorCapacitorConfig.appSlug == SLUG_PLAYGROUND) return
            ParseInitializer().initialize(applicationContext)
        }
    }

    companion object {
        private const val CAPACITOR_CONFIG_FILENAME = "capacitor.config.json"
        private const val SLUG_PLAYGROUND = "playground"
    }
}
