/*
 * Checks startup: the bundled config's slug and the five registered plugins. It also checks that
 * the app's OkHttpClient adds the WebView cookie to every request, but the app header only to URLs
 * under backendUrl.
 */
package com.fendator.capacitor

import android.webkit.CookieManager
import com.fendator.capacitor.api.FendatorCapacitorConfig
import com.fendator.capacitor.app.App
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.*
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun startsWithTheConfigAndThePlugins() {
        assertEquals("example", FendatorCapacitorConfig.appSlug)
        listOf("FendatorSystem", "FendatorKVStore", "FendatorPdfViewer", "FendatorImageGallery", "FendatorPodcast")
            .forEach { assertNotNull(it, activity.bridge.getPlugin(it)) }
    }

    @Test
    fun okHttpClientSendsWebViewCookiesAndTheAppHeaderToTheBackendOnly() {
        val backendUrl = server.url("/api").toString()
        // Points backendUrl at the mock server with slug "s".
        FendatorCapacitorConfig.load("""{"plugins":{"extra":{"slug":"s","backendUrl":"$backendUrl"},"FendatorParse":{}}}""".byteInputStream())
        CookieManager.getInstance().setCookie(backendUrl, "session=abc")
        // Both URLs share host and port, so the header choice rests on the path under backendUrl.
        for (url in listOf("$backendUrl/user", server.url("/cdn/a.png").toString())) {
            server.enqueue(MockResponse())
            (activity.application as App).okHttpClient.newCall(Request.Builder().url(url).build()).execute().close()
        }

        val backend = server.takeRequest()
        val other = server.takeRequest()
        // The backend request gets the cookie and the slug as Fendator-App.
        assertEquals(listOf("session=abc", "s"), listOf(backend.getHeader("Cookie"), backend.getHeader("Fendator-App")))
        // Other URLs get only the cookie.
        assertEquals(listOf("session=abc", null), listOf(other.getHeader("Cookie"), other.getHeader("Fendator-App")))
    }
}
