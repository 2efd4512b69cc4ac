/*
 * Sits between the plugin and the repository. Before storing, a value may have its https assets
 * downloaded. Before removal, the files those assets point to may be deleted. Each call runs
 * synchronously and calls its callback exactly once. Any exception, whether from a fetch, the
 * Keystore or JSON, becomes an Error result instead of escaping.
 */
package com.fendator.capacitor.plugin.kvStore.viewModel

import android.content.Context
import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository.OperationResult

/**
 * Joins the store with the offline files of its values. Runs on the calling plugin thread.
 */
class KVStoreViewModel(
    private val repository: EncryptedKVStoreRepository,
    private val offlineResourceManager: OfflineResourceManager,
) {
    companion object {
        fun build(bridge: Bridge) = KVStoreViewModel(
            EncryptedKVStoreRepository(bridge.context.getSharedPreferences("FendatorKVStore", Context.MODE_PRIVATE)),
            AndroidOfflineResourceManager.build(bridge = bridge),
        )
    }

    fun removeExpiredEntries() = repository.removeExpiredEntries()

    fun setItem(
        key: String,
        value: String,
        encrypt: Boolean,
        handleAssets: Boolean,
        overwriteFiles: Boolean,
        expiresAt: Long?,
        callback: (OperationResult) -> Unit,
    ) = callback(catching {
        // Assets are stored before encryption, so the encrypted text holds the offline urls. If an
        // asset fetch fails, nothing is stored under the key.
        repository.set(key, if (handleAssets) offlineResourceManager.storeAssets(value, overwriteFiles) else value, encrypt, expiresAt)
    })

    fun getItem(key: String, callback: (OperationResult) -> Unit) = callback(catching { repository.get(key) })

    /**
     * A present key gives Success with its value, and a missing one gives the "Key not found"
     * Error, exactly as getItem does.
     */
    fun hasKey(key: String, callback: (OperationResult) -> Unit) = getItem(key, callback)

    fun removeItem(key: String, handleAssets: Boolean, callback: (OperationResult) -> Unit) =
        callback(catching {
            // The value is read first to find its offline urls. For a missing key, get returns an
            // Error, the cast yields null and no files are deleted, but remove still runs.
            if (handleAssets) (repository.get(key) as? OperationResult.Success)?.value?.let(offlineResourceManager::deleteAssets)
            repository.remove(key)
        })

    private fun catching(block: () -> OperationResult) = try {
        block()
    } catch (exception: Exception) {
        OperationResult.Error(exception.message ?: exception.toString())
    }
}
