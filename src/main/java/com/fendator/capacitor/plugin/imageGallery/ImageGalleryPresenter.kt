/*
 * Opens a full-screen dialog with a ViewPager of image urls, starting at the given index. Optional
 * download and share buttons act on whichever page is in view. The pager creates each page's
 * ImageView on demand and fills it with a background fetch through the app's shared OkHttp client,
 * so images load only as the pager asks for pages. All view work runs inside runOnUiThread, so
 * openGallery may be called from the plugin thread.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.getcapacitor.Bridge
import com.fendator.capacitor.R
import com.fendator.capacitor.api.fetchBytes
import com.fendator.capacitor.api.loadImage
import com.fendator.capacitor.app.App
import com.fendator.capacitor.util.androidx.saveToDownloads
import kotlin.concurrent.thread

/**
 * Shows images full screen over the app, a page each, loaded through the app's OkHttp client.
 */
class ImageGalleryPresenter(private val activity: Activity) {

    companion object {
        fun build(bridge: Bridge) = ImageGalleryPresenter(bridge.activity)
    }

    /** Absent options count as the first image and false. */
    fun openGallery(images: List<String>, displayIndex: Int?, downloadEnabled: Boolean?, shareEnabled: Boolean?) =
        activity.runOnUiThread {
            val okHttpClient = (activity.application as App).okHttpClient
            val gallery = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            gallery.setContentView(R.layout.image_gallery)
            val pager = gallery.findViewById<ViewPager>(R.id.gallery_pager)
            pager.adapter = object : PagerAdapter() {
                override fun getCount() = images.size

                // Each page's key object is its ImageView, so an identity comparison is enough to
                // match a view to its page.
                override fun isViewFromObject(view: View, item: Any) = view === item

                // Each time the pager brings a page back, for example after it moved past the
                // offscreen limit, a new view is made and the image is fetched again, with nothing
                // cached.
                override fun instantiateItem(container: ViewGroup, position: Int) = ImageView(activity)
                    .also { container.addView(it); okHttpClient.loadImage(images[position], it) }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
                    container.removeView(item as View)
            }
            pager.currentItem = displayIndex ?: 0

            gallery.findViewById<View>(R.id.gallery_download).apply {
                isVisible = downloadEnabled == true
                setOnClickListener {
                    val url = images[pager.currentItem]
                    // A failed download saves nothing.
                    thread { runCatching { activity.saveToDownloads(Uri.parse(url).lastPathSegment!!, okHttpClient.fetchBytes(url)) } }
                }
            }
            gallery.findViewById<View>(R.id.gallery_share).apply {
                isVisible = shareEnabled == true
                setOnClickListener {
                    // Shares the url as plain text, not the image bytes.
                    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, images[pager.currentItem])
                    activity.startActivity(Intent.createChooser(share, null))
                }
            }
            gallery.show()
        }
}
