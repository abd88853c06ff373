/*
 * Collects sign-up details and three agreement consents and posts them to the server, or, in
 * agreements-only mode, posts only the current agreement hashes for an existing session. onCreate
 * wires the views, listeners and intent extras. Every text edit or switch toggle reruns
 * validateForm to decide whether the submit button is enabled. register then runs the stricter
 * validatePassword check and calls Services.call with onRegister or onUpdate as the callback. The
 * activity meter dialog is shown while a call is pending and hidden by those callbacks, and a
 * successful registration hands the entered credentials back to the launching activity.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.getServer
import com.mibedor.ambra.utils.buildActivityMeter
import com.mibedor.ambra.utils.getFormattedText
import com.mibedor.ambra.utils.hideKeyboard
import com.mibedor.ambra.utils.setError
import com.mibedor.ambra.utils.stripUnderlines
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader

/**
 * Implements TextWatcher so the activity itself listens to all five text fields; only
 * afterTextChanged does any work.
 */
class RegisterActivity : FullScreenActivity(), TextWatcher {

    private lateinit var activityMeter: AlertDialog
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var passwordVerify: EditText
    private lateinit var errorText: TextView
    private lateinit var termsSwitch: Switch
    private lateinit var privacySwitch: Switch
    private lateinit var useSwitch: Switch
    private lateinit var registerButton: Button
    private lateinit var cancelButton: TextView
    private lateinit var agreementsText: TextView
    private lateinit var termsOfUse: TextView
    private lateinit var privacyPolicy: TextView
    private lateinit var supportButton: TextView
    private lateinit var indicationsForUse: TextView
    /**
     * Parsed from the "md5" intent extra; register reads its "terms", "privacy" and "indicator"
     * entries as strings. It stays null when the extra is absent.
     */
    private var md5: JsonObject? = null
    /**
     * Read from the "session" extra with a safe cast, so it is null if the extra is missing or of
     * another type.
     */
    private var session: Session? = null
    /**
     * Set from the "agreementsOnlyMode" extra; it decides field visibility, the button label,
     * which inputs validateForm requires and which API register calls.
     */
    private var agreementsOnlyMode = false

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        setContentView(R.layout.activity_registration)

        password = findViewById(R.id.password)
        passwordVerify = findViewById(R.id.passwordVerify)

        email = findViewById(R.id.email)
        firstName = findViewById(R.id.firstName)
        lastName = findViewById(R.id.lastName)
        termsOfUse = findViewById(R.id.termsOfUseButton)
        privacyPolicy = findViewById(R.id.privacyPolicyButton)
        indicationsForUse = findViewById(R.id.indicationsForUseButton)

        // LinkMovementMethod lets taps on the links inside these TextViews be followed.
        termsOfUse.movementMethod = LinkMovementMethod()
        privacyPolicy.movementMethod = LinkMovementMethod()
        indicationsForUse.movementMethod = LinkMovementMethod()

        registerButton = findViewById(R.id.registerButton)
        errorText = findViewById(R.id.errorText)

        termsSwitch = findViewById(R.id.termsOfUseSwitch)
        privacySwitch = findViewById(R.id.privacyPolicySwitch)
        useSwitch = findViewById(R.id.indicationsForUseSwitch)

        supportButton = findViewById(R.id.supportButton)
        supportButton.movementMethod = LinkMovementMethod()

        registerButton.setOnClickListener { register() }

        agreementsText = findViewById(R.id.agreementsText)

        // The link texts come from string resources formatted with the current server, so the
        // links follow whichever server Services.getServer returns.
        val server = Services.getServer(this)
        termsOfUse.text = resources.getFormattedText(R.string.terms_of_user_link, server)
        privacyPolicy.text = resources.getFormattedText(R.string.privacy_policy_link, server)
        indicationsForUse.text = resources.getFormattedText(R.string.indications_for_use_link, server)
        termsOfUse.setLinkTextColor(ContextCompat.getColor(this, R.color.AmbraLinkColor))
        privacyPolicy.setLinkTextColor(ContextCompat.getColor(this, R.color.AmbraLinkColor))
        indicationsForUse.setLinkTextColor(ContextCompat.getColor(this, R.color.AmbraLinkColor))
        supportButton.setLinkTextColor(Color.WHITE)
        termsOfUse.stripUnderlines()
        privacyPolicy.stripUnderlines()
        indicationsForUse.stripUnderlines()
        supportButton.stripUnderlines()

