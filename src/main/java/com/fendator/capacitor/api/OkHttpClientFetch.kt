package com.fendator.capacitor.api

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches [url] on the calling thread and returns its body. A response other than 2xx throws.
 */
fun OkHttpClient.fetchBytes(url: String): ByteArray =
    newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Failed to fetch $url: HTTP ${response.code}")
        response.body!!.bytes()
    }

/**
 * Fetches and decodes the image at [url] on a background thread into [imageView]; a failure shows nothing.
 */
fun OkHttpClient.loadImage(url: String, imageView: ImageView) {
    thread {
        val bitmap = try {
            fetchBytes(url).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (_: Exception) {
            null
        }
        bitmap?.let { imageView.post { imageView.setImageBitmap(it) } }
    }
}
