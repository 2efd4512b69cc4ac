/*
 * Looks up this app's own package through the package manager, asking for signing certificates,
 * and returns the first signer of the APK contents.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature

class ApkContent(context: Context) {
    companion object {
        fun createFrom(context: Context): ApkContent {
            return ApkContent(context)
        }
    }

    private val packageManager: PackageManager = context.packageManager
    private val packageName: String = context.packageName

    fun getApkContentsSigner(): Signature {
        val packageInfo = getPackageInfo()
        // Only index 0 is returned. An empty signer array throws here, and
        // getWellKnownConfigOptions catches that and rejects its call.
        return packageInfo.signingInfo.apkContentsSigners[0]
    }

    private fun getPackageInfo(): PackageInfo {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    }
}
