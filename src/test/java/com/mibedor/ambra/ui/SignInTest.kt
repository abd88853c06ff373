/*
 * Drives LoginActivity and RegisterActivity against the shared test server. Outcomes are read from
 * three places: the error text, the next started intent and the server's request log sliced from a
 * mark. Helpers type into fields, click login and wait for the next activity, whose Session extra
 * names the signed-in user. Every flow sets device security first, because sign-in checks passcode
 * and encryption before sending anything. The PIN and biometric flows hide the email field, and
 * the full form comes back when they fail.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.services.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import stub.CURRENT_MD5
import stub.DeviceKeyStore
import stub.md5

class SignInTest : AppTest() {
    /**
     * The defaults pass sign-in's device checks; a test changes one argument to cause one specific
     * refusal.
     */
    private fun device(secure: Boolean = true, encryption: Int = DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setStorageEncryptionStatus(encryption)
    }

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }
    /**
     * An empty user leaves the email field blank, which the PIN flow uses to send only the PIN in
     * the password field.
     */
    private fun LoginActivity.signIn(user: String, pass: String) {
        type(R.id.emailText to user, R.id.passwordText to pass)
        findViewById<Button>(R.id.login).performClick()
    }
    /**
     * Peeking waits without consuming; the intent is then taken off the queue, so each call needs
     * its own started activity.
     */
    private fun Activity.next(): Intent {
        waitFor("a started activity") { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }
    /**
     * Fails unless the next activity is the study list, then gives the Session it carries, holding
     * the signed-in user and account.
     */
    private fun LoginActivity.studyList(): Session {
        val i = next()
        assertEquals(StudyListActivity::class.java.name, i.component?.className)
        return i.getSerializableExtra("session") as Session
    }
    /**
     * A PIN answer counts as done once the latest dialog has closed.
     */
    private fun answered() = waitFor("answer") { !ShadowDialog.getLatestDialog().isShowing }
    /**
     * Requests logged after the mark; e.g. mark 10 on a log of 14 gives the last four.
     */
    private fun since(mark: Int) = server.requests.drop(mark)

    @Test
    fun signInWithEmailAndPasswordOpensStudyList() {
        device()
        // containsAll ignores order and extra calls, so only the presence of each sign-in step is
        // checked.
        val mark = server.requests.size
        val s = login().apply { signIn("doctor@ambra.test", "Passw0rd12") }.studyList()
        assertEquals("acc-radiology", s.currentAccount?.uuid)
        assertTrue(since(mark).containsAll(listOf("POST /api/v3/session/login", "GET /static/resources/agreements-md5.js",
            "GET /api/v3/system/settings", "GET /api/v3/setting/get/all", "GET /api/v3/account/list")))
    }

    @Test
    fun signInRefusesInsecureDeviceShowsServerErrorAndUsesOrgLogin() {
        // Without a passcode the attempt is refused locally; the same happens for inactive
        // encryption below, and no login POST may appear after either.
        device(secure = false)
        val a = login()
        val mark = server.requests.size
        a.signIn("doctor@ambra.test", "wrong")
        assertEquals(a.getString(R.string.requires_passcode), a.text(R.id.errorText).text.toString())
        // Secure again, but with encryption inactive, to reach the second refusal.
        device(encryption = DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE)
        a.signIn("doctor@ambra.test", "wrong")
        assertEquals(a.getString(R.string.requires_encryption), a.text(R.id.errorText).text.toString())
        assertFalse(since(mark).contains("POST /api/v3/session/login"))

        device()
        a.signIn("doctor@ambra.test", "wrong")
        // Waits for the round trip, because the server's own message is what lands in the error
        // text.
        waitFor("server error") { a.text(R.id.errorText).text.toString() == "Invalid email or password" }
        // With an organisation set, a bare user name signs in; commit makes the value visible
        // before the click.
        prefs.edit().putString("setting_org", "radiology").commit()
        a.signIn("ddoctor", "Passw0rd12")
        assertEquals("user-doctor", a.studyList().user.uuid)
    }

    @Test
    fun pinPromptVerifiesPinAndThreeWrongPinsResetTheScreen() {
        device()
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = c.get()
        // The PIN prompt is recognised by the hidden email field and the login button showing the
        // verify-PIN label.
        val pinPrompt = { a.findViewById<View>(R.id.emailText).visibility == View.GONE && a.text(R.id.login).text == a.getString(R.string.verify_pin) }
        fun wrongPin() {
            a.signIn("", "000000")
            answered()
            assertEquals("Invalid PIN", a.text(R.id.errorText).text.toString())
            assertTrue(pinPrompt())
        }
        a.signIn("pin@ambra.test", "Passw0rd12")
        waitFor("PIN prompt", pinPrompt)
        wrongPin()
        a.signIn("", "123456")
        assertEquals("user-pin", a.studyList().user.uuid)

        // back from the list, the next PIN prompt has three tries again
        c.pause().resume()
        a.signIn("pin@ambra.test", "Passw0rd12")
        waitFor("PIN prompt", pinPrompt)
        // Two misses keep the prompt; the third resets to the full sign-in form instead of
        // reporting Invalid PIN.
        repeat(2) { wrongPin() }
        a.signIn("", "000000")
        waitFor("screen reset") { a.findViewById<View>(R.id.emailText).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.login), a.text(R.id.login).text.toString())
        // Five PIN requests: a miss and a success in the first round, then three misses in the
        // second; reaching the prompt sends none.
        assertEquals(5, server.requests.count { it == "GET /api/v3/session/pin" })
    }

    /**
     * Checks all three agreement switches, which each registration path here sets before clicking.
     */
    private fun Activity.acceptAgreements() =
        listOf(R.id.termsOfUseSwitch, R.id.privacyPolicySwitch, R.id.indicationsForUseSwitch).forEach { findViewById<Switch>(it).isChecked = true }

    @Test
    fun changedAgreementsOpenAgreementsOnlyRegisterThatSetsThem() {
        device()
        // An older terms digest makes this user's stored agreements differ from the current ones,
        // so sign-in routes to RegisterActivity in agreements-only mode.
        val old = server.data.users.first { it.uuid == "user-old" }.apply { agreed["terms_md5"] = md5("terms-v1") }
        val a = login().apply { signIn("old@ambra.test", "Passw0rd12") }
        val i = a.next()
        assertTrue(i.getBooleanExtra("agreementsOnlyMode", false))
        val r = Robolectric.buildActivity(RegisterActivity::class.java, i).setup().get()
        // In that mode the email field is invisible and the button reads Update.
        assertEquals(View.INVISIBLE, r.findViewById<View>(R.id.email).visibility)
        assertEquals(r.getString(R.string.update), r.text(R.id.registerButton).text.toString())
        r.acceptAgreements()
        val mark = server.requests.size
        r.findViewById<Button>(R.id.registerButton).performClick()
        waitFor("agreements sent") { r.isFinishing }
        // Exactly one request: agreements are saved with user/set, with no join and no login.
        assertEquals(listOf("POST /api/v3/user/set"), since(mark))
        assertEquals(CURRENT_MD5["terms"], old.agreed["terms_md5"])
        // Cancelled, unlike full registration, which returns RESULT_OK with credentials.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(r).resultCode)
    }

    @Test
    fun registerHandsCredentialsBackAndLoginSignsInRecordingAgreements() {
        device()
        // nanoTime keeps the email unique so the join isn't refused as a duplicate in the shared
        // server data.
        val email = "new${System.nanoTime()}@ambra.test"
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = c.get()
        a.findViewById<Button>(R.id.register).performClick()
        val i = a.next()
        val r = Robolectric.buildActivity(RegisterActivity::class.java, i).setup().get()
        r.type(R.id.firstName to "Nora", R.id.lastName to "New", R.id.email to email,
            R.id.password to "abc12345", R.id.passwordVerify to "abc12345")
        r.acceptAgreements()
        val mark = server.requests.size
        r.findViewById<Button>(R.id.registerButton).performClick()
        waitFor("registered") { r.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(r).resultCode)
        // Robolectric doesn't pass results between separately built activities, so the result goes
        // to the login screen by hand, and that is what starts the sign-in.
        shadowOf(a).receiveResult(i, shadowOf(r).resultCode, shadowOf(r).resultIntent)
        a.studyList()
        assertTrue(since(mark).containsAll(listOf("POST /api/v3/user/join", "POST /api/v3/session/login", "POST /api/v3/user/set")))
        // Stored keys end in _md5; with that stripped they must equal the current digest map
        // exactly, so every agreement was recorded.
        assertEquals(CURRENT_MD5, server.data.users.first { it.email == email }.agreed.mapKeys { it.key.removeSuffix("_md5") })

        // back from the list, the next user's changed agreements still open RegisterActivity
        server.data.users.first { it.uuid == "user-old" }.agreed["terms_md5"] = md5("terms-v1")
        c.pause().resume()
        a.signIn("old@ambra.test", "Passw0rd12")
        // The resumed login screen must still route a user whose agreements changed to
        // agreements-only registration.
        assertTrue(a.next().getBooleanExtra("agreementsOnlyMode", false))
    }

    @Test
    fun registerRefusesEachPasswordRuleWithoutSending() {
        // Built without an intent, as plain registration; every case below must be refused on the
        // device.
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        r.type(R.id.firstName to "Nora", R.id.lastName to "New")
        r.acceptAgreements()
        val mark = server.requests.size
        // Each row breaks a single rule while the others hold; e.g. "ab12cd3" has two letters and
        // two numbers but only seven characters, so only the length rule fires.
        listOf(
            Triple("nora@", "abc12345", "Not a valid email address"),
            Triple("nora@ambra.test", "ab12cd3", "The password must be 8 or more characters long"),
            Triple("nora@ambra.test", "abcdefg1", "Password must have 2 numbers"),
            Triple("nora@ambra.test", "a1234567", "Password must have 2 letters"),
            Triple("nora@ambra.test", "abc12345", "Confirm password must match")
        ).forEach { (email, pass, error) ->
            r.type(R.id.email to email, R.id.password to pass, R.id.passwordVerify to if (error.startsWith("Confirm")) "abc12346" else pass)
            r.findViewById<Button>(R.id.registerButton).performClick()
            // Each click replaces the error text, so every message is checked right after its own
            // attempt.
            assertEquals(error, r.text(R.id.errorText).text.toString())
        }
        // No requests at all: every rule is checked before anything is sent.
        assertTrue(since(mark).isEmpty())
    }

    @Test
    fun biometricSignInUsesSavedCredentialsAndFailureClearsThem() {
        // Installs DeviceKeyStore before the first sign-in saves credentials.
        DeviceKeyStore.install()
        device()
        // Both the setting and the manager's answer are in place before the first sign-in.
        prefs.edit().putBoolean("setting_biometric", true).commit()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // A normal password sign-in; afterwards the saved user makes the next login screen hide
        // the fields.
        login().apply { signIn("doctor@ambra.test", "Passw0rd12") }.studyList()

        val b = login()
        assertEquals(View.GONE, b.findViewById<View>(R.id.emailText).visibility)
        b.findViewById<Button>(R.id.login).performClick()
        // Success signs in with the saved credentials as the same user.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("user-doctor", b.studyList().user.uuid)

        val c = login()
        c.findViewById<Button>(R.id.login).performClick()
        // A cancelled prompt shows its message, restores the fields and deletes the saved user.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        waitFor("fields back") { c.findViewById<View>(R.id.emailText).visibility == View.VISIBLE }
        assertEquals("Cancelled", c.text(R.id.errorText).text.toString())
        assertNull(Security.getData(app, "user"))
    }
}