        // All five fields share this activity as their watcher, so any edit re-evaluates the whole
        // form.
        password.addTextChangedListener(this)
        passwordVerify.addTextChangedListener(this)
        email.addTextChangedListener(this)
        lastName.addTextChangedListener(this)
        firstName.addTextChangedListener(this)

        termsSwitch.setOnCheckedChangeListener { _, _ ->
            hideKeyboard()
            validateForm()
        }
        privacySwitch.setOnCheckedChangeListener { _, _ ->
            hideKeyboard()
            validateForm()
        }
        useSwitch.setOnCheckedChangeListener { _, _ ->
            hideKeyboard()
            validateForm()
        }

        cancelButton = findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener {
            // activityMeter is assigned further down in onCreate, but this click can only run
            // after onCreate returns, so the lateinit field is set by then.
            activityMeter.dismiss()
            finish()
        }

        activityMeter = buildActivityMeter()

        // The button starts disabled because the listeners above only fire on a change, not for
        // the initial empty state.
        registerButton.isEnabled = false

        agreementsOnlyMode = intent.getBooleanExtra("agreementsOnlyMode", false)
        session = intent.getSerializableExtra("session") as? Session
        // The extra holds JSON text that Klaxon turns into an object; md5 stays null when the
        // extra is missing.
        intent.getStringExtra("md5")?.let { text ->
            md5 = Klaxon().parseJsonObject(StringReader(text))
        }
    }

    override fun onResume() {
        super.onResume()

        // INVISIBLE rather than GONE keeps the hidden fields' space in the layout.
        firstName.visibility = if (agreementsOnlyMode) View.INVISIBLE else View.VISIBLE
        lastName.visibility = if (agreementsOnlyMode) View.INVISIBLE else View.VISIBLE
        email.visibility = if (agreementsOnlyMode) View.INVISIBLE else View.VISIBLE
        password.visibility = if (agreementsOnlyMode) View.INVISIBLE else View.VISIBLE
        passwordVerify.visibility = if (agreementsOnlyMode) View.INVISIBLE else View.VISIBLE
        agreementsText.visibility = if (agreementsOnlyMode) View.VISIBLE else View.INVISIBLE
        if (agreementsOnlyMode) {
            registerButton.text = resources.getString(R.string.update)
        } else {
            registerButton.text = resources.getString(R.string.register)
        }
    }

    override fun onPause() {
        super.onPause()

        // The meter is dismissed when paused, and a new one is built so the next show has a fresh
        // dialog.
        activityMeter.dismiss()
        activityMeter = buildActivityMeter()
    }

    /**
     * Checks only that fields are non-empty and switches are on; content rules such as email
     * format and password strength are left to validatePassword at submit time.
     */
    private fun validateForm() {
        if (agreementsOnlyMode) {
            registerButton.isEnabled = termsSwitch.isChecked &&
                    privacySwitch.isChecked &&
                    useSwitch.isChecked
        } else {
            registerButton.isEnabled = firstName.text.isNotEmpty() &&
                    lastName.text.isNotEmpty() &&
                    email.text.isNotEmpty() &&
                    password.text.isNotEmpty() &&
                    passwordVerify.text.isNotEmpty() &&
                    termsSwitch.isChecked &&
                    privacySwitch.isChecked &&
                    useSwitch.isChecked
        }
    }

    /**
     * Returns the first failing message, or null when all checks pass. For example "abcdef12"
     * passes length 8, 2 digits and 6 letters and then needs an identical confirmation; "abcdefg1"
     * stops at "Password must have 2 numbers".
     */
    private fun validatePassword(): String? {
        if (!validateEmail(email.text.toString())) {
            return "Not a valid email address"
        }

        if (password.text.toString().length < 8) {
            return "The password must be 8 or more characters long"
        }

        var numbers = 0
        // Character.isDigit and isLetter accept any Unicode digit or letter, not only ASCII.
        for (i in 0 until password.text.toString().length) {
            if (Character.isDigit(password.text.toString()[i])) {
                numbers++
            }
        }
        if (numbers < 2) {
            return "Password must have 2 numbers"
        }

        var letters = 0
        for (i in 0 until password.text.toString().length) {
            if (Character.isLetter(password.text.toString()[i])) {
                letters++
            }
        }
        if (letters < 2) {
            return "Password must have 2 letters"
        }

        if (password.text.toString() != passwordVerify.text.toString()) {
            return "Confirm password must match"
        }

        return null
    }

    private fun validateEmail(target: CharSequence): Boolean {
        // An empty target returns false without reaching the pattern match.
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    private fun startActivityMeter() {
        activityMeter.show()
    }

    private fun stopActivityMeter() {
        // hide, unlike dismiss, keeps the dialog so startActivityMeter can show it again.
        activityMeter.hide()
    }

    override fun afterTextChanged(s: Editable) {
        validateForm()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    private fun register() {
        errorText.text = ""
        hideKeyboard()
        val server = Services.getServer(this)
        if (agreementsOnlyMode) {
            // Disabling before the request stops a second tap from sending a duplicate; the
            // callbacks do not re-enable it, only the next edit or toggle through validateForm
            // does.
            registerButton.isEnabled = false
            startActivityMeter()

            val attrs = mutableMapOf<String, String>()
            // With no session, sid and uuid are simply left out of the request.
            session?.let { session ->
                attrs["sid"] = session.sid
                attrs["uuid"] = session.user.uuid
            }
            md5?.let { md5 ->
                attrs["terms_md5"] = md5["terms"] as String
                attrs["privacy_md5"] = md5["privacy"] as String
                attrs["indicator_md5"] = md5["indicator"] as String
            }
            Services.call(Services.API_USER_SET, "POST", server, attrs, this, ::onUpdate)
        } else {
            // On a validation failure the message is logged and shown, and the button stays
            // enabled because nothing has been sent.
            val result = validatePassword()
            if (result != null) {
                Logger.error(result)
                errorText.text = result
                return
            }

            registerButton.isEnabled = false
            startActivityMeter()

            val attrs = mutableMapOf<String, String>()
            attrs["first"] = firstName.text.toString()
            attrs["last"] = lastName.text.toString()
            attrs["email"] = email.text.toString()
            attrs["password"] = password.text.toString()
            // These flags can be sent as "1" unconditionally because the button is only enabled
            // while all three switches are checked.
            attrs["tos"] = "1"
            attrs["hip"] = "1"
            attrs["ifu"] = "1"
            Services.call(Services.API_USER_JOIN, "POST", server, attrs, this, ::onRegister)
        }
    }

    /**
     * Hands both the server message and the error string to the setError extension, which fills
     * errorText.
     */
    private fun processError(message: JsonObject, error: String) {
        errorText.setError(message, error)
    }

    /**
     * Either way the meter is hidden first; success closes the activity, failure keeps it open
     * with the error shown.
     */
    private fun onUpdate(success: Boolean, message: JsonObject, error: String) {
        if (success) {
            stopActivityMeter()
            finish()
        } else {
            stopActivityMeter()
            processError(message, error)
        }
    }

    private fun onRegister(success: Boolean, message: JsonObject, error: String) {
        if (success) {
            // The entered email and password, plus needsAgreements set to true, go back to the
            // launching activity through the result intent before finishing.
            val intent = Intent()
            intent.putExtra("username", email.text.toString())
            intent.putExtra("password", password.text.toString())
            intent.putExtra("needsAgreements", true)
            setResult(Activity.RESULT_OK, intent)

            stopActivityMeter()
            finish()
        } else {
            stopActivityMeter()
            processError(message, error)
        }
    }
}
