/*
 * Reads and writes boolean flags through an interface backed by SharedPreferences.
 */
package com.fendator.capacitor.util.androidx

import android.content.Context

interface PreferenceWrapper {
    fun getBool(key: String, default: Boolean): Boolean
    fun putBool(key: String, value: Boolean)
}

/**
 * [PreferenceWrapper] over the app's default SharedPreferences.
 */
class DefaultSharedPreferenceWrapper(context: Context) : PreferenceWrapper {
    private val preferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    override fun getBool(key: String, default: Boolean) = preferences.getBoolean(key, default)

    override fun putBool(key: String, value: Boolean) {
        // apply saves in the background, but a getBool right after already returns the new value.
        preferences.edit().putBoolean(key, value).apply()
    }
}
