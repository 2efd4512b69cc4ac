package com.fendator.capacitor.plugin.kvStore.offlineResources

import com.getcapacitor.Bridge
import com.fendator.capacitor.api.fetchBytes
import com.fendator.capacitor.app.App
import com.fendator.capacitor.util.crypto.HashUtils
import java.io.File
import okhttp3.OkHttpClient

/**
 * Stores offline files in an app-private folder, each named by the SHA-256 hash of its url.
 */
class AndroidOfflineResourceManager(
    private val folder: File,
    private val okHttpClient: OkHttpClient,
) : OfflineResourceManager {

    companion object {
        fun build(bridge: Bridge): OfflineResourceManager = AndroidOfflineResourceManager(
            folder = File(bridge.context.filesDir, OFFLINE_FOLDER),
            okHttpClient = (bridge.activity.application as App).okHttpClient,
        )

        private const val OFFLINE_FOLDER = "offline"
        /**
         * A match stops at whitespace, quotes, angle brackets, parentheses or a backslash, so urls
         * inside HTML, JSON or CSS url(...) end cleanly.
         */
        private val HTTPS_URL = Regex("""https://[^\s"'<>()\\]+""")
    }

    private val offlineUrlPrefix = "file://${folder.absolutePath}/"

    override fun isOfflineUrl(url: String) = url.startsWith(offlineUrlPrefix)

    override fun fileOf(offlineUrl: String) = File(folder, offlineUrl.removePrefix(offlineUrlPrefix))

    override fun storeAssets(value: String, overwriteFiles: Boolean) =
        HTTPS_URL.replace(value) { match ->
            val file = File(folder, HashUtils.sha256Hash(match.value))
            if (overwriteFiles || !file.exists()) {
                folder.mkdirs()
                // A failed fetch throws out of replace, so no rewritten value is returned and
                // later urls are not fetched; files already written stay.
                file.writeBytes(okHttpClient.fetchBytes(match.value))
            }
            offlineUrlPrefix + file.name
        }

    override fun deleteAssets(value: String) {
        // Only names of exactly 64 lowercase hex characters after the prefix match; any other file
        // url is left alone.
        Regex(Regex.escape(offlineUrlPrefix) + "[0-9a-f]{64}").findAll(value)
            .forEach { fileOf(it.value).delete() }
    }
}
