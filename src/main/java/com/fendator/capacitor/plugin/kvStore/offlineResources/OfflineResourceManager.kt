package com.fendator.capacitor.plugin.kvStore.offlineResources

import java.io.File

/**
 * Keeps the assets that stored values link to as offline files, addressed by offline urls.
 */
interface OfflineResourceManager {
    fun isOfflineUrl(url: String): Boolean

    fun fileOf(offlineUrl: String): File

    /** Downloads each https url in [value] and returns [value] with their offline urls instead. */
    fun storeAssets(value: String, overwriteFiles: Boolean): String

    /** Deletes the files of the offline urls in [value]. */
    fun deleteAssets(value: String)
}
