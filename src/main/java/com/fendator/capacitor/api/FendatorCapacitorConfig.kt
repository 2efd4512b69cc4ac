package com.fendator.capacitor.api

import com.getcapacitor.util.JSONUtils
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * Internal object managing and providing the capacitor configuration.
 */
object FendatorCapacitorConfig {

    /**
     * Every field keeps its default until load runs; readers such as the cookie interceptor see
     * these values before then.
     */
    var isUpdateNotificationsEnabled: Boolean = false
        private set

    var showNotificationsWhileVisible: Boolean = false
        private set

    var notificationBackgroundColor: String = "#ffffff"
        private set

    var appSlug: String = ""
        private set

    var backendUrl: String = ""
        private set

    var serverUrl: String = ""
        private set

    var applicationId: String = ""
        private set

    var clientKey: String = ""
        private set

    var firebaseApiKey: String = ""
        private set

    var firebaseAppId: String = ""
        private set

    var firebaseProjectId: String = ""
        private set

    /**
     * Loads properties from the given input stream and assigns them to the corresponding fields.
     *
     * This method reads the input stream and parses it as a JSON object. It then retrieves the "plugins" object
     * from the JSON and checks that it contains the "extra" object. The "extra" object is used to populate the
     * [appSlug] and [backendUrl] properties.
     *
     * Finally, [isUpdateNotificationsEnabled], [showNotificationsWhileVisible], [notificationBackgroundColor],
     * [serverUrl], [applicationId], [clientKey] and the Firebase properties are read from the "FendatorParse"
     * plugin object.
     */
    fun load(inputStream: InputStream) {
        // Closing the reader also closes the stream, and the caller's own use block on the same
        // stream still works.
        BufferedReader(InputStreamReader(inputStream)).use { reader ->
            val json = JSONObject(reader.readText())

            // getJSONObject throws JSONException when "plugins" or "extra" is missing, so load
            // fails before any field changes.
            val plugins = json.getJSONObject("plugins")

            val extra = plugins.getJSONObject("extra")
            appSlug = JSONUtils.getString(extra, "slug", "")
            backendUrl = JSONUtils.getString(extra, "backendUrl", "")

            // If only "FendatorParse" is missing, appSlug and backendUrl are already updated when
            // the exception is thrown.
            val parse = plugins.getJSONObject("FendatorParse")
            // Capacitor's JSONUtils reads a dotted key as a path through nested objects, e.g.
            // android → updateNotifications.
            isUpdateNotificationsEnabled =
                JSONUtils.getBoolean(parse, "android.updateNotifications", false)
            showNotificationsWhileVisible =
                JSONUtils.getBoolean(parse, "android.showNotificationsWhileVisible", false)
            notificationBackgroundColor =
                JSONUtils.getString(parse, "android.backgroundColor", "#ffffff")
            serverUrl = JSONUtils.getString(parse, "server", "")
            applicationId = JSONUtils.getString(parse, "applicationId", "")
            clientKey = JSONUtils.getString(parse, "clientKey", "")
            firebaseApiKey = JSONUtils.getString(parse, "android.firebase.apiKey", "")
            firebaseAppId = JSONUtils.getString(parse, "android.firebase.applicationId", "")
            firebaseProjectId = JSONUtils.getString(parse, "android.firebase.projectId", "")
        }
    }
}
