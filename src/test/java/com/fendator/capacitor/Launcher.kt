package com.fendator.capacitor

import com.fendator.capacitor.api.FendatorCapacitorConfig
import com.getcapacitor.Bridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, the host here, and prints what started: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = Host.startMainActivity().get()
        val plugins = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }.get(activity.bridge)
        println("Started ${activity.localClassName} in ${activity.application.javaClass.simpleName}")
        println("Slug: ${FendatorCapacitorConfig.appSlug}, plugins: ${(plugins as Map<*, *>).keys}")
    }
}
