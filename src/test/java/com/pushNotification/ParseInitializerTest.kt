/*
 * Checks that starting the Robolectric application alone sets up Firebase and Parse from the
 * example config. Private Parse fields are read by reflection.
 */
package com.pushNotification

import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParseInitializerTest {

    /**
     * The !! makes a missing value fail the test.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /**
     * Clears Firebase's stored apps so the next test's application start can initialize again.
     */
    @After
    fun tearDown() = FirebaseApp.clearInstancesForTest()

    @Test
    fun appStartInitializesFirebaseAndParseWithTheConfig() {
        val firebase = FirebaseApp.getInstance().options
        assertEquals(
            listOf("example-api-key", "1:123456789012:android:0123456789abcdef", "example-project"),
            listOf(firebase.apiKey, firebase.applicationId, firebase.projectId)
        )
        // ParsePlugins.get is static and not public, so it is opened and invoked with a null
        // receiver.
        val parsePlugins = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("get").apply { isAccessible = true }
        val parse = parsePlugins.invoke(null)!!.field("configuration")
        assertEquals(
            listOf("example-application-id", "example-client-key", "https://parse.example.com/parse/"),
            listOf("applicationId", "clientKey", "server").map { parse.field(it) }
        )
    }
}
