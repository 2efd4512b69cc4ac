/*
 * Drives the gallery plugin: open sends image URLs to openGallery and returns the dialog it shows.
 * The test then checks the start page, loading from the mock server, and the share and download
 * buttons.
 */
package com.fendator.capacitor

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ImageGalleryTest : AppTest() {

    private fun open(images: List<String>, options: JSONObject = JSONObject()) =
        call("FendatorImageGallery", "openGallery", options.put("images", JSONArray(images))).let { ShadowDialog.getLatestDialog() }

    @Test
    fun galleryOpensAtTheIndexWithDownloadAndShare() {
        // This passes only because no dialog has been shown yet in this test. An empty list opens
        // nothing, so the latest dialog is still null.
        assertNull(open(emptyList()))
        // One PNG response per image, handed out in request order.
        repeat(3) { server.enqueue(MockResponse().setBody(Buffer().write(png))) }
        val images = listOf("a.png", "b.png", "c.png").map { server.url("/$it").toString() }
        val gallery = open(images, JSONObject().put("displayIndex", 2).put("downloadEnabled", true).put("shareEnabled", true))

        val pager = gallery.findViewById<ViewPager>(R.id.gallery_pager)
        assertEquals(2, pager.currentItem)
        // Child indices are not page numbers. With ViewPager's default offscreen limit of 1, page
        // 2 and its neighbour 1 are the two children created.
        awaitMain { (0..1).all { (pager.getChildAt(it) as ImageView?)?.drawable?.intrinsicWidth == 3 } }
        gallery.findViewById<View>(R.id.gallery_share).performClick()
        // The share click starts a chooser whose EXTRA_INTENT holds the share intent. Its text is
        // the URL of the page shown, index 2.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals(images[2], share!!.getStringExtra(Intent.EXTRA_TEXT))
        gallery.findViewById<View>(R.id.gallery_download).performClick()
        val resolver = shadowOf(activity.contentResolver)
        awaitMain { resolver.insertStatements.isNotEmpty() }
        // The file is named after the shown image URL's last path segment.
        assertEquals("c.png", resolver.insertStatements.single().contentValues.getAsString("_display_name"))

        val plain = open(images.take(1))
        // Without options, both buttons are hidden.
        assertFalse(plain.findViewById<View>(R.id.gallery_download).isShown || plain.findViewById<View>(R.id.gallery_share).isShown)
    }
}
