/*
 * Collects a patient's first name, last name, date of birth and, when the activity requires it, an
 * MRN, plus three consent switches, and enables submit only once every required value is present.
 * Text edits and switch toggles both lead to validateForm, which is the only place the submit
 * button's enabled state is recomputed before sending. Submitting posts the values through
 * Services.call with onFound as the callback, and onFound either shows an alert, writes error
 * text, or hands a Patient to activity.showSendPinStep. The date picker writes dobCalendar, and
 * submit reads that calendar, not the visible DOB text, to build birth_date.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.mibedor.ambra.R
import com.mibedor.ambra.base.Patient
import com.mibedor.ambra.base.User
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.utils.getFormattedText
import com.mibedor.ambra.utils.hideKeyboard
import com.mibedor.ambra.utils.setError
import com.mibedor.ambra.utils.stripUnderlines
import com.beust.klaxon.JsonObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PatientCredentialsFragment : Fragment(), TextWatcher {

    /**
     * Starts at the current date and holds the chosen birth date. The picker opens on its value,
     * and submit formats it for the request.
     */
    private val dobCalendar = Calendar.getInstance()
    /**
     * Formats only the visible DOB text, so 4 July 1980 shows as 07/04/1980 unless onCreateView
     * swaps in another pattern.
     */
    private val displayDateFormatter = SimpleDateFormat("MM/dd/yyyy", Locale.US)

    private lateinit var activity: PatientPortalActivity
    /**
     * Kept so a showing dialog can be dismissed before a new one replaces it and when the fragment
     * is destroyed.
     */
    private var alert: AlertDialog? = null
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var mrn : EditText
    private lateinit var dob: EditText
    private lateinit var termsOfUse: TextView
    private lateinit var privacyPolicy: TextView
    private lateinit var submitButton: Button
    private lateinit var errorText: TextView
    private lateinit var termsSwitch: Switch
    private lateinit var privacySwitch: Switch
    private lateinit var legalRightSwitch: Switch

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        activity = this.getActivity() as PatientPortalActivity
        val fragmentView = inflater.inflate(R.layout.fragment_patient_credentials, container, false)

        firstName = fragmentView.findViewById(R.id.firstName)
        lastName = fragmentView.findViewById(R.id.lastName)
        dob = fragmentView.findViewById(R.id.dob)
        mrn = fragmentView.findViewById(R.id.mrn)
        termsOfUse = fragmentView.findViewById(R.id.termsOfUseButton)
        privacyPolicy = fragmentView.findViewById(R.id.privacyPolicyButton)
        termsOfUse.movementMethod = LinkMovementMethod()
        privacyPolicy.movementMethod = LinkMovementMethod()
        submitButton = fragmentView.findViewById(R.id.submitButton)
        errorText = fragmentView.findViewById(R.id.errorText)

        termsSwitch = fragmentView.findViewById(R.id.termsOfUseSwitch)
        privacySwitch = fragmentView.findViewById(R.id.privacyPolicySwitch)
        legalRightSwitch = fragmentView.findViewById(R.id.legalRightSwitch)

        // A hidden MRN field means the MRN is not needed: validateForm skips it and submit leaves
        // it out of the request, because both check its visibility.
        if (!activity.mrnRequired) {
            mrn.visibility = View.GONE
        }
        // A null value, a non-string value or an empty string all keep the MM/dd/yyyy pattern;
        // only a non-empty string replaces it.
        val dateFormat = activity.uiJson?.get("default_date_format") as? String
        if (dateFormat?.isEmpty() == false) {
            displayDateFormatter.applyPattern(dateFormat)
        }

        // The keyboard is suppressed for DOB. Both click and focus open the picker, so the tap
        // that first focuses the field also shows it.
        dob.showSoftInputOnFocus = false
        dob.setOnClickListener { showDobPicker() }

        dob.setOnFocusChangeListener { _, b -> if (b) showDobPicker()}
        submitButton.setOnClickListener { submit() }
        termsOfUse.setLinkTextColor(ContextCompat.getColor(activity, R.color.AmbraGold))
        privacyPolicy.setLinkTextColor(ContextCompat.getColor(activity, R.color.AmbraGold))
        termsOfUse.text = resources.getFormattedText(R.string.terms_of_user_link, activity.vanityHost)
        privacyPolicy.text = resources.getFormattedText(R.string.privacy_policy_link, activity.vanityHost)
        termsOfUse.stripUnderlines()
        privacyPolicy.stripUnderlines()

        // The fragment is its own TextWatcher, so any edit in these four fields reruns
        // validateForm through afterTextChanged.
        lastName.addTextChangedListener(this)
        firstName.addTextChangedListener(this)
        dob.addTextChangedListener(this)
        mrn.addTextChangedListener(this)

        listOf(termsSwitch, privacySwitch, legalRightSwitch).forEach { switch ->
            switch.setOnCheckedChangeListener { _, _ ->
                onCheckedChanged()
            }
        }

        // Disabled until validateForm sees every required field filled and all three switches on.
        submitButton.isEnabled = false

        return fragmentView
    }


    private fun onCheckedChanged() {
        activity.hideKeyboard()
        validateForm()
    }

    override fun onDestroy() {
        super.onDestroy()
        alert?.dismiss()
    }

    /**
     * A field counts as filled when it has any characters, so whitespace alone passes. The MRN
     * counts only while the field is visible.
     */
    private fun validateForm () {
        submitButton.isEnabled = firstName.text.toString().isNotEmpty() &&
                lastName.text.toString().isNotEmpty() &&
                dob.text.toString().isNotEmpty() &&
                (mrn.visibility == View.GONE || mrn.text.toString().isNotEmpty()) &&
                termsSwitch.isChecked && privacySwitch.isChecked && legalRightSwitch.isChecked
    }

    override fun beforeTextChanged(s: CharSequence, start:Int, count:Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {
        validateForm()
    }

    override fun onTextChanged(s: CharSequence, start:Int, before:Int, count: Int) {}

    private fun submit() {
        // Disabled to stop repeat requests while the call is in flight; onFound turns it back on.
        submitButton.isEnabled = false
        activity.startActivityMeter()
        errorText.text = ""
        activity.hideKeyboard()
        val params = mutableMapOf(
                "first" to firstName.text.toString(),
                "last" to lastName.text.toString(),
                "birth_date" to User.dicomDateFormatter.format(dobCalendar.time)
        )
        if (mrn.visibility == View.VISIBLE) {
            params["mrn"] = mrn.text.toString()
        }
        Services.call(Services.API_FIND_PATIENT_PORTAL, "POST", activity.vanityHost, params, activity, ::onFound)
    }

    private fun processError(message: JsonObject, error: String) {
        errorText.setError(message, error)
    }

    /**
     * The checks run in order. A missing or non-Int study_count counts as 0 and means not found.
     * Next, both contacts missing or blank gives the second error. Otherwise a channel is usable
     * when it is non-blank and its dup flag is not 1. For example, an email with dup_email 1 and a
     * blank mobile_phone gives the third error. Only when some channel is usable is a Patient
     * built, using the DOB text in its display format.
     */
    internal fun onFound(success: Boolean, message: JsonObject, error: String) {
        if (success) {
            if ((message["study_count"] as? Int ?: 0) == 0) {
                showError("We have not found your imaging.\nPlease contact support.")
            } else if ((message["mobile_phone"] as? String)?.isBlank() != false && (message["email"] as? String)?.isBlank() != false) {
                showError("We found your imaging, but do not have your email address or cell phone number.\nPlease contact support to update your patient record.")
            // Neither contact channel is both present and unique
            } else if (((message["mobile_phone"] as? String)?.isBlank() != false || (message["dup_mobile_phone"] as? Int) == 1) &&
                    ((message["email"] as? String)?.isBlank() != false || (message["dup_email"] as? Int) == 1)) {
                showError("In order to use this service, you must have a unique cell phone or email address in your patient record.\nPlease contact support to update your patient record.")
            } else {
                val patient = Patient(firstName.text.toString(), lastName.text.toString(), dob.text.toString(), message)
                activity.showSendPinStep(patient)
            }
        } else {
            processError(message, error)
        }
        // Runs after every branch, so the button is re-enabled even after a successful lookup.
        activity.stopActivityMeter()
        submitButton.isEnabled = true
    }

    private fun showError(error: String?) {
        alert?.dismiss()
        val builder = AlertDialog.Builder(activity)
        // The title repeats the entered name and displayed DOB through the patient_greeting
        // string.
        builder.setTitle(resources.getString(R.string.patient_greeting, firstName.text, lastName.text, dob.text))
        builder.setMessage(error)
        builder.setPositiveButton("Ok") { dialog, _ ->
            dialog.cancel()
        }
        alert = builder.create()
        alert?.show()
    }

    private fun showDobPicker() {
        activity.hideKeyboard()
        // On a chosen date the calendar is updated first and the text second, so the
        // afterTextChanged this triggers validates the new date. The month is zero-based, matching
        // Calendar.set.
        val dialog = DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            dobCalendar.set(year, month, day)
            dob.setText(displayDateFormatter.format(dobCalendar.time))
        }, dobCalendar.get(Calendar.YEAR), dobCalendar.get(Calendar.MONTH), dobCalendar.get(Calendar.DAY_OF_MONTH))
        // Caps the picker at the current moment so no future birth date can be picked.
        dialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
        dialog.show()
    }
}
