/*
 * Runs the patient portal sign-in as a series of fragments in one container: credentials, then
 * send PIN, then enter PIN. Fragments read shared state from this activity (vanityHost, patient,
 * patientContact, uiJson, mrnRequired). showSendPinStep and showEnterPinStep store their argument
 * before swapping the fragment, so the next step can find it. On a successful PIN check, the
 * Session is returned to the caller as the "session" extra with RESULT_OK, and the activity
 * finishes. A single progress dialog is shown and hidden around network calls and is rebuilt on
 * pause.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Patient
import com.mibedor.ambra.base.PatientContact
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.getServer
import com.mibedor.ambra.utils.buildActivityMeter
import com.mibedor.ambra.utils.stripUnderlines
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.Serializable
import java.io.StringReader

class PatientPortalActivity : FullScreenActivity() {

    lateinit var vanityHost: String
    private lateinit var vanityName: TextView
    var mrnRequired: Boolean = false
    var uiJson: JsonObject? = null
    private lateinit var supportButton: TextView
    private lateinit var cancelButton: TextView
    private lateinit var activityMeter: AlertDialog
    var patient: Patient? = null
    var patientContact: PatientContact? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are required; the hard cast throws if either is missing or is not a String.
        val serverVanityName: String = intent.getSerializableExtra("vanity") as String
        val accountName: String = intent.getSerializableExtra("accountName") as String

        val server = Services.getServer(this)
        // The server string must contain a dot, or indexOf returns -1 and substring throws; for
        // server "a.b.c" and vanity "v", the host becomes "v.b.c".
        val serverSuffix = server.substring(server.indexOf("."))
        vanityHost = "$serverVanityName${serverSuffix}"

        // The safe cast makes a missing or non-Boolean extra count as false.
        mrnRequired = intent.getSerializableExtra("mrnRequired") as? Boolean ?: false

        if (intent.getSerializableExtra("uiJson") != null) {
            // The extra is turned into text with toString and parsed as a JSON object.
            uiJson = Klaxon().parseJsonObject(StringReader(intent.getSerializableExtra("uiJson").toString()))
        }

        setContentView(R.layout.activity_patient_portal)

        vanityName = findViewById(R.id.vanityName)
        vanityName.text = accountName

        supportButton = findViewById(R.id.supportButton)
        supportButton.movementMethod = LinkMovementMethod()
        supportButton.setLinkTextColor(Color.WHITE)
        supportButton.stripUnderlines()
        cancelButton = findViewById(R.id.cancelButton)
        // Cancel acts like Back: it pops to the previous step if there is one, otherwise it closes
        // the activity.
        cancelButton.setOnClickListener { onBackPressed() }
        activityMeter = buildActivityMeter()
        val transaction = supportFragmentManager.beginTransaction()
        // The first step is added without a back stack entry, so Back from it leaves the activity.
        transaction.add(R.id.patient_portal_container, PatientCredentialsFragment())
        transaction.commit()
    }

    override fun onPause() {
        super.onPause()
        // The dismissed dialog is replaced at once, so startActivityMeter still has a dialog to
        // show after resuming.
        activityMeter.dismiss()
        activityMeter = buildActivityMeter()
    }

    fun startActivityMeter() {
        activityMeter.show()
    }

    fun stopActivityMeter() {
        // hide keeps the same dialog for reuse, whereas onPause dismisses and rebuilds it.
        activityMeter.hide()
    }

    fun showSendPinStep(patient: Patient) {
        // This is stored before the swap because PatientEnterPinFragment later reads it for its
        // greeting.
        this.patient = patient
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.patient_portal_container, PatientSendPinFragment())
        // The back stack entry lets Back return to the credentials step.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun showEnterPinStep(patientContact: PatientContact) {
        this.patientContact = patientContact
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.patient_portal_container, PatientEnterPinFragment())
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun pinValidationSuccess(session: Session) {
        val intent = Intent()
        // The cast selects the Serializable overload of putExtra.
        intent.putExtra("session", session as Serializable)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
