package com.fendator.capacitor.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for PdfRenderer's native renderer, which Robolectric lacks: it counts the file's page
 * objects and renders each page blank, at letter size.
 */
@Implements(PdfProcessor::class, isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var pageCount = 0

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        pageCount = Regex("""/Type\s*/Page\b(?!s)""").findAll(text).count()
    }

    @Implementation
    fun getNumPages() = pageCount

    /**
     * Every page is 612 by 792 and renderPage leaves the bitmap untouched. The platform renderer
     * takes sizes from the document and draws its content.
     */
    @Implementation
    fun getPageWidth(index: Int) = 612

    @Implementation
    fun getPageHeight(index: Int) = 792

    @Implementation
    fun retainPage(index: Int) = Unit

    @Implementation
    fun releasePage(index: Int) = Unit

    @Implementation
    fun renderPage(
        index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean
    ) = Unit

    @Implementation
    fun ensurePdfDestroyed() = Unit
}
