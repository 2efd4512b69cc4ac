package com.fendator.capacitor.api.interceptor

import android.webkit.CookieManager
import com.fendator.capacitor.api.FendatorCapacitorConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * An OkHttp request interceptor that injects a Cookie header into outgoing
 * HTTP requests. The cookie is read from Android's default WebView CookieManager
 * based on the target URL.
 *
 * This enables shared session cookies between a Capacitor WebView (e.g., after
 * login) and OkHttp network requests, allowing native code to authenticate with
 * the same backend session, i.e., native OkHttp access for the client.
 *
 * @see CookieManager
 */
class AddCookieRequestInterceptor : Interceptor {

    companion object {
        private const val HEADER_COOKIE = "Cookie"
        private const val HEADER_FENDATOR_APP = "Fendator-App"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()

        val url = original.url.toString()

        try {
            // getCookie returns null when the URL has no cookies. Any exception while reading
            // sends the request on without a Cookie header rather than failing it.
            CookieManager.getInstance().getCookie(url)?.let { cookie ->
                if (cookie.isNotEmpty()) {
                    // addHeader appends, so a Cookie header already on the request stays next to
                    // this one.
                    requestBuilder.addHeader(HEADER_COOKIE, cookie)
                }
            }
        } catch (_: Exception) {
            // Requests proceed without cookies if they cannot be read.
        }

        // An empty backendUrl, the default before config load, matches every URL, so then every
        // request gets the Fendator-App header.
        if (isFendatorRequest(url)) {
            requestBuilder.addHeader(HEADER_FENDATOR_APP, FendatorCapacitorConfig.appSlug)
        }

        return chain.proceed(requestBuilder.build())
    }

    private fun isFendatorRequest(requestUrl: String): Boolean {
        return requestUrl.startsWith(FendatorCapacitorConfig.backendUrl)
    }
}
