/*
 * Collects a PIN for the patient chosen earlier in the portal flow and posts it, with that
 * patient's id, to the portal login endpoint on the hosting activity's vanity host. All shared
 * state comes from PatientPortalActivity: the patient for the greeting and the patientContact for
 * the request, so showEnterPinStep must have stored the contact first. The submit button is
 * enabled only while the field holds text, and it is disabled again while a request runs. The
 * onPinRequested callback either passes a new Session to the activity or shows the error and
 * re-enables the button, and both paths stop the progress meter.
 */
package com.mibedor.ambra.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.User
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.utils.hideKeyboard
import com.mibedor.ambra.utils.setError
import com.beust.klaxon.JsonObject

class PatientEnterPinFragment : Fragment(), TextWatcher {

    private lateinit var portalActivity: PatientPortalActivity
    private lateinit var patientGreeting: TextView
    private lateinit var pinNumber: EditText
    private lateinit var enterPinButton: Button
    private lateinit var errorText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws ClassCastException if any other activity hosts this fragment.
        portalActivity = activity as PatientPortalActivity
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_patient_enter_pin, container, false)

        patientGreeting = view.findViewById(R.id.patient_greeting)
        pinNumber = view.findViewById(R.id.pin_number)
        enterPinButton = view.findViewById(R.id.submitButton)
        errorText = view.findViewById(R.id.errorText)

        val patient = portalActivity.patient
        if (patient != null) {
            // The greeting is filled only when a patient is already stored; otherwise the layout's
            // own text stays.
            patientGreeting.text = resources.getString(R.string.patient_pin_greeting, patient.firstName, patient.lastName, patient.birthDate)
        }

        enterPinButton.setOnClickListener { enterPinButton() }
        pinNumber.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && enterPinButton.isEnabled) {
                enterPinButton.performClick()
                true
            } else
                false
        }
        pinNumber.addTextChangedListener(this)
        // The field starts empty, so the button starts disabled; afterTextChanged re-checks it
        // after every edit.
        enterPinButton.isEnabled = false
        return view
    }

    private fun validateForm() {
        enterPinButton.isEnabled = pinNumber.text.isNotEmpty()
    }

    override fun afterTextChanged(s: Editable) {
        validateForm()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    private fun enterPinButton() {
        // This is disabled first so a second tap cannot send a duplicate request before the
        // callback arrives.
        enterPinButton.isEnabled = false
        portalActivity.startActivityMeter()
        errorText.text = ""
        portalActivity.hideKeyboard()
        val queryParams = mutableMapOf(
                "patient_id" to portalActivity.patientContact!!.patientId,
                "pin" to pinNumber.text.toString())
        Services.call(Services.API_PATIENT_PORTAL_LOGIN, "POST", portalActivity.vanityHost, queryParams, portalActivity, ::onPinRequested)
    }

    private fun processError(message: JsonObject, error: String) {
        errorText.setError(message, error)
    }

    internal fun onPinRequested(success: Boolean, message: JsonObject, error: String) {
        if (success) {
            // The response body becomes the session, with the user built from an empty JsonObject.
            val session = Session(message, User(JsonObject()))
            session.host = portalActivity.vanityHost
            portalActivity.pinValidationSuccess(session)
        } else {
            processError(message, error)
            // The button is re-enabled so the user can correct the PIN and retry.
            enterPinButton.isEnabled = true
        }
        portalActivity.stopActivityMeter()
    }
}
