/*
 * showPdf first classifies the url and refuses it if it is empty or not secure. Otherwise it
 * either hands the raw url to an ACTION_VIEW intent, or copies the PDF into cache/pdf and opens
 * that copy. The copy comes from an offline file or over HTTP, and opens in PdfViewerActivity or,
 * through the FileProvider, in another app. Every failure is caught and reported as an Error, so
 * the callback is called exactly once. Copies stay on disk until clearTemporaryCaches deletes the
 * folder.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.getcapacitor.Bridge
import com.fendator.capacitor.api.fetchBytes
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.util.capacitor.customHandling.CustomHandlingUrlIdentifier
import com.fendator.capacitor.util.capacitor.customHandling.DefaultCustomHandlingUrlIdentifier
import com.fendator.capacitor.util.capacitor.customHandling.UrlTypeCustomHandling.NotRequired.Invalid
import com.fendator.capacitor.util.crypto.HashUtils
import java.io.File
import okhttp3.OkHttpClient

/**
 * Shows a PDF in [PdfViewerActivity] or another app, fetched into a temporary cache folder, or
 * hands its url straight to a view intent.
 */
class PdfPresenter(
    private val activity: Activity,
    private val urlIdentifier: CustomHandlingUrlIdentifier,
    private val offlineResourceManager: OfflineResourceManager,
    private val okHttpClient: OkHttpClient,
) {
    sealed interface OperationResult {
        data object Success : OperationResult
        data class Error(val message: String) : OperationResult
    }

    companion object {
        fun createWith(bridge: Bridge) = PdfPresenter(
            bridge.activity,
            DefaultCustomHandlingUrlIdentifier.createWith(bridge),
            AndroidOfflineResourceManager.build(bridge = bridge),
            (bridge.activity.application as App).okHttpClient,
        )
    }

    private val temporaryFolder = File(activity.cacheDir, "pdf")

    fun showPdf(
        url: String,
        useInAppViewer: Boolean,
        useDirectUrlViewIntent: Boolean,
        downloadEnabled: Boolean,
        callback: (OperationResult) -> Unit,
    ) = callback(
        try {
            // With no mime type, only the url decides; Required.Pdf and NotRequired.Valid both
            // take the else branch.
            when (urlIdentifier.identify(url, null)) {
                Invalid.Empty -> OperationResult.Error("The url is empty")
                Invalid.Unsecure -> OperationResult.Error("The url is not secure")
                else -> {
                    // The copy or download runs on the calling thread before startActivity, so a
                    // slow fetch holds that thread until it ends.
                    activity.startActivity(
                        if (useDirectUrlViewIntent) Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        else viewIntent(fetch(url), useInAppViewer, downloadEnabled)
                    )
                    OperationResult.Success
                }
            }
        } catch (_: ActivityNotFoundException) {
            // This catch has to come before the general one, because ActivityNotFoundException is
            // also an Exception.
            OperationResult.Error("No app can show the PDF")
        } catch (exception: Exception) {
            OperationResult.Error("Failed to load the PDF: ${exception.message}")
        }
    )

    fun clearTemporaryCaches() {
        temporaryFolder.deleteRecursively()
    }

    /** Copies the PDF from its offline file, or fetches it, into the temporary folder. */
    private fun fetch(url: String): File {
        temporaryFolder.mkdirs()
        // The name depends only on the url, so showing the same url again overwrites the earlier
        // copy instead of adding a file.
        val file = File(temporaryFolder, HashUtils.sha256Hash(url) + ".pdf")
        if (offlineResourceManager.isOfflineUrl(url)) {
            offlineResourceManager.fileOf(url).copyTo(file, overwrite = true)
        } else {
            file.writeBytes(okHttpClient.fetchBytes(url))
        }
        return file
    }

    private fun viewIntent(file: File, useInAppViewer: Boolean, downloadEnabled: Boolean) =
        if (useInAppViewer) {
            // Only a path is passed; the viewer is an activity of this app and can read the cache
            // folder directly.
            Intent(activity, PdfViewerActivity::class.java)
                .putExtra(PdfViewerActivity.EXTRA_FILE, file.path)
                .putExtra(PdfViewerActivity.EXTRA_DOWNLOAD_ENABLED, downloadEnabled)
        } else {
            // The authority must match a FileProvider declared with the name
            // <package>.fileprovider whose paths cover cache/pdf. If it does not, getUriForFile
            // throws and the error is reported as a load failure. The read grant lets the
            // receiving app open the content uri.
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
}
