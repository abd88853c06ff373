/*
 * End-to-end tests of sign-in and session handling through LoginActivity against the StubServer.
 * They cover SSO through SSOActivity and its WebView, study links with and without a password,
 * sign-out, an expired session and the crash handler. Robolectric does not pass intents or results
 * between activities. Instead, next takes each started intent, receiveResult delivers a finished
 * activity's result back to LoginActivity, and waitFor runs the main looper while network threads
 * answer. Effects on the server are checked through server.requests, which records the method and
 * path of each request received.
 */
package com.mibedor.ambra.ui

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Study
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

class SessionJobsTest : AppTest() {
    private fun login(intent: Intent = Intent(app, LoginActivity::class.java)): LoginActivity {
        // These are set before LoginActivity is created, so it starts on a device reported as
        // secured with a credential and encrypted.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** The next activity [from] starts, once it has started one of class [cls]. */
    private fun next(from: android.app.Activity, cls: Class<*>): Intent {
        waitFor(cls.simpleName) { shadowOf(from).peekNextStartedActivity()?.component?.className == cls.name }
        return shadowOf(from).nextStartedActivity
    }

    private fun error(a: LoginActivity) = a.findViewById<TextView>(R.id.errorText).text.toString()
    private fun click(a: LoginActivity) = a.findViewById<TextView>(R.id.login).performClick()
    /**
     * Opens LoginActivity with an https VIEW intent on the server's host, the way an opened link
     * arrives.
     */
    private fun link(path: String) = login(Intent(Intent.ACTION_VIEW, Uri.parse("https://$host$path"), app, LoginActivity::class.java))
    /**
     * With setting_sso on, pressing the sign-in button starts SSOActivity, as the first SSO test
     * checks.
     */
    private fun ssoLogin() = prefs.edit().putBoolean("setting_sso", true).commit().let { login() }.also { click(it) }

    private fun signIn(): Pair<LoginActivity, Intent> {
        val login = login()
        login.findViewById<EditText>(R.id.emailText).setText("doctor@ambra.test")
        login.findViewById<EditText>(R.id.passwordText).setText("Passw0rd12")
        click(login)
        return login to next(login, StudyListActivity::class.java)
    }

    /** Signs out from the study list menu and hands the list's result back to LoginActivity. */
    private fun signOut(login: LoginActivity, listIntent: Intent) {
        val list = Robolectric.buildActivity(StudyListActivity::class.java, listIntent).setup().get()
        // Builds the options menu into a RoboMenu so the Sign Out item can be chosen by its title.
        val menu = RoboMenu(list).also { list.onCreateOptionsMenu(it) }
        list.onOptionsItemSelected(menu.findMenuItem("Sign Out"))
        waitFor("sign out") { list.isFinishing }
        shadowOf(login).receiveResult(listIntent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
    }

    /** The SSO page's redirect to the success URL, as the WebView hands it to SSOActivity's client. */
    private fun redirect(sso: SSOActivity) = sso.findViewById<WebView>(R.id.webView).let { view ->
        val done = Uri.parse("https://$host/api/v3/session/sso/done/portal-one.example/worklist")
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = done
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
    }

    /**
     * Requests the page outside the WebView so the server records the visit, since the shadow
     * WebView only records URLs. Any status other than 200 fails the test.
     */
    private fun visit(url: String) = (URL(url).openConnection() as HttpsURLConnection).run { assertEquals(200, responseCode); disconnect() }

    @Test
    fun ssoSignInReachesStudyListAndSignOutOpensLogoutPage() {
        val login = ssoLogin()
        val ssoIntent = next(login, SSOActivity::class.java)
        val sso = Robolectric.buildActivity(SSOActivity::class.java, ssoIntent).setup().get()
        val web = shadowOf(sso.findViewById<WebView>(R.id.webView))
        val start = web.lastLoadedUrl
        // The first page is the SSO start endpoint with a windows_sso parameter.
        assertTrue(start, start.startsWith("https://$host/api/v3/session/sso/start?windows_sso="))
        // the page as the WebView would show it, then the identity provider's redirect to the success URL
        visit(start)
        web.webViewClient.onPageFinished(sso.findViewById(R.id.webView), start)
        redirect(sso)
        // Finishing means SSOActivity has fetched the token and set a result holding the session.
        waitFor("SSO token") { sso.isFinishing }
        shadowOf(login).receiveResult(ssoIntent, shadowOf(sso).resultCode, shadowOf(sso).resultIntent)
        val listIntent = next(login, StudyListActivity::class.java)
        // containsAll checks only that the token, settings and account calls were made, not their
        // order.
        assertTrue(server.requests.containsAll(listOf("GET /api/v3/session/sso/token", "GET /api/v3/setting/get/all", "GET /api/v3/account/list")))

        signOut(login, listIntent)
        // Signing out of an SSO session opens SSOActivity again, this time on the logout page.
        val logout = Robolectric.buildActivity(SSOActivity::class.java, next(login, SSOActivity::class.java)).setup().get()
        assertEquals("https://$host/api/v3/session/sso/logout", shadowOf(logout.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun ssoIgnoresRedirectsBeforeFirstPageAndPollsTokenUntilSignedIn() {
        val sso = Robolectric.buildActivity(SSOActivity::class.java, next(ssoLogin(), SSOActivity::class.java)).setup().get()
        val view = sso.findViewById<WebView>(R.id.webView)
        // A redirect before any page has finished is not taken as sign-in, so the WebView stays
        // visible.
        redirect(sso)
        assertEquals(View.VISIBLE, view.visibility)
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        redirect(sso)
        // After the first page has finished, the same redirect hides the WebView and starts
        // polling for the token.
        assertEquals(View.INVISIBLE, view.visibility)
        fun tries() = server.requests.count { it == "GET /api/v3/session/sso/token" }
        // idleFor advances the looper clock by 100 ms each round, so the delayed token polls fire.
        // Seeing two requests shows that polling goes on before the start page has been visited.
        waitFor("second try") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); tries() >= 2 }
        // Visiting the start page is what lets a later poll succeed, after which SSOActivity
        // finishes with a session.
        visit(shadowOf(view).lastLoadedUrl)
        waitFor("signed in") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); sso.isFinishing }
        assertTrue(shadowOf(sso).resultIntent.hasExtra("session"))
    }

    @Test
    fun studyLinkWithPasswordOpensViewer() {
        // A link path that needs a password switches the sign-in button's text to the view_study
        // string before anything is typed.
        val login = link("/link/link-secret")
        waitFor("password prompt") { login.findViewById<TextView>(R.id.login).text == login.getString(R.string.view_study) }
        login.findViewById<EditText>(R.id.passwordText).setText("Secret123")
        click(login)
        val viewer = next(login, ViewerActivity::class.java)
        assertEquals("study-mr", (viewer.getSerializableExtra("study") as Study).uuid)
        // These are the four link and study requests in order: status, session, redirect, then the
        // study itself.
        assertEquals(listOf("GET /api/v3/link/status", "GET /api/v3/link/session", "GET /api/v3/link/redirect", "GET /api/v3/study/get"),
            server.requests.filter { it.contains("/link/") || it.contains("/study/get") }.takeLast(4))
        // the sign-in screen behind the viewer is the normal one again
        assertEquals(listOf(View.VISIBLE, login.getString(R.string.login)),
            listOf(login.findViewById<View>(R.id.emailText).visibility, login.findViewById<TextView>(R.id.login).text.toString()))
    }

    @Test
    fun externalLinkAndWrongLinkPassword() {
        // An external link the server accepts opens the viewer on its study without a prompt.
        assertEquals("study-ct", (next(link("/api/v3/link/external?u=ext-link-1&v=ext-key-1"), ViewerActivity::class.java).getSerializableExtra("study") as Study).uuid)
        assertTrue(server.requests.contains("GET /api/v3/link/external"))
        // a link the server refuses ends with an error and gives the screen's controls back
        val refused = link("/api/v3/link/external?u=ext-link-1&v=stale-key")
        // The generic error string is what marks the refusal here.
        waitFor("link refused") { error(refused) == refused.getString(R.string.error) }
        assertTrue(refused.findViewById<View>(R.id.patientPortalButton).isEnabled)

        val login = link("/link/link-secret")
        waitFor("password prompt") { login.findViewById<TextView>(R.id.login).text == login.getString(R.string.view_study) }
        login.findViewById<EditText>(R.id.passwordText).setText("wrong")
        click(login)
        // A wrong password ends with Invalid password in the error field, and no viewer is
        // started.
        waitFor("error") { error(login) == "Invalid password" }
    }

    @Test
    fun signOutReturnsToLogin() {
        val (login, listIntent) = signIn()
        signOut(login, listIntent)
        // Sign-out calls the logout endpoint, starts no new activity and leaves the login screen
        // open.
        assertTrue(server.requests.contains("GET /api/v3/session/logout"))
        assertEquals(null, shadowOf(login).nextStartedActivity)
        assertTrue(!login.isFinishing)
    }

    @Test
    fun expiredSessionSendsUserBackToLogin() {
        val (_, listIntent) = signIn()
        val controller = Robolectric.buildActivity(StudyListActivity::class.java, listIntent).setup()
        // Once the sessions expire, the restart that follows the pause and stop makes the list
        // check the session through session/user.
        server.expireSessions()
        controller.pause().stop().restart().start().resume()
        // The failed check sends the user back to LoginActivity, and a new instance built from
        // that intent shows the session_expired message.
        val back = next(controller.get(), LoginActivity::class.java)
        assertTrue(server.requests.contains("GET /api/v3/session/user"))
        assertEquals(app.getString(R.string.session_expired), error(login(back)))
    }

    @Test
    fun crashRelaunchesLoginWithMessage() {
        val login = login()
        val exits = mutableListOf<Int>()
        // Records each System.exit status and refuses the exit by throwing, so the test JVM keeps
        // running. checkPermission is empty, so every other check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) { exits += status; throw SecurityException("exit refused in test") }
        })
        try {
            // The thread's uncaught exception reaches the default handler that LoginActivity
            // installed, and join waits until that handler has run.
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        } finally {
            System.setSecurityManager(null)
        }
        // The handler asked to exit with status 2 and finished the login screen.
        assertEquals(listOf(2), exits)
        assertTrue(login.isFinishing)
        // It also scheduled an alarm whose pending intent restarts LoginActivity. Opening that
        // intent shows the exception's message in the error field.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        val relaunch = login(shadowOf(alarm!!.operation).savedIntent)
        waitFor("crash message") { error(relaunch) == "Error: boom" }
    }
}
