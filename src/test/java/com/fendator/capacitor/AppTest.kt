package com.fendator.capacitor

import android.os.Looper
import com.getcapacitor.MessageHandler
import com.google.firebase.FirebaseApp
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts the app through [Host] beside an HTTPS [server] and calls plugins as the web page does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

        init {
            // The server's certificate goes into the platform trust store, as a user CA would.
            val file = File.createTempFile("truststore", ".p12")
            val store = KeyStore.getInstance("PKCS12").apply { load(null) }
            store.setCertificateEntry("localhost", certificate.certificate)
            file.outputStream().use { store.store(it, "test".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "test")
        }
    }

    val server = MockWebServer()
    var controller = Host.startMainActivity()
    val activity get() = controller.get()!!
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, 1), "png", it) }.toByteArray()!!
    private var lastCallbackId = 0
    private var lastScript: String? = null

    @Before
    fun startServer() = server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)

    @After
    fun tearDown() {
        server.shutdown()
        Host.podcastService.destroy()
        // Each test starts the app; Firebase allows one default app per process.
        FirebaseApp.clearInstancesForTest()
    }

    /** Posts a call to the bridge's androidBridge interface; returns its callback id. */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val message = JSONObject().put("type", "message").put("callbackId", "${++lastCallbackId}")
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options)
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage(message.toString())
        return "$lastCallbackId"
    }

    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) =
        awaitAnswer(post(pluginId, methodName, options))

    /** Waits for the next answer to [callbackId], then for the plugin thread and main looper. */
    fun awaitAnswer(callbackId: String): JSONObject {
        var answer: JSONObject? = null
        awaitMain {
            val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
            if (script != null && script !== lastScript) {
                lastScript = script
                answer = JSONObject(script.substringAfter("(").dropLast(1)).takeIf { it["callbackId"] == callbackId }
            }
            answer != null
        }
        CountDownLatch(1).apply { activity.bridge.execute(::countDown) }.await()
        shadowOf(Looper.getMainLooper()).idle()
        return answer!!
    }

    /** Runs the main looper task by task, advancing the clock when idle, until [condition] holds. */
    fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline)
            if (!looper.isIdle) looper.runOneTask() else {
                Thread.sleep(5)
                ShadowSystemClock.advanceBy(Duration.ofMillis(5))
            }
        }
    }
}
