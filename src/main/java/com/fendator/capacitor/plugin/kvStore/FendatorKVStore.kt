/*
 * Capacitor plugin that gives web code a key-value store through setItem, getItem, removeItem and
 * hasKey. Each method reads its arguments from the call and rejects at once when the key, or for
 * setItem the value, is missing. It then passes the rest to a view model built from the bridge.
 * The view model answers through a callback with a repository OperationResult: Success resolves
 * the call, carrying the value or timestamps where the method reports them, and Error rejects with
 * its message. Loading the plugin first removes expired entries.
 */
package com.fendator.capacitor.plugin.kvStore

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import com.fendator.capacitor.plugin.kvStore.viewModel.KVStoreViewModel

@CapacitorPlugin(name = "FendatorKVStore", permissions = [])
class FendatorKVStore : Plugin() {

    /**
     * First touched in load(), so the view model is built there from the bridge attached to this
     * plugin.
     */
    private val storeViewModel by lazy { KVStoreViewModel.build(bridge) }

    override fun load() {
        super.load()

        storeViewModel.removeExpiredEntries()
    }

    @PluginMethod
    fun setItem(call: PluginCall) {
        // The run block rejects and returns from setItem, so a call without a key never reaches
        // the view model.
        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }

        val value = call.getString(KEY_VALUE) ?: run {
            call.reject(ERROR_MISSING_VALUE)
            return
        }
        // Optional flags default to false; expiresAt stays null when absent and is passed on as
        // null.
        val encrypt = call.getBoolean(KEY_ENCRYPT) ?: false
        val handleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false
        val overwriteFiles = call.getBoolean(KEY_OVERWRITE_FILES) ?: false
        val expiresAt = call.getLong(KEY_EXPIRES_AT)

        // The plugin call is settled only inside this callback, by either Success or Error.
        storeViewModel.setItem(
            key = key,
            value = value,
            encrypt = encrypt,
            handleAssets = handleAssets,
            overwriteFiles = overwriteFiles,
            expiresAt = expiresAt
        ) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    call.resolve()
                }

                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    call.reject(result.message)
                }
            }
        }
    }

    @PluginMethod
    fun getItem(call: PluginCall) {
        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }

        storeViewModel.getItem(key) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    // Resolves with the stored value and its createdAt and updatedAt times, taken
                    // from the Success result.
                    call.resolve(
                        JSObject()
                            .put(KEY_VALUE, result.value)
                            .put(CREATED_AT, result.createdAt)
                            .put(UPDATED_AT, result.updatedAt)
                    )
                }

                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    call.reject(result.message)
                }
            }
        }
    }

    @PluginMethod
    fun removeItem(call: PluginCall) {
        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }
        // Without handleAssets the removal is requested with false.
        val handleAssets = call.getBoolean(KEY_HANDLE_ASSETS) ?: false

        storeViewModel.removeItem(key, handleAssets) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    call.resolve()
                }

                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    call.reject(result.message)
                }
            }
        }
    }

    @PluginMethod
    fun hasKey(call: PluginCall) {
        val key = call.getString(KEY_KEY) ?: run {
            call.reject(ERROR_MISSING_KEY)
            return
        }

        storeViewModel.hasKey(key) { result ->
            when (result) {
                is EncryptedKVStoreRepository.OperationResult.Success -> {
                    // Only Success resolves, and it always reports hasKey as true; every Error,
                    // whatever its cause, rejects the call instead.
                    call.resolve(
                        JSObject()
                            .put(HAS_KEY_VALUE, true)
                            .put(UPDATED_AT, result.updatedAt)
                            .put(CREATED_AT, result.createdAt)
                    )
                }

                is EncryptedKVStoreRepository.OperationResult.Error -> {
                    call.reject(result.message)
                }
            }
        }
    }

    /**
     * Names shared with the web side's call options and result objects, plus the rejection
     * messages.
     */
    companion object {
        // Keys
        private const val CREATED_AT = "createdAt"
        private const val UPDATED_AT = "updatedAt"
        private const val KEY_KEY = "key"
        private const val KEY_VALUE = "value"
        private const val KEY_ENCRYPT = "encrypt"
        private const val KEY_EXPIRES_AT = "expiresAt"
        private const val KEY_HANDLE_ASSETS = "handleAssets"
        private const val KEY_OVERWRITE_FILES = "overwriteFiles"

        // Values
        private const val HAS_KEY_VALUE = "hasKey"

        // Errors
        private const val ERROR_MISSING_KEY = "Key not provided"
        private const val ERROR_MISSING_VALUE = "Value not provided"
    }
}
