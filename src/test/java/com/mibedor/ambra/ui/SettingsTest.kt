/*
 * Checks the settings screen as a user reaches it from sign-in: SettingsActivity is built from the
 * intent that LoginActivity queued, and its preference tree is flattened so every visible summary
 * can be compared. Preferences are then edited through the fragment. A changed host must carry a
 * real sign-in request to a second server. A changed order must reorder a freshly opened study
 * list. Because signIn redirects the data partition, the @After hook puts it back for later tests.
 */
package com.mibedor.ambra.ui

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.R
import com.mibedor.ambra.ui.StudyListTest.Companion.dataPartition
import com.mibedor.ambra.ui.StudyListTest.Companion.rows
import com.mibedor.ambra.ui.StudyListTest.Companion.signIn
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import stub.StubServer

class SettingsTest : AppTest() {
    /**
     * Runs after every test, failed ones too; null restores the default partition that signIn
     * replaced.
     */
    @After fun restoreDataPartition() = dataPartition(null)

    @Test
    fun settingsShowValuesAndChangeServerAndStudyOrder() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<Button>(R.id.settings).performClick()
        // The screen gets whatever extras LoginActivity put on the intent it started for the
        // settings button.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsActivityFragment
        // Recurses through categories and keeps only leaves; e.g. a screen with one category
        // holding two preferences yields those two, not the category.
        fun all(g: PreferenceGroup): List<Preference> = (0 until g.preferenceCount).map { g.getPreference(it) }
            .flatMap { if (it is PreferenceGroup) all(it) else listOf(it) }
        // Only visible preferences with a summary are kept, so hidden or summary-less entries
        // can't break the exact map equality below.
        val summaries = all(fragment.preferenceScreen).filter { it.isVisible && it.summary != null }.associate { it.key to it.summary.toString() }
        assertEquals(mapOf("setting_host" to host, "setting_org" to "", "setting_patient_portal_vanity" to "", "setting_order" to "Newest study first",
            "setting_quality" to "Thumbnail", "setting_wl_direction" to "Default", "setting_cache_size" to "5 GB",
            "setting_cache_time" to "14 days", "setting_version" to "1.0 (1)"), summaries)

        val server2 = StubServer().apply { start() }
        val host2 = "access.ambra.test:${server2.port}"
        // Setting the text directly, with no dialog, must still update the summary and the saved
        // host that the login screen uses.
        fragment.findPreference<EditTextPreference>("setting_host")!!.text = host2
        assertEquals(host2, fragment.findPreference<Preference>("setting_host")!!.summary)
        // Sign-in refuses devices without a passcode or encryption, so both are set before the
        // attempt.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER)
        // Cycles the login screen through pause and resume before signing in, as when coming back
        // from settings.
        controller.pause().resume()
        login.findViewById<EditText>(R.id.emailText).setText("doctor@ambra.test")
        login.findViewById<EditText>(R.id.passwordText).setText("Passw0rd12")
        login.findViewById<Button>(R.id.login).performClick()
        // The only proof is that the login POST reached server2; its response is not checked.
        waitFor("sign-in at the saved server") { server2.requests.any { it.startsWith("POST /api/v3/session/login") } }
        server2.stop()
        // Points back at the shared server so the later signIn in this test reaches it.
        fragment.findPreference<EditTextPreference>("setting_host")!!.text = host

        // Value "1" selects oldest-first, and the summary follows the chosen entry's label.
        fragment.findPreference<ListPreference>("setting_order")!!.value = "1"
        assertEquals("Oldest study first", fragment.findPreference<Preference>("setting_order")!!.summary)
        // Up (the home id) must be reported as handled.
        assertEquals("Up goes back to sign-in", true, settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(android.R.id.home)))
        val list = Robolectric.buildActivity(StudyListActivity::class.java, signIn()).setup().get().findViewById<ListView>(android.R.id.list)
        // The new order puts the thin study first.
        waitFor("oldest first") { rows(list) == listOf("[Thin] ROE^RICHARD", "DOE^JANE") }
    }
}
