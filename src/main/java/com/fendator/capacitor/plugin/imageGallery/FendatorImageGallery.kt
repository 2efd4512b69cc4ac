/*
 * Capacitor plugin whose openGallery call reads an image list plus an optional display index and
 * download and share flags, hands them to a presenter built from the bridge, and resolves the call
 * with no return value.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorImageGallery", permissions = [])
class FendatorImageGallery : Plugin() {

    companion object {
        const val KEY_IMAGES = "images"
        const val KEY_DISPLAY_INDEX = "displayIndex"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"
        const val KEY_SHARE_ENABLED = "shareEnabled"
    }

    private val presenter by lazy {
        ImageGalleryPresenter.build(bridge)
    }

    @PluginMethod
    @Suppress("UNUSED")
    fun openGallery(call: PluginCall) {
        // A missing images array becomes an empty list, which resolves at once without opening
        // anything; an absent index or flag reaches the presenter as null.
        val images = call.getArray(KEY_IMAGES)?.toList() ?: listOf<String>()

        if (images.isEmpty()) {
            call.resolve()

            return
        }

        presenter.openGallery(
            images = images,
            displayIndex = call.getInt(KEY_DISPLAY_INDEX),
            downloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED),
            shareEnabled = call.getBoolean(KEY_SHARE_ENABLED)
        )

        call.resolve()
    }
}
