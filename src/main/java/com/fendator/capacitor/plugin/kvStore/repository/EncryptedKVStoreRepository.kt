/*
 * Each key maps to one JSON string in SharedPreferences. The string holds the value, an encrypted
 * flag, the created and updated times and an optional expiry, all times in epoch milliseconds. set
 * builds and writes that entry and get reads and, if needed, decrypts it. get does not check
 * expiry, so an expired entry is still returned until removeExpiredEntries sweeps it. The Keystore
 * key is found or generated by the first encrypt or decrypt and reused after that.
 */
package com.fendator.capacitor.plugin.kvStore.repository

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Keeps each entry as JSON in [preferences]. An encrypted value is AES-GCM with a key in the
 * Android Keystore, stored as Base64 of the IV and the cipher text.
 */
class EncryptedKVStoreRepository(private val preferences: SharedPreferences) {

    sealed interface OperationResult {
        data class Success(val value: String? = null, val createdAt: Long? = null, val updatedAt: Long? = null) :
            OperationResult

        data class Error(val message: String) : OperationResult
    }

    fun set(key: String, value: String, encrypt: Boolean, expiresAt: Long?): OperationResult {
        val now = System.currentTimeMillis()
        // An overwritten entry keeps its createdAt.
        val createdAt = entry(key)?.getLong(CREATED_AT) ?: now
        // When expiresAt is null, JSONObject.put removes the name, so the entry has no expiresAt
        // key and the sweep treats it as never expiring.
        val entry = JSONObject().put(VALUE, if (encrypt) encrypt(value) else value).put(ENCRYPTED, encrypt)
            .put(CREATED_AT, createdAt).put(UPDATED_AT, now).put(EXPIRES_AT, expiresAt)
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // entry, so a following get sees it.
        preferences.edit().putString(key, entry.toString()).apply()
        // The result carries the plain value passed in, not the stored cipher text.
        return OperationResult.Success(value, createdAt, now)
    }

    fun get(key: String): OperationResult {
        val entry = entry(key) ?: return OperationResult.Error("Key not found")
        val value = entry.getString(VALUE)
        val plainValue = if (entry.getBoolean(ENCRYPTED)) decrypt(value) else value
        return OperationResult.Success(plainValue, entry.getLong(CREATED_AT), entry.getLong(UPDATED_AT))
    }

    fun remove(key: String): OperationResult {
        preferences.edit().remove(key).apply()
        return OperationResult.Success()
    }

    fun removeExpiredEntries() {
        val now = System.currentTimeMillis()
        val editor = preferences.edit()
        // A missing expiresAt or entry counts as Long.MAX_VALUE. Example: expiresAt 1000 with now
        // 1500 gives 1000 < 1500, so the entry is removed, while an expiresAt equal to now is kept
        // until a later sweep.
        preferences.all.keys.filter { (entry(it)?.optLong(EXPIRES_AT, Long.MAX_VALUE) ?: Long.MAX_VALUE) < now }
            .forEach(editor::remove)
        editor.apply()
    }

    private fun entry(key: String) = preferences.getString(key, null)?.let(::JSONObject)

    /** Looked up, or made, in the Keystore once, on first use. */
    private val secretKey: SecretKey by lazy {
        // load(null) must run before the AndroidKeyStore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        keyStore.getKey(KEY_ALIAS, null) as SecretKey?
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE).run {
                init(
                    KeyGenParameterSpec.Builder(KEY_ALIAS, purposes)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                generateKey()
            }
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, secretKey) }
        // With no IV given, init makes a random 12-byte GCM IV, read back through cipher.iv and
        // stored in front of the cipher text, which ends with the authentication tag.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first IV_SIZE bytes are the IV and 128 is the GCM tag length in bits. A changed or
        // truncated value makes doFinal throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, bytes, 0, IV_SIZE))
        // toByteArray and String() both use UTF-8 here, so text round-trips unchanged.
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "FendatorKVStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12

        const val VALUE = "value"
        const val ENCRYPTED = "encrypted"
        const val CREATED_AT = "createdAt"
        const val UPDATED_AT = "updatedAt"
        const val EXPIRES_AT = "expiresAt"
    }
}
