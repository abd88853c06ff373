/*
 * Tests for the networking in Services: query-string encoding, how agreement hashes are chosen,
 * and how replies that are not JSON end a call. Requests go to the StubServer or to small HTTPS
 * servers made by serve. These use the keystore named by the stub.keystore system property and
 * answer through a function of the path. Results come back on other threads, and waitFor runs the
 * main looper until they arrive.
 */
package com.mibedor.ambra.services

import android.app.Activity
import com.beust.klaxon.JsonObject
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.ui.LoginActivity
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stub.BASE_MD5
import stub.CURRENT_MD5
import stub.json
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ServicesTest : AppTest() {
    @Test
    fun queryStringIsEmptyForNullElseEncodedWithBuildMarker() = with(Services) {
        // A null map gives an empty string. Any map, even an empty one, gets an android parameter
        // with a number appended.
        assertEquals("", (null as Map<String, String>?).getQueryString())
        assertTrue(mapOf<String, String>().getQueryString().matches(Regex("android=\\d+")))
        // This is form encoding: a space becomes +, & becomes %26, = in a key becomes %3D, and @
        // becomes %40. The pairs keep the map's order.
        assertTrue(mapOf("q" to "a b&c", "e=" to "x@y").getQueryString().matches(Regex("q=a\\+b%26c&e%3D=x%40y&android=\\d+")))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun agreements(host: String): JsonObject {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // getAgreements runs on an IO thread while waitFor idles the main looper for it.
        // getCompleted, which is experimental and so needs the opt-in, then returns its value.
        val result = CoroutineScope(Dispatchers.IO).async { Services.getAgreements(host, activity) }
        waitFor("agreements") { result.isCompleted }
        return result.getCompleted()
    }

    /** A server on loopback with the stand-in's certificate; [answer] gives each request path its status and body. */
    private fun serve(answer: (String) -> Pair<Int, String>): HttpsServer {
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("stub.keystore")).use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        // Port 0 lets the system pick a free port, which is read back through address.port. A
        // backlog of 0 takes the system default.
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { ex ->
                val (code, body) = answer(ex.requestURI.path)
                // A length of -1 tells the exchange that no body follows, so an empty body still
                // gets a proper empty reply.
                ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
    }

    @Test
    fun agreementsTakeNonBlankSettingsOverFileAndFileWhenSettingsFail() {
        // the stand-in's settings give a new terms md5 and blank privacy and indicator md5s
        assertEquals(CURRENT_MD5, agreements(host))

        // a server whose settings fail (500, then 401) still serves the agreements file
        var settings = 500
        // settings is read on every request. Changing it switches the next settings call from 500
        // to 401, while the agreements file keeps answering 200.
        val down = serve { path ->
            if (path == "/static/resources/agreements-md5.js") 200 to json(BASE_MD5) else settings to json(mapOf("status" to "ERROR", "error_type" to "DOWN"))
        }
        try {
            assertEquals(BASE_MD5, agreements("access.ambra.test:${down.address.port}"))
            settings = 401
            assertEquals(BASE_MD5, agreements("access.ambra.test:${down.address.port}"))
            // A 401 runs the unauthorized handler, which sets the static LoginActivity.expired.
            // The flag is reset so that later tests start clear.
            assertTrue("the unauthorized handler ran", LoginActivity.expired)
            LoginActivity.expired = false
        } finally {
            down.stop(0)
        }
    }

    @Test
    fun repliesThatAreNoJsonEndTheCallWithAnEmptyAnswer() {
        val page = serve { path -> if (path.endsWith("/empty")) 200 to "" else 502 to "<html><body>Bad Gateway</body></html>" }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val at = "access.ambra.test:${page.address.port}"
        val got = mutableListOf<String>()
        try {
            // Each call answers on its own thread, so the five results arrive in no fixed order
            // and are compared after sorting.
            for ((method, path) in listOf("GET" to "/empty", "GET" to "/study/list", "POST" to "/empty", "POST" to "/study/share"))
                Services.call(path, method, at, mapOf(), activity) { ok, json, error -> got += "$method $path $ok ${json.size} $error" }
            Services.bundle(at, listOf(mapOf("endpoint" to "/link/pin")), activity) { ok, json, error -> got += "bundle $ok ${json.size} $error" }
            waitFor("answers") { got.size == 5 }
        } finally {
            page.stop(0)
        }
        // An empty 200 ends as success with an empty object. The HTML 502 ends as failure with an
        // empty object and empty error text, for GET, POST and bundle alike.
        assertEquals(listOf("GET /empty true 0 ", "GET /study/list false 0 ", "POST /empty true 0 ", "POST /study/share false 0 ", "bundle false 0 "), got.sorted())
    }
}
