/*
 * Base for Robolectric tests that run the real application against a StubServer. Each test
 * instance starts its own server. Before each test, the static session and CSRF cookie in Services
 * are cleared and the server's address is saved as the host preference. Tests wait with waitFor,
 * which drains the main looper so that results posted from network threads are delivered.
 */
package com.mibedor.ambra

import android.os.Looper
import androidx.preference.PreferenceManager
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.mibedor.ambra.services.Services
import stub.StubServer

/**
 * Runs the app in Robolectric against the stand-in server (stubs/server), with setting_host pointing at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** A fresh stand-in for each test: what one test changes on the server doesn't reach the next. */
    val server = StubServer().also { it.start() }

    val host get() = "access.ambra.test:${server.port}"
    val app get() = RuntimeEnvironment.getApplication() as AmbraApplication
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun pointAtStub() {
        // These live in statics of Services, so without this a session left by an earlier test
        // would carry over.
        Services.currentSession = null
        Services.csrfCookie = null
        prefs.edit().putString("setting_host", host).commit()
    }

    /** Stops this test's stand-in; LoginActivity makes its crash handler the JVM's default, which must not outlive the test. */
    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        server.stop()
    }

    /** Runs the main looper until cond holds, while the app's network threads answer. */
    fun waitFor(what: String, cond: () -> Boolean) {
        // There is a fixed 15-second budget; once it is past while cond is still false, the
        // assertion fails the test.
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
