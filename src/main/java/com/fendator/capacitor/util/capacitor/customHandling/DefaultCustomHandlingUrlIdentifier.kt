/*
 * Decides whether a URL needs custom handling, mainly whether it should be treated as a PDF. The
 * checks run in this order: blank input gives Empty; a URL that is neither https nor an offline
 * resource gives Unsecure; a supplied mime type starting with application/pdf gives Pdf; then
 * patterns in the URL decide. For ambiguous patterns, a blocking HEAD request through the app's
 * OkHttpClient decides, and its content type is cached in a companion map that all instances
 * share.
 */
package com.fendator.capacitor.util.capacitor.customHandling

import com.getcapacitor.Bridge
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import okhttp3.OkHttpClient
import okhttp3.Request

class DefaultCustomHandlingUrlIdentifier(
    private val offlineResourceManager: OfflineResourceManager,
    private val okHttpClient: OkHttpClient,
) : CustomHandlingUrlIdentifier {

    companion object {
        fun createWith(bridge: Bridge): CustomHandlingUrlIdentifier {
            val offlineResourceManager =
                AndroidOfflineResourceManager.build(bridge = bridge)
            // The client is taken from the application, which is cast to App.
            val okHttpClient = (bridge.activity.application as App).okHttpClient

            return DefaultCustomHandlingUrlIdentifier(
                offlineResourceManager = offlineResourceManager,
                okHttpClient = okHttpClient,
            )
        }

        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val MIMETYPE_PDF = "application/pdf"

        /**
         * Only successful, non-empty content types are stored. Failed or header-less lookups are
         * not cached and are retried on the next call.
         */
        private val contentTypeForUrlCache = mutableMapOf<String, String>()
    }

    override fun identify(url: String, mimeType: String?): UrlTypeCustomHandling {
        // A URL made only of whitespace counts as empty.
        if (url.trim().isEmpty()) {
            return UrlTypeCustomHandling.NotRequired.Invalid.Empty
        }

        if (!url.startsWith("https://") && !offlineResourceManager.isOfflineUrl(url)) {
            return UrlTypeCustomHandling.NotRequired.Invalid.Unsecure
        }

        // A prefix match, so "application/pdf; charset=binary" still counts as a PDF.
        if (mimeType?.startsWith(MIMETYPE_PDF) == true) {
            return UrlTypeCustomHandling.Required.Pdf
        }

        val lowerCaseUrl = url.lowercase()
        return when {
            lowerCaseUrl.endsWith(".pdf")
                    || lowerCaseUrl.contains(".pdf?")
                    || lowerCaseUrl.contains(".pdf#") -> {
                UrlTypeCustomHandling.Required.Pdf
            }
            // These patterns are ambiguous, so a HEAD request decides, by the same prefix match.
            lowerCaseUrl.contains(".pdf&") || lowerCaseUrl.contains("/pdf/") -> {
                // execute() is synchronous, so identify blocks the calling thread here. Network
                // exceptions are not caught in this class.
                val contentType = getContentTypeFromHeadRequest(url)
                if (contentType?.startsWith(MIMETYPE_PDF) == true) {
                    UrlTypeCustomHandling.Required.Pdf
                } else {
                    // pdf parameter valid but yet not a pdf (even with 'pdf' inside the path or params)
                    UrlTypeCustomHandling.NotRequired.Valid
                }
            }
            else -> {
                UrlTypeCustomHandling.NotRequired.Valid
            }
        }

    }

    private fun getContentTypeFromHeadRequest(url: String): String? {
        if (contentTypeForUrlCache.containsKey(url)) {
            return contentTypeForUrlCache[url]
        }

        val request: Request = Request.Builder()
            .url(url)
            .head()
            .build()

        return okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-success status yields null and leaves the cache untouched.
                return@use null
            }

            val contentType = response.header(HEADER_CONTENT_TYPE)
                ?.lowercase()

            if (!contentType.isNullOrEmpty()) {
                contentTypeForUrlCache[url] = contentType
                return@use contentType
            }

            return@use null
        }
    }
}
