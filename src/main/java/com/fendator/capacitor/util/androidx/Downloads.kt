package com.fendator.capacitor.util.androidx

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore

/**
 * Saves [bytes] as [fileName] in the shared Downloads collection; the type follows the name.
 */
fun Context.saveToDownloads(fileName: String, bytes: ByteArray) {
    val values = ContentValues().apply { put(MediaStore.Downloads.DISPLAY_NAME, fileName) }
    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
    contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
}
