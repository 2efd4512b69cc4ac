/*
 * Opens the file path given in the intent with PdfRenderer and renders every page once, up front,
 * into a bitmap as wide as the screen. The bitmaps are added in order to a vertical layout. The
 * download button is shown only when the intent asks for it, and copies the file's bytes into
 * Downloads under the file's own name.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.fendator.capacitor.R
import com.fendator.capacitor.util.androidx.saveToDownloads
import java.io.File

/**
 * The in-app viewer: every page of a PDF file, one below the other.
 */
class PdfViewerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FILE = "file"
        const val EXTRA_DOWNLOAD_ENABLED = "downloadEnabled"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        val file = File(intent.getStringExtra(EXTRA_FILE)!!)
        val pages = findViewById<LinearLayout>(R.id.pdf_pages)
        val width = resources.displayMetrics.widthPixels
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            repeat(renderer.pageCount) { index ->
                renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                    // PdfRenderer leaves unpainted areas as they are, so the white fill gives
                    // pages a paper background instead of transparency.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(this).apply { setImageBitmap(bitmap) })
                }
            }
        }

        findViewById<View>(R.id.pdf_download).apply {
            isVisible = intent.getBooleanExtra(EXTRA_DOWNLOAD_ENABLED, false)
            setOnClickListener { saveToDownloads(file.name, file.readBytes()) }
        }
    }
}
