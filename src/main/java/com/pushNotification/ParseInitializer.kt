/*
 * Initializes the default Firebase app, then Parse, from the config object's values, and saves the
 * device's Parse installation in the background. It is meant to run once per process, since
 * Firebase keeps one default app per process and a second initializeApp for it throws.
 */
package com.pushNotification

import android.content.Context
import com.fendator.capacitor.api.FendatorCapacitorConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.parse.Parse
import com.parse.ParseInstallation

/**
 * Starts push notifications: the Firebase app and Parse, with the values of
 * [FendatorCapacitorConfig], then saves the current installation.
 */
class ParseInitializer {

    fun initialize(context: Context) {
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder()
                .setApiKey(FendatorCapacitorConfig.firebaseApiKey)
                .setApplicationId(FendatorCapacitorConfig.firebaseAppId)
                .setProjectId(FendatorCapacitorConfig.firebaseProjectId)
                .build()
        )
        Parse.initialize(
            Parse.Configuration.Builder(context)
                .server(FendatorCapacitorConfig.serverUrl)
                .applicationId(FendatorCapacitorConfig.applicationId)
                .clientKey(FendatorCapacitorConfig.clientKey)
                .build()
        )
        // The save is asynchronous and its result is not observed, so a failed save is not
        // reported here.
        ParseInstallation.getCurrentInstallation().saveInBackground()
    }
}
