/*
 * Exercises the KV store plugin through setItem, getItem, hasKey and removeItem. Relaunching the
 * activity shows what survives: dates, encrypted values and expiry. The second test covers assets
 * fetched into offline files.
 */
package com.fendator.capacitor

import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class KVStoreTest : AppTest() {

    private fun kv(method: String, key: String, options: JSONObject = JSONObject()): JSONObject =
        call("FendatorKVStore", method, options.put("key", key))

    /**
     * Returns null when the answer has no data, as after a failed lookup.
     */
    private fun get(key: String) = kv("getItem", key).optJSONObject("data")

    @Test
    fun itemsKeepTheirDatesOutliveARestartAndExpire() {
        kv("setItem", "user", JSONObject().put("value", "first"))
        val created = get("user")!!
        // Lets updatedAt fall on a later millisecond than the first write.
        Thread.sleep(2)
        kv("setItem", "user", JSONObject().put("value", "second").put("encrypt", true))
        kv("setItem", "old", JSONObject().put("value", "a").put("expiresAt", System.currentTimeMillis() - 1))
        // An expired item is still returned until the activity is relaunched.
        assertNotNull(get("old"))
        controller.destroy()
        controller = Host.launchMainActivity()

        assertNull(get("old"))
        val item = get("user")!!
        // Overwriting replaces the value but keeps the first createdAt.
        assertEquals(listOf("second", created["createdAt"]), listOf(item["value"], item["createdAt"]))
        assertTrue(item.getLong("updatedAt") > created.getLong("updatedAt"))
        // An encrypted value never appears as plain text in the prefs file.
        assertFalse(File(activity.dataDir, "shared_prefs/FendatorKVStore.xml").readText().contains("second"))
        val hasKey = kv("hasKey", "user").getJSONObject("data")
        assertEquals(listOf(true, item["updatedAt"]), listOf(hasKey["hasKey"], hasKey["updatedAt"]))

        kv("removeItem", "user")
        assertEquals("Key not found", kv("getItem", "user").getJSONObject("error")["message"])
        assertFalse(kv("hasKey", "user").getBoolean("success"))
    }

    @Test
    fun assetsAreKeptAsOfflineFiles() {
        // Responses in order: "first", "second", then a 404.
        listOf("first", "second").forEach { server.enqueue(MockResponse().setBody(it)) }
        server.enqueue(MockResponse().setResponseCode(404))
        val page = JSONObject().put("value", """{"image":"${server.url("/a.png")}"}""").put("handleAssets", true)

        kv("setItem", "page", page)
        val file = File(JSONObject(get("page")!!.getString("value")).getString("image").removePrefix("file://"))
        kv("setItem", "page", page)
        // The second setItem did not refetch, so the file still holds "first" and "second" is
        // still queued.
        assertEquals("first", file.readText())
        kv("setItem", "page", page.put("overwriteFiles", true))
        assertEquals("second", file.readText())
        // page still carries overwriteFiles, so this refetch meets the 404 and fails.
        assertFalse(kv("setItem", "page", page).getBoolean("success"))
        kv("removeItem", "page", page)
        assertFalse(file.exists())
    }
}
