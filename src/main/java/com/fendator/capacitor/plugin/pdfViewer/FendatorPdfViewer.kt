/*
 * Capacitor plugin whose launch method reads a required url and three optional flags from the
 * JavaScript call and passes them to a lazily built presenter. The presenter's callback resolves
 * the call on success or rejects it with the error message. When the plugin is destroyed, the
 * presenter's temporary caches are cleared.
 */
package com.fendator.capacitor.plugin.pdfViewer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin() {

    private val presenter by lazy {
        PdfPresenter.createWith(bridge)
    }

    override fun handleOnDestroy() {
        // Because presenter is lazy, this line creates it even if launch never ran.
        presenter.clearTemporaryCaches()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun launch(call: PluginCall) {
        val url = call.getString(KEY_URL)
        // Only url is required; without it the call is rejected and the presenter is never
        // touched.
        if (url == null) {
            call.reject(ERROR_MISSING_KEY_URL)
            return
        }

        // A missing flag defaults to false, so JavaScript callers only send the options they
        // enable.
        val useInAppViewer = call.getBoolean(KEY_USE_IN_APP_VIEWER) ?: false
        val useDirectUrlViewIntent = call.getBoolean(KEY_USE_DIRECT_URL_VIEW_INTENT) ?: false
        val downloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED) ?: false

        // @formatter:off
        presenter.showPdf(
            url = url,
            useInAppViewer = useInAppViewer,
            useDirectUrlViewIntent = useDirectUrlViewIntent,
            downloadEnabled = downloadEnabled
        ) { result ->
            when (result) {
                is PdfPresenter.OperationResult.Success -> call.resolve()
                is PdfPresenter.OperationResult.Error -> call.reject(result.message)
            }
        }
        // @formatter:on
    }

    companion object {
        const val KEY_URL = "url"
        const val KEY_USE_IN_APP_VIEWER = "useInAppViewer"
        const val KEY_USE_DIRECT_URL_VIEW_INTENT = "useDirectUrlViewIntent"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"

        const val ERROR_MISSING_KEY_URL = "Must provide a url to open"
    }
}
