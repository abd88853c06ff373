/*
 * Shows the patient held by the hosting PatientPortalActivity, lets the user pick one of that
 * patient's contacts from a spinner, and asks the patient-portal PIN service to send a PIN to that
 * contact. onCreateView binds the views and fills them, and the button then runs sendPinButton,
 * which calls Services. On success the activity moves to its enter-PIN step; on failure the error
 * is shown and the button is enabled again.
 */
package com.mibedor.ambra.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mibedor.ambra.R
import com.mibedor.ambra.base.ContactType
import com.mibedor.ambra.base.PatientContact
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.utils.hideKeyboard
import com.mibedor.ambra.utils.setError
import com.beust.klaxon.JsonObject

class PatientSendPinFragment : Fragment() {

    private lateinit var portalActivity: PatientPortalActivity

    // UI elements
    private lateinit var patientGreeting: TextView
    private lateinit var pinTargets: Spinner
    private lateinit var sendPinButton: Button
    private lateinit var errorText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws if the fragment is hosted by any other activity, and every later step
        // reads the patient, host and meter from this reference.
        portalActivity = activity as PatientPortalActivity
        return inflater.inflate(R.layout.fragment_patient_send_pin, container, false).apply {
            // Grab our UI elements
            patientGreeting = findViewById(R.id.patient_greeting)
            pinTargets = findViewById(R.id.pin_target)
            sendPinButton = findViewById(R.id.submitButton)
            errorText = findViewById(R.id.errorText)

            // Populate fields
            val patient = portalActivity.patient
            // With no patient the greeting keeps its layout text and the spinner gets no adapter,
            // so selectedItem is null and a button press returns at once.
            if (patient != null) {
                patientGreeting.text = resources.getString(R.string.patient_greeting, patient.firstName, patient.lastName, patient.birthDate)
                // ArrayAdapter renders each contact with its toString, in the order of
                // patient.contacts.
                pinTargets.adapter = ArrayAdapter<PatientContact>(portalActivity, android.R.layout.simple_spinner_dropdown_item, patient.contacts)
            }

            // Listeners
            sendPinButton.setOnClickListener {
                sendPinButton()
            }
        }
    }

    private fun sendPinButton() {
        // With no contact to choose (no patient, or one without contacts) there is nothing to send.
        val patientContact = pinTargets.selectedItem as? PatientContact ?: return
        // The button stays disabled while the request runs, so it cannot be sent twice; only the
        // failure branch enables it again.
        sendPinButton.isEnabled = false
        portalActivity.startActivityMeter()
        errorText.text = ""
        portalActivity.hideKeyboard()

        // Build param list
        val params = mutableMapOf<String, String>()
        params["patient_id"] = patientContact.patientId
        // Exactly one contact flag is sent beside patient_id, for example an ALT_EMAIL contact
        // gives patient_id plus alt_email=1.
        val contactParamKey = when (patientContact.contactType) {
            ContactType.MOBILE_PHONE -> "mobile_phone"
            ContactType.ALT_MOBILE_PHONE -> "alt_mobile_phone"
            ContactType.EMAIL -> "email"
            ContactType.ALT_EMAIL -> "alt_email"
        }
        params[contactParamKey] = "1"

        // The chosen contact is handed to the enter-PIN step, and the meter is stopped in both
        // branches.
        Services.call(Services.API_PATIENT_PORTAL_PIN, "GET", portalActivity.vanityHost, params, portalActivity) { success: Boolean, message: JsonObject, error: String ->
            if (success) {
                // Show enter pin UI
                portalActivity.showEnterPinStep(patientContact)
            } else {
                processError(message, error)
                sendPinButton.isEnabled = true
            }
            portalActivity.stopActivityMeter()
        }
    }

    private fun processError(message: JsonObject, error: String) {
        errorText.setError(message, error)
    }

}
