package com.mibedor.ambra.services

import android.app.Activity
import com.beust.klaxon.JsonObject
import com.mibedor.ambra.AppTest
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
        assertEquals("", (null as Map<String, String>?).getQueryString())
        assertTrue(mapOf<String, String>().getQueryString().matches(Regex("android=\\d+")))
        assertTrue(mapOf("q" to "a b&c", "e=" to "x@y").getQueryString().matches(Regex("q=a\\+b%26c&e%3D=x%40y&android=\\d+")))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun agreements(host: String): JsonObject {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = CoroutineScope(Dispatchers.IO).async { Services.getAgreements(host, activity) }
        waitFor("agreements") { result.isCompleted }
        return result.getCompleted()
    }

    @Test
    fun agreementsTakeNonBlankSettingsOverFileAndFileWhenSettingsFail() {
        // the stand-in's settings give a new terms md5 and blank privacy and indicator md5s
        assertEquals(CURRENT_MD5, agreements(host))

        // a server whose settings fail (500) still serves the agreements file
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("stub.keystore")).use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        val down = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        down.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        down.createContext("/") { ex ->
            val file = ex.requestURI.path == "/static/resources/agreements-md5.js"
            val body = json(if (file) BASE_MD5 else mapOf("status" to "ERROR", "error_type" to "DOWN")).toByteArray()
            ex.sendResponseHeaders(if (file) 200 else 500, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        down.start()
        try {
            assertEquals(BASE_MD5, agreements("access.ambra.test:${down.address.port}"))
        } finally {
            down.stop(0)
        }
    }
}
