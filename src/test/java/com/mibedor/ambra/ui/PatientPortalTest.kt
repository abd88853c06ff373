/*
 * End-to-end tests of the patient portal, run against the StubServer. The first test drives
 * LoginActivity to PatientPortalActivity and through its three fragments: credentials, PIN target
 * and PIN entry. It ends back at StudyListActivity with a portal session, and checks the requests
 * in order. The second test checks that a stored vanity, or one found in the install referrer,
 * opens the portal straight away. next and receiveResult pass intents and results between
 * activities, which Robolectric does not do by itself.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.StubServer

class PatientPortalTest : AppTest() {
    private fun next(from: Activity, cls: Class<*>): Intent {
        // This peeks until the expected activity is at the head of the started queue, then
        // consumes it, so a later next sees the following start.
        waitFor(cls.simpleName) { shadowOf(from).peekNextStartedActivity()?.component?.className == cls.name }
        return shadowOf(from).nextStartedActivity
    }

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** The view of the portal's current step, once it is a [cls]; [act] types into it and presses its button. */
    private fun step(portal: PatientPortalActivity, cls: Class<*>, act: View.() -> Unit) {
        val fm = portal.supportFragmentManager
        // A step is ready only once the container holds the expected fragment. The submit button
        // must then be enabled, which shows the input was accepted.
        waitFor(cls.simpleName) { cls.isInstance(fm.findFragmentById(R.id.patient_portal_container)) }
        fm.findFragmentById(R.id.patient_portal_container)!!.requireView().run {
            act()
            assertTrue(findViewById<Button>(R.id.submitButton).isEnabled)
            findViewById<Button>(R.id.submitButton).performClick()
        }
    }

    @Test
    fun patientPortalSignsInWithPinAndOpensStudyList() {
        val login = login()
        waitFor("portal list") { login.findViewById<View>(R.id.patientPortal).visibility == View.VISIBLE }
        login.findViewById<Button>(R.id.patientPortalButton).performClick()
        // Choosing the first portal stores its vanity and starts PatientPortalActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // "Clinic Portal", which needs the MRN
        val portalIntent = next(login, PatientPortalActivity::class.java)
        assertEquals("clinic", prefs.getString("setting_patient_portal_vanity", null))
        val portal = Robolectric.buildActivity(PatientPortalActivity::class.java, portalIntent).setup().get()

        step(portal, PatientCredentialsFragment::class.java) {
            findViewById<EditText>(R.id.firstName).setText("Alex")
            findViewById<EditText>(R.id.lastName).setText("Smith")
            findViewById<EditText>(R.id.mrn).setText("MRN2001")
            findViewById<EditText>(R.id.dob).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(1990, 2, 15); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("15.03.1990", findViewById<EditText>(R.id.dob).text.toString()) // the portal's date format
            listOf(R.id.termsOfUseSwitch, R.id.privacyPolicySwitch, R.id.legalRightSwitch).forEach { findViewById<Switch>(it).isChecked = true }
        }
        step(portal, PatientSendPinFragment::class.java) {
            // The preselected target is the SMS number the server has for this patient.
            assertEquals("SMS: +15555550123", findViewById<Spinner>(R.id.pin_target).selectedItem.toString())
        }
        // PORTAL_PIN is the PIN the StubServer accepts.
        step(portal, PatientEnterPinFragment::class.java) { findViewById<EditText>(R.id.pin_number).setText(StubServer.PORTAL_PIN) }
        waitFor("portal login") { portal.isFinishing }
        // Returning the portal's result to the login screen is what makes it open the study list
        // with a portal session.
        shadowOf(login).receiveResult(portalIntent, shadowOf(portal).resultCode, shadowOf(portal).resultIntent)
        assertTrue((next(login, StudyListActivity::class.java).getSerializableExtra("session") as Session).portalLogin)
        // These are the last six portal, account and setting requests, in order: settings, find,
        // PIN send, login, then the settings and account list for the new session.
        assertEquals(listOf("POST /api/v3/account/settings", "POST /api/v3/patient/portal/find", "GET /api/v3/patient/portal/pin",
            "POST /api/v3/patient/portal/login", "GET /api/v3/setting/get/all", "GET /api/v3/account/list"),
            server.requests.filter { it.contains("/portal/") || it.contains("/account/") || it.contains("/setting/") }.takeLast(6))
    }

    @Test
    fun vanityChosenBeforeOrFromInstallReferrerOpensPortalDirectly() {
        // A vanity already saved skips the portal chooser and goes straight to the portal, passing
        // it as the vanity extra.
        prefs.edit().putString("setting_patient_portal_vanity", "demo").commit()
        assertEquals("demo", next(login(), PatientPortalActivity::class.java).getStringExtra("vanity"))

        // a Play Store whose install referrer names the vanity
        prefs.edit().remove("setting_patient_portal_vanity").commit()
        // Registers an installed store package with a service that answers the referrer bind, so
        // the app's install-referrer lookup can connect.
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store)
        shadowOf(app.packageManager).run {
            installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 90000000 })
            addServiceIfNotPresent(store)
            addIntentFilterForService(store, IntentFilter(bind.action))
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, object : IGetInstallReferrerService.Stub() {
            // c answers the referrer request. The vanity parameter is taken from the query-style
            // referrer and the other parameter is ignored.
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=mail&vanity=demo") }
        })
        assertEquals("demo", next(login(), PatientPortalActivity::class.java).getStringExtra("vanity"))
        // The vanity read from the referrer is saved too, so the saved-vanity path of the first
        // case applies from now on.
        assertEquals("demo", prefs.getString("setting_patient_portal_vanity", null))
    }
}
