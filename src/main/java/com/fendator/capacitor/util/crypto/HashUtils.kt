/*
 * Hashes bytes or UTF-8 text with SHA-256 and returns the 32-byte digest as lowercase hex, with an
 * optional separator between bytes.
 */
package com.fendator.capacitor.util.crypto

import java.security.MessageDigest

object HashUtils {
    fun sha256Hash(input: ByteArray, separator: String = ""): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input)
        // %02x zero-pads each byte, so 0x0f prints as "0f" and an unseparated result is always 64
        // characters.
        return digest.joinToString(separator) { "%02x".format(it) }
    }

    fun sha256Hash(input: String, separator: String = ""): String {
        val inputBytes = input.toByteArray()
        return sha256Hash(inputBytes, separator)
    }
}
