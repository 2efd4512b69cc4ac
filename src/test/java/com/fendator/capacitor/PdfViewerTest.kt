/*
 * Tests the PDF plugin's launch paths. These are the in-app viewer, view intents for the direct
 * URL, a fetched copy or a KV store offline file, and the error messages. It also tests the URL
 * identifier's cached HEAD probe.
 */
package com.fendator.capacitor

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import com.fendator.capacitor.plugin.pdfViewer.PdfViewerActivity
import com.fendator.capacitor.util.capacitor.customHandling.DefaultCustomHandlingUrlIdentifier
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PdfViewerTest : AppTest() {

    /**
     * Two /Type /Page objects and one /Type /Pages.
     */
    private val pdf = "%PDF-1.4 1 0 obj <</Type /Pages /Count 2>> 2 0 obj <</Type /Page>> 3 0 obj <</Type /Page>>"

    /**
     * Gives the error message, or null when launch succeeds.
     */
    private fun launch(url: String?, options: JSONObject = JSONObject()) =
        call("FendatorPdfViewer", "launch", options.put("url", url)).optJSONObject("error")?.get("message")

    /**
     * Enqueues the body and returns the same /a.pdf URL on every call.
     */
    private fun served(body: String) = server.url("/a.pdf").toString().also { server.enqueue(MockResponse().setBody(body)) }

    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun inAppViewerRendersThePagesAndSavesToDownloads() {
        launch(served(pdf), JSONObject().put("useInAppViewer", true).put("downloadEnabled", true))
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, started()).setup().get()
        // Two page views, one per page object in the data.
        assertEquals(2, viewer.findViewById<LinearLayout>(R.id.pdf_pages).childCount)
        viewer.findViewById<View>(R.id.pdf_download).performClick()
        assertTrue(shadowOf(viewer.contentResolver).insertStatements.single().contentValues.getAsString("_display_name").endsWith(".pdf"))

        controller.destroy()
        // Destroying the main activity removes the cached PDF folder.
        assertFalse(File(activity.cacheDir, "pdf").exists())
    }

    @Test
    fun viewIntentsGetTheUrlOrTheFetchedOrOfflineFile() {
        assertNull(launch("https://e.com/a.pdf", JSONObject().put("useDirectUrlViewIntent", true)))
        // With useDirectUrlViewIntent nothing is fetched. The view intent gets the URL itself.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://e.com/a.pdf"), started().let { listOf(it.action, it.dataString) })

        val item = JSONObject().put("key", "doc").put("value", served("offline")).put("handleAssets", true)
        call("FendatorKVStore", "setItem", item)
        // The stored value is the local file URL of the "offline" body, whose response setItem
        // consumed.
        val offlineUrl = call("FendatorKVStore", "getItem", item).getJSONObject("data").getString("value")
        for ((url, content) in listOf(served(pdf) to pdf, offlineUrl to "offline")) {
            launch(url)
            val intent = started()
            // Both the fetched PDF and the offline file reach the viewer as application/pdf
            // content, readable through the intent's data URI.
            assertEquals(listOf("application/pdf", content), listOf(intent.type, activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText()))
        }
    }

    @Test
    fun rejections() {
        assertEquals("Must provide a url to open", launch(null))
        // A URL of only whitespace counts as empty.
        assertEquals("The url is empty", launch(" "))
        assertEquals("The url is not secure", launch("http://e.com/a.pdf"))
        server.enqueue(MockResponse().setResponseCode(404))
        assertTrue((launch(server.url("/a.pdf").toString()) as String).startsWith("Failed to load the PDF"))
        // Robolectric now throws on starts that no activity resolves. This call comes last because
        // it affects every later start in the test.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("No app can show the PDF", launch("https://e.com/a.pdf", JSONObject().put("useDirectUrlViewIntent", true)))
    }

    @Test
    fun identifierAsksAboutAmbiguousUrlsWithACachedHeadRequest() {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/pdf"))
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html"))
        val identifier = DefaultCustomHandlingUrlIdentifier.createWith(activity.bridge)
        val urls = listOf("/pdf/42", "/pdf/42", "/get?f=a.pdf&id=1").map { server.url(it).toString() }
        // Two /pdf/42 lookups and one query URL give Pdf, Pdf, Valid.
        assertEquals("[Pdf, Pdf, Valid]", urls.map { identifier.identify(it, null) }.toString())
        // Three lookups sent only two requests, the first a HEAD. The repeated /pdf/42 was
        // answered from the cache.
        assertEquals(listOf("HEAD", 2), listOf(server.takeRequest().method, server.requestCount))
    }
}
