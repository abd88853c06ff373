/*
 * Runs the login screen and the chain of server calls that follows a successful sign-in. The
 * screen offers password, PIN, link-password, SSO or saved-biometric input. After a login or PIN
 * response, agreement hashes fetched in parallel on an IO coroutine are compared in
 * onLoginAgreements. That method then either reopens registration in agreements-only mode or calls
 * doSettings. doSettings's handler calls doAccountList, whose handler starts StudyListActivity
 * with the shared session. Anonymous links from the launching intent take their own path of status
 * check, optional password and redirect. The flags showingPinPrompt, showingLinkPasswordPrompt,
 * usingSSO and foundSavedCredentials are read in that same priority order by both updateControls
 * and doLogin, so the visible controls and the action taken on the login button stay in step.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Account
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.SSO
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.User
import com.mibedor.ambra.services.Security
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.getServer
import com.mibedor.ambra.utils.AndroidBug5497Workaround
import com.mibedor.ambra.utils.DarkTheme
import com.mibedor.ambra.utils.buildActivityMeter
import com.mibedor.ambra.utils.getColorAmbraGold
import com.mibedor.ambra.utils.hideKeyboard
import com.mibedor.ambra.utils.isTabletScreen
import com.mibedor.ambra.utils.setError
import com.android.installreferrer.api.InstallReferrerClient
import com.beust.klaxon.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import me.aflak.libraries.dialog.FingerprintDialog
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Registered as the TextWatcher of both the username and password fields, so every edit
 * re-evaluates whether the login button may be enabled.
 */
class LoginActivity : FullScreenActivity(), TextWatcher{

   private lateinit var logoView: ImageView
   private lateinit var loginButton: Button
   private lateinit var patientPortalView: View
   private lateinit var patientPortalButton: Button
   private lateinit var errorMessage: TextView
   private lateinit var separatorPhysicians: View
   private lateinit var separatorPatients: View
   private lateinit var settingsButton: Button
   private lateinit var registerButton: Button
   private lateinit var username: EditText
   private lateinit var password: EditText
   private lateinit var pinInstructions: TextView

   /**
    * Counts failed PIN checks since promptPin last ran, because promptPin resets it to 0. The
    * third failure (count 3, which is greater than 2) throws the session away.
    */
   private var invalidPinCount = 0

   /**
    * Null when the system service is absent or is not a FingerprintManager, because the safe cast
    * yields null. It is passed as is to Security.supportsAnyBiometrics.
    */
   private var fingerprintManager: FingerprintManager? = null

   /**
    * Built in onCreate and rebuilt in onPause after being dismissed, so show and hide always act
    * on an initialized dialog.
    */
   private lateinit var activityMeter: AlertDialog

   /**
    * Created in onLoginAgreements or taken from an SSO or portal result. onResume clears it, so it
    * lives only for the current attempt.
    */
   private var session: Session? = null
   /**
    * Carries the session produced by an SSO or patient-portal result across the onResume that
    * Android runs after onActivityResult. Without it, onResume would null session while doSettings
    * and its handlers still rely on it.
    */
   private var sessionFrom: Session? = null
   /**
    * Server address from Services.getServer. It is reread on every resume, so a server chosen in
    * settings applies to the next request.
    */
   private lateinit var host: String
   private var sso: SSO? = null
   /**
    * Agreement hashes from the most recent onLoginAgreements call. They are sent as a JSON string
    * to RegisterActivity and compared against the login response.
    */
   private var md5: JsonObject? = null

   /**
    * Set from the RegisterActivity result. When true, the next onLoginAgreements posts the current
    * hashes through API_USER_SET instead of comparing them, and clears the flag so this happens
    * once.
    */
   private var needsAgreements = false
   /**
    * True only when a stored hash differs from the server's. It opens RegisterActivity in
    * agreements-only mode and stops doRegister from erasing saved credentials. The register button
    * resets it to false.
    */
   private var agreementsChanged = false
   /**
    * Cached copy of the SSO preference, refreshed in onResume before updateControls reads it.
    */
   private var usingSSO = false

   /**
    * Set by updateControls when the biometric branch applies. While true, doLogin shows the
    * biometric prompt instead of reading the text fields.
    */
   private var foundSavedCredentials = false

   private var isTablet: Boolean = false

   companion object {
      /**
       * Request codes that onActivityResult uses to tell apart results from registration, SSO,
       * patient portal and study list.
       */
      private const val REQUEST_CODE_REGISTRATION = 1
      private const val REQUEST_CODE_SSO = 2
      private const val REQUEST_CODE_PATIENT_PORTAL = 3
      private const val REQUEST_CODE_STUDY_LIST = 4

      // set when the session has expired, shown as an error on the next resume
      var expired = false

      /**
       * ctx must be an Activity because of the unchecked cast. FLAG_ACTIVITY_CLEAR_TOP closes
       * activities stacked above an existing LoginActivity in the task, so the expired flag is
       * then shown as an error by onResume.
       */
      fun expired(ctx: Context) {
         expired = true
         val activity = ctx as Activity
         val intent = Intent(ctx, LoginActivity::class.java)
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
         activity.startActivity(intent)
      }
   }

   /**
    * Prompt flags that take precedence over SSO and biometric login in updateControls and doLogin.
    * The PIN prompt wins over the link-password prompt.
    */
   private var showingPinPrompt = false
   private var showingLinkPasswordPrompt = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Installed first, so uncaught exceptions from the rest of setup and later callbacks on
        // threads without their own handler reach it.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler(this))

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val portalTag = preferences.getString(SettingsActivity.SETTING_PATIENT_PORTAL_VANITY, null)

        // The install referrer is queried only while no portal vanity is stored. The listener
        // receives the client and the preferences.
        if (portalTag == null) {
            val referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection(InstallReferrerListener(referrerClient, preferences))
        }

        setContentView(R.layout.activity_login)
        AndroidBug5497Workaround.assistActivity(this)

        logoView = findViewById(R.id.logoView)
        username = findViewById(R.id.emailText)
        password = findViewById(R.id.passwordText)
        loginButton = findViewById(R.id.login)
        patientPortalView = findViewById(R.id.patientPortal)
        patientPortalButton = findViewById(R.id.patientPortalButton)
        errorMessage = findViewById(R.id.errorText)
        settingsButton = findViewById(R.id.settings)
        registerButton = findViewById(R.id.register)
        pinInstructions = findViewById(R.id.pinInstructions)
        separatorPhysicians = findViewById(R.id.separatorPhysicians)
        separatorPatients = findViewById(R.id.separatorPatients)

        loginButton.setOnClickListener {
            doLogin()
        }

        patientPortalButton.setOnClickListener {
            doPatientPortal()
        }

        username.addTextChangedListener(this)
        password.addTextChangedListener(this)
        // Starts disabled. afterTextChanged enables it once the required fields hold text.
        loginButton.isEnabled = false

        isTablet = isTabletScreen()

        // Separators take the theme's primary text color, so they follow light or dark theme.
        arrayOf(separatorPhysicians, separatorPatients).forEach {
            it.setBackgroundColor(DarkTheme.resolveColorAttr(
                this,
                android.R.attr.textColorPrimary
            ))
        }

        fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager

        // LayoutParams margins are in pixels, so the tablet logo offset is 100 px, not dp.
        if (isTablet){
            (logoView.layoutParams as ConstraintLayout.LayoutParams).topMargin = 100
        }

        settingsButton.setOnClickListener {
            startSettingsActivity()
        }

        registerButton.setOnClickListener{
            // Clearing the flag makes registration open in full mode, and makes doRegister erase
            // saved credentials and refresh the controls.
            agreementsChanged = false
            doRegister()
        }

        // Remove all cookies unless SSO login is enabled.
        if(!useSSOLogin()){
            // Cookie removal runs asynchronously. The empty callback ignores its result.
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies {}
        }

        activityMeter = buildActivityMeter()

        host = Services.getServer(this)
        // The meter covers the portal-list request. Link handling and crash reporting wait inside
        // the callback, so they run only after this response, whether or not it succeeded.
        startActivityMeter()
        Services.call(
            Services.API_PATIENT_PORTAL_LIST,
            "GET",
            host,
            mapOf<String, String>(),
            this
        ) { success: Boolean, message: JsonObject, error: String? ->
            stopActivityMeter()
            if (success) {
                // Each portal's vanity is a comma-separated list, and the first non-blank tag is
                // used. For example, vanity " ,clinicA,clinicB" with name "" gives tag "clinicA"
                // and display "clinicA". A portal with no non-blank tag is dropped.
                val portalList = message.array<JsonObject>("portals")
                portalList?.let { pl ->
                    val vanityNamePairs = pl.map { p ->
                        val tags = (p["vanity"] as? String)?.split(",")
                        val tag = tags?.firstOrNull {
                            it.isNotBlank()
                        }

                        val name = p["name"] as? String
                        Pair(tag, name)
                    }.filter {
                        (it.first != null && !(it.first!!.isBlank()))
                    }

                    // An empty result becomes null, so the portal view stays hidden when no usable
                    // portal exists.
                    val pairsVanityDisplayName = if (vanityNamePairs.isEmpty()) null else vanityNamePairs
                    pairsVanityDisplayName?.let {
                        portals = it.map { portalVanity ->
                            val pvDisplay = portalVanity.second.let {
                                if (it.isNullOrBlank()) portalVanity.first else it
                            }
                            // Both !! hold: the filter removed null or blank tags, and a blank
                            // name falls back to the tag. toMap keeps the last entry for a
                            // repeated tag.
                            Pair(portalVanity.first!!, pvDisplay!!)
                        }.toMap()
                        patientPortalView.visibility = View.VISIBLE
                        // A previously stored vanity that is still in the list opens that portal
                        // directly. A blank stored value counts as none.
                        val portalTag = preferences
                            .getString(SettingsActivity.SETTING_PATIENT_PORTAL_VANITY, null)?.let {
                                if (it.isNotBlank()) it else null
                            }
                        portalTag?.let {
                            portals[it]?.let {
                                name ->
                                getPatientPortal(portalTag, name)
                            }
                        }
                    }
                }
            }

            // open a link passed in the launching intent
            intent.data?.let {
                startAnonymousLink(it)
            }

            // The crash extra causes crashMessage to be shown as the error text. A missing message
            // leaves the text empty.
            if (intent.getBooleanExtra("crash", false)) {
                updateErrorStatus(intent.getStringExtra("crashMessage"))
            }
        }
    }

    /**
     * Link URI and uuid are kept between the status, password and redirect steps, because each
     * callback reads them again.
     */
    private var anonLinkURI: Uri? = null
    private var anonLinkUUID: String? = null

    /**
     * Toggles the link-password prompt, clears any typed password and re-derives the visible
     * controls.
     */
    private fun promptLinkPassword(show: Boolean) {
        stopActivityMeter()
        showingLinkPasswordPrompt = show
        password.setText("")
        updateControls()
    }

    /**
     * Two link shapes are handled. A path starting with API_BASE plus API_LINK_EXTERNAL is
     * redirected with its u and v query parameters. Any other path must have exactly two segments,
     * for example "/s/abc" giving uuid "abc". Other shapes send no request.
     */
    private fun startAnonymousLink(link: Uri) {
        updateEnabledState(false)
        updateErrorStatus()
        promptLinkPassword(false)

        anonLinkURI = link

        // The request host comes from the link's authority, not from the configured server. A link
        // without an authority sends nothing.
        link.authority?.let { host ->
            val isExternal = link.path?.startsWith(Services.API_BASE + Services.API_LINK_EXTERNAL) ?: false
            if (isExternal) {
                startActivityMeter()
                val params = mutableMapOf<String, String>()
                // Only query parameters present in the link are forwarded. Absent ones are omitted
                // rather than sent empty.
                link.getQueryParameter("u")?.let {
                    params["u"] = it
                }
                link.getQueryParameter("v")?.let {
                    params["v"] = it
                }
                Services.redirect(
                    Services.API_LINK_EXTERNAL,
                    host,
                    params,
                    this,
                    StartAnonymousLinkRedirectHandler(this)
                )
            } else {
                val pathSegments = link.pathSegments
                if (pathSegments.size == 2) {
                    startActivityMeter()
                    anonLinkUUID = pathSegments[1]
                    Services.call(
                        Services.API_LINK_STATUS,
                        "GET",
                        host,
                        mapOf(Pair("uuid", anonLinkUUID!!)),
                        this,
                        AnonymousLinkStatusHandler(this)
                    )
                }
            }
        }
    }

    /**
     * Handles the result of a link redirect. On success, BaseLoginController.anonymousLink turns
     * the message into a session and study and this method opens the viewer. Its error callback
     * re-enters here with success false, so both failure paths re-enable the controls and show the
     * error.
     */
    fun onRedirect(success: Boolean, message: String, error: String) {
        if (success) {
            BaseLoginController.anonymousLink(message, this, { session, study ->
                promptLinkPassword(false)
                val intent = Intent(this, ViewerActivity::class.java)
                intent.putExtra("session", session as Serializable)
                intent.putExtra("study", study as Serializable)
                startActivity(intent)
            }, { onRedirect(false, "", it) })
        } else {
            stopActivityMeter()
            updateEnabledState(true)
            processError(JsonObject(), error)
        }
    }

    /**
     * Proceeds only when the link URI, its authority and the uuid are all present. It sends the
     * typed password with the uuid to API_LINK_SESSION.
     */
    private fun startAnonymousLinkPassword() {
        anonLinkURI?.let { link ->
            link.authority?.let { host ->
                anonLinkUUID?.let { uuid ->
                    hideKeyboard()
                    startActivityMeter()
                    Services.call(
                        Services.API_LINK_SESSION,
                        "GET",
                        host,
                        mapOf(
                            Pair("uuid", uuid),
                            Pair("password", password.text.toString())
                        ),
                        this,
                        AnonymousLinkSessionHandler(this)
                    )
                }
            }
        }
    }

    /**
     * has_password must be the Int 1 to require a password. A missing or non-Int value counts as
     * 0, so the link is redirected straight away using only the uuid.
     */
    fun onLinkStatus(success: Boolean, message: JsonObject, error: String?) {
        if (success) {
            if ((message["has_password"] as? Int ?: 0) == 1) {
                promptLinkPassword(true)
            } else {
                anonLinkURI?.let { link ->
                    link.authority?.let { host ->
                        anonLinkUUID?.let { uuid ->
                            Services.redirect(
                                Services.API_LINK_REDIRECT,
                                host,
                                mapOf(
                                    Pair("uuid", uuid)
                                ),
                                this,
                                LinkStatusRedirectHandler(this)
                            )
                        }
                    }
                }
            }
        } else {
            processError(message, error)
            stopActivityMeter()
        }
    }

    /**
     * After the link password is accepted, the redirect repeats both the uuid and the password.
     * The field must not be cleared between the two calls.
     */
    fun onLinkSession(success: Boolean, message: JsonObject, error: String?) {
        if (success) {
            anonLinkURI?.let { link ->
                link.authority?.let { host ->
                    anonLinkUUID?.let { uuid ->
                        startActivityMeter()
                        Services.redirect(
                            Services.API_LINK_REDIRECT,
                            host,
                            mapOf(
                                Pair("uuid", uuid),
                                Pair("password", password.text.toString())
                            ),
                            this,
                            LinkSessionRedirectHandler(this)
                        )
                    }
                }
            }
        } else {
            processError(message, error)
            stopActivityMeter()
        }
    }

    private fun checkForPasscode(): Boolean {
        return Security.isDeviceSecured(this)
    }

    private fun checkForEncryption(): Boolean {
        return Security.isDeviceEncryptionEnabled(this)
    }

    /**
     * The order matters: session is cleared first and then restored from sessionFrom. A session
     * handed back by SSO or the portal therefore survives exactly one resume. The csrf cookie is
     * reset so a new login starts without one.
     */
    override fun onResume() {
        super.onResume()

        // clear the old password
        password.setText("")
        session = null
        Services.csrfCookie = null
        if (sessionFrom != null) {
            session = sessionFrom
            sessionFrom = null
        }
        // The expired flag is consumed once, so the message appears only on the first resume after
        // expiry.
        if (expired) {
            expired = false
            errorMessage.text = resources.getString(R.string.session_expired)
        }
        if(checkForPasscode()) {
            checkForEncryption()
        }

        usingSSO = useSSOLogin()
        host = Services.getServer(this)

        // Must run after usingSSO is refreshed, because the SSO branch depends on it.
        updateControls()

        patientPortalButton.isEnabled = true
        patientPortalButton.setTextColor(getColorAmbraGold(this))
    }

    override fun onPause() {
        super.onPause()
        activityMeter.dismiss()
        activityMeter = buildActivityMeter()
    }

    /**
     * Chooses the control layout by priority: PIN prompt, link-password prompt, SSO, saved
     * biometric credentials, then plain username and password. The last branch always erases
     * stored credentials. Turning off biometrics or losing biometric support therefore forgets
     * them on the next refresh.
     */
    private fun updateControls() {
        username.isEnabled = true
        password.isEnabled = true
        if (showingPinPrompt) {
            username.visibility = View.GONE
            password.visibility = View.VISIBLE
            password.hint = "PIN"
            password.setText("")
            password.isEnabled = true
            // Stays disabled until afterTextChanged sees a non-blank PIN.
            loginButton.isEnabled = false
            loginButton.text = resources.getString(R.string.verify_pin)
            pinInstructions.visibility = View.VISIBLE
            registerButton.isEnabled = true
            registerButton.isClickable = true
        } else if (showingLinkPasswordPrompt) {
            username.visibility = View.GONE
            password.visibility = View.VISIBLE
            password.hint =  resources.getString(R.string.password)
            password.setText("")
            password.isEnabled = true
            loginButton.isEnabled = false
            loginButton.text = resources.getString(R.string.view_study)
            pinInstructions.visibility = View.GONE
            registerButton.isEnabled = true
            registerButton.isClickable = true
        } else if (usingSSO) {
            username.visibility = View.GONE
            password.visibility = View.GONE
            loginButton.isEnabled = true
            registerButton.isEnabled = false
            registerButton.isClickable = false
            registerButton.setTextColor(Color.GRAY)
            loginButton.text =  resources.getString(R.string.login)
            password.hint =  resources.getString(R.string.password)
            pinInstructions.visibility = View.GONE
        } else if (useBiometricLogin() &&
            Security.supportsAnyBiometrics(this, fingerprintManager) &&
            hasSavedCreds()) {
                foundSavedCredentials = true
                username.visibility = View.GONE
                password.visibility = View.GONE
                loginButton.isEnabled = true
                registerButton.isEnabled = true
                registerButton.isClickable = true
                registerButton.setTextColor(getColorAmbraGold(this))
                loginButton.text =  resources.getString(R.string.login)
                password.hint =  resources.getString(R.string.password)
                pinInstructions.visibility = View.GONE
        } else {
            foundSavedCredentials = false
            removeLoginCredentials()
            username.visibility = View.VISIBLE
            password.visibility = View.VISIBLE
            // Recomputed from the current fields, so text kept in the username field enables the
            // button only when a password is present too.
            loginButton.isEnabled = username.text.isNotEmpty() && password.text.isNotEmpty()
            registerButton.isEnabled = true
            registerButton.isClickable = true
            registerButton.setTextColor(getColorAmbraGold(this))
            loginButton.text =  resources.getString(R.string.login)
            password.hint =  resources.getString(R.string.password)
            pinInstructions.visibility = View.GONE
        }
    }

    /**
     * Affects the inputs, the login button and the portal button, but not the register or settings
     * buttons.
     */
    private fun updateEnabledState(state: Boolean) {
        username.isEnabled = state
        password.isEnabled = state
        loginButton.isEnabled = state
        patientPortalButton.isEnabled = state
        patientPortalButton.setTextColor(if (state) getColorAmbraGold(this) else Color.GRAY)
    }

    private fun removeLoginCredentials() {
        Security.removeData(this, "user")
        Security.removeData(this, "pass")
    }

    /**
     * Logs in with the stored values only when both user and pass are found. Otherwise nothing
     * happens.
     */
    fun biometricSuccess() {
        Security.getData(this, "user")?.let { name ->
            Security.getData(this, "pass")?.let { pass ->
                doLogin(name, pass)
            }
        }
    }

    private fun startActivityMeter() {
        // The meter is shown and hidden rather than recreated, so repeated calls reuse one dialog
        // until onPause replaces it.
        activityMeter.show()
    }

    private fun stopActivityMeter() {
        activityMeter.hide()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // no-op
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {
        // no-op
    }

    /**
     * In the PIN and link-password prompts the username field is hidden, so only the password
     * field must be non-blank. For example, PIN prompt with "1234" enables the button; blank
     * spaces do not.
     */
    override fun afterTextChanged(s: Editable) {
        loginButton.isEnabled = (username.text.toString().isNotBlank() ||
                showingPinPrompt || showingLinkPasswordPrompt) &&
                password.text.toString().isNotBlank()
    }

    private fun showAccountPicker(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(SettingsActivity.SETTING_SHOW_ACCOUNT_PICKER, false)
    }

    private fun sortOrder (): Int {
        // The preference is stored as a string and parsed here. An absent value defaults to "0",
        // which gives 0.
        return (PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SettingsActivity.SETTING_SORT_ORDER, "0"))?.toInt() ?: 0
    }

    private fun useBiometricLogin (): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(SettingsActivity.SETTING_USE_BIOMETRICS, false)
    }

    private fun useSSOLogin(): Boolean{
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(SettingsActivity.SETTING_USE_SSO, false)
    }

    /**
     * Both stored values must be non-empty. Any Throwable while reading them wipes both entries,
     * logs the message and reports false.
     */
    private fun hasSavedCreds (): Boolean {
        try {
            return (Security.getData(this, "user")?.isNotEmpty() ?: false) &&
                    (Security.getData(this, "pass")?.isNotEmpty() ?: false)
        } catch (e: Throwable) {
            Security.removeData(this, "user")
            Security.removeData(this, "pass")
            Logger.error("Problem getting key: " + e.localizedMessage)
            return false
        }
    }

    private fun getOrgLogin (): String? {
        // Returns "" when unset, which doLogin treats like no organization login.
        return PreferenceManager.getDefaultSharedPreferences(this)
            .getString(SettingsActivity.SETTING_ORG_LOGIN, "")
    }

    private fun processError(message: JsonObject, error: String?) {
        // A null error becomes "" before being passed to setError along with the response body.
        errorMessage.setError(message, error ?: "")
    }

    /**
     * Same priority order as updateControls, so the button always performs the action its current
     * layout shows.
     */
    private fun doLogin () {
        if (usingSSO){
            doSSO()
        } else if (showingPinPrompt) {
            doPin()
        } else if (showingLinkPasswordPrompt) {
            startAnonymousLinkPassword()
        } else if (foundSavedCredentials) {
            showBiometricPrompt()
        } else {
            doLogin(username.text.toString(), password.text.toString())
        }
    }

    /**
     * SSO starts only when the device is both secured and encrypted. When both are missing, the
     * encryption message is written second and replaces the passcode message.
     */
    private fun doSSO(){
        updateErrorStatus()
        if (checkForEncryption() && checkForPasscode()) {
            startActivityMeter()
            startSSOActivity()
        } else {
            if (! checkForPasscode()) {
                errorMessage.text = resources.getString(R.string.requires_passcode)
            }

            if (! checkForEncryption()) {
                if (Security.isDeviceEncryptionUsingDefaultKey(this)){
                    errorMessage.text = resources.getString(R.string.using_default_encryption)
                } else {
                    errorMessage.text = resources.getString(R.string.requires_encryption)
                }
            }

        }
    }


    /**
     * The login runs only on a secured, encrypted device, and is otherwise answered with the same
     * messages as doSSO. The agreements request runs concurrently with the login request so its
     * result is usually ready when login succeeds.
     */
    private fun doLogin (username: String, password: String) {
        if (checkForPasscode() && checkForEncryption()) {
            this.hideKeyboard()
            updateEnabledState(false)

            val params = mutableMapOf<String, String>()
            params["email"] = username
            params["password"] = password

            // A non-blank organization login switches the request to vanity form. For example, org
            // "clinic1" and user "a@b" send {password, vanity=clinic1, login=a@b} with no email
            // key.
            getOrgLogin()?.let {
                if (!it.isBlank()) {
                    params["vanity"] = it
                    params["login"] = username
                    params.remove("email")
                }
            }

            updateErrorStatus()
            startActivityMeter()

            // Started before the login call so both requests run in parallel. The Deferred is
            // awaited only on success.
            val agreementsFuture = CoroutineScope(Dispatchers.IO).async {
                val server = Services.getServer(this@LoginActivity)
                Services.getAgreements(server, this@LoginActivity)
            }

            Services.call(
                Services.API_SESSION_LOGIN,
                "POST",
                this.host,
                params,
                this
            ) { success: Boolean, message: JsonObject, error: String? ->

                if (success) {
                    // The Deferred is awaited in a Main-dispatcher coroutine, so the wait suspends
                    // instead of blocking, and the work after it runs on the UI thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        awaitLoginAgreementsForLogin(message, agreementsFuture)
                    }
                } else {
                    // On failure, stored credentials are dropped. If they came from a saved
                    // biometric login, the controls fall back to manual entry before the error is
                    // shown.
                    updateEnabledState(true)
                    removeLoginCredentials()
                    if (foundSavedCredentials) {
                        foundSavedCredentials = false
                        removeLoginCredentials()
                        updateControls()
                    }
                    processError(message, error)
                    stopActivityMeter()
                }
            }
        } else {
            if (!checkForPasscode()) {
                errorMessage.text = resources.getString(R.string.requires_passcode)
            }
            if (!checkForEncryption()) {
                if (Security.isDeviceEncryptionUsingDefaultKey(this)) {
                    errorMessage.text = resources.getString(R.string.using_default_encryption)
                } else {
                    errorMessage.text = resources.getString(R.string.requires_encryption)
                }
            }
        }
    }

    private fun updateErrorStatus () {
        updateErrorStatus(null)
    }

    private fun updateErrorStatus (message: String?) {
        errorMessage.text = message ?: ""
    }

    private fun saveLoginCredentials(username: String, password: String) {
        Security.setData(this, "user", username)
        Security.setData(this, "pass", password)
    }

    /**
     * Finishes a login once both the login response and the agreement hashes are available.
     * Credentials are saved from the fields only when biometrics are enabled and supported and
     * nothing is stored yet. An existing session, such as one from SSO, is reused rather than
     * rebuilt.
     */
    fun onLoginAgreements(message: JsonObject, messageMD5: JsonObject) {
        md5 = messageMD5
        val useBiometric = useBiometricLogin()
        if (useBiometric && Security.supportsAnyBiometrics(this, fingerprintManager) && !hasSavedCreds()) {
            saveLoginCredentials(username.text.toString(), password.text.toString())
        }

        val user = User(message)
        if (session == null) {
            session = Session(message, user)
        }

        session?.run{
            host = this@LoginActivity.host
            showAccounts = showAccountPicker()
            sortOrder = sortOrder()
            // Published globally before any follow-up call, so later Services requests see this
            // session.
            Services.currentSession = this

            runOnUiThread{
                updateErrorStatus()
            }

            var needsPin = false
            var changed = false

            // pin_required is read through toString().toInt(). Only the value 1 triggers the PIN
            // prompt.
            message.get("pin_required")?.let { pinRequired ->
                needsPin = pinRequired.toString().toInt() == 1
            }

            runOnUiThread {
                if (needsPin) {
                    promptPin(true)
                } else if (needsAgreements) {
                    // Cleared before the request, so a later login compares hashes again instead
                    // of re-posting them.
                    needsAgreements = false
                    val params = mutableMapOf<String, String>()
                    params["sid"] = sid
                    params["uuid"] = this.user.uuid
                    // These casts require terms, privacy and indicator to be present as strings in
                    // the fetched hashes.
                    params["terms_md5"] = messageMD5["terms"] as String
                    params["privacy_md5"] = messageMD5["privacy"] as String
                    params["indicator_md5"] = messageMD5["indicator"] as String

                    Services.call(
                        Services.API_USER_SET,
                        "POST",
                        this@LoginActivity.host,
                        params,
                        this@LoginActivity
                    ) { success: Boolean, message: JsonObject, error: String? ->
                        onUpdate(success, message, error)
                    }
                } else {
                    // check whether any of the agreements have changed

                    md5?.let {
                        // A hash counts as changed only when both the fetched value and the login
                        // response carry it and they differ. For example, terms "a1" against
                        // terms_md5 "b2" sets changed, while a missing terms_md5 leaves it false.
                        it["terms"]?.let { term ->
                            message["terms_md5"]?.let { _term ->
                                if ((_term as String) != (term as String)) {
                                    changed = true
                                }
                            }
                        }
                        it["privacy"]?.let { privacy ->
                            message["privacy_md5"]?.let { _privacy ->
                                if ((_privacy as String) != (privacy as String)) {
                                    changed = true
                                }
                            }
                        }
                        it["indicator"]?.let { indicator ->
                            message["indicator_md5"]?.let { _indicator ->
                                if ((_indicator as String) != (indicator as String)) {
                                    changed = true
                                }
                            }
                        }
                    }

                    // Changed agreements send the user back to registration in agreements-only
                    // mode with the controls re-enabled. Otherwise the settings and account calls
                    // follow.
                    if (changed) {
                        agreementsChanged = true
                        updateEnabledState(true)
                        stopActivityMeter()
                        doRegister()
                    } else {
                        doSettings(this)
                    }
                }
            }
        }
    }

    /**
     * Result of posting agreement hashes. On success it continues to doSettings with the session
     * built in onLoginAgreements.
     */
    private fun onUpdate(success: Boolean, message: JsonObject, error: String?) {
        if (success) {
            doSettings(session!!)
        } else {
            updateEnabledState(true)
            removeLoginCredentials()
            if (foundSavedCredentials) {
                foundSavedCredentials = false
                removeLoginCredentials()
                updateControls()
            }
            processError(message, error)
            stopActivityMeter()
        }
    }

    /**
     * Stored credentials are kept only when reopening registration for changed agreements. A plain
     * registration erases them and resets the controls first.
     */
    private fun doRegister() {
        if (! agreementsChanged) {
            removeLoginCredentials()
            updateControls()
        }
        startRegisterActivity()
    }

    private fun doSettings(session: Session) {
        // Set again here because SSO and portal results reach doSettings without passing through
        // onLoginAgreements.
        Services.currentSession = session
        Services.call(
            Services.API_SETTING_GET_ALL,
            "GET",
            host,
            mapOf(
                Pair("sid", session.sid)
            ),
            this,
            SettingsHandler(this)
        )
    }

    /**
     * Copies per-user settings into the session, then requests the account list. The account list
     * is requested even when the settings object is missing, as long as a session exists.
     */
    fun onSettings(success: Boolean, message: JsonObject, error: String?) {
        if (success) {
            session?.let { s ->
                message.obj("settings")?.let {
                    s.user.defaultAccount = it["user_default_organization"] as? String ?: ""
                    // Each key starting with user_default_worklist_view becomes an entry keyed by
                    // the rest of the key. For example, "user_default_worklist_view_x" with "list"
                    // maps "_x" to "list". Non-string values become "".
                    s.user.defaultWorklistMapping = (it.keys.filter {
                        key -> key.startsWith("user_default_worklist_view")
                    }.map {
                        key -> Pair(key.substring("user_default_worklist_view".length), it[key] as? String ?: "")
                    }.toMap())
                }

                message.obj("settings")?.get("user_default_date_format")?.let {
                    // Only "DD" is rewritten. For example, "YYYY-MM-DD" becomes "YYYY-MM-dd".
                    s.user.dateFormat = it.toString().replace("DD", "dd")
                }

                doAccountList()
            }
        } else {
            stopActivityMeter()
            processError(message, error)
        }
    }

    /**
     * Requests accounts with a fixed field list and permissions. It relies on session being
     * non-null, as set by the earlier chain steps.
     */
    private fun doAccountList() {
        val params = mutableMapOf<String, String>()
        params["sid"] = session!!.sid
        // The field list is sent as a JSON array inside a single string parameter.
        params["fields.account"] = "[\"uuid\",\"name\",\"role_id\",\"settings\",\"namespace_id\"]"
        params["permissions"] = "1"
        Services.call(
            Services.API_ACCOUNT_LIST,
            "GET",
            host,
            params,
            this,
            AccountListHandler(this)
        )
    }

    /**
     * Adds each returned account to the session. The account whose uuid matches the user's default
     * becomes current. With no accounts, PHR_ACCOUNT is added, and with no match the first account
     * is used, so a current account is always set before the study list opens. No navigation
     * occurs if the response has no accounts array.
     */
    fun onAccountList(success: Boolean, message: JsonObject, error: String?) {
        if (success) {
            session?.let{ s ->
                message.array<JsonObject>("accounts")?.let { accountArr ->
                    for (account in accountArr) {
                        val a = Account(account)
                        s.accounts += a
                        if (a.uuid == s.user.defaultAccount) {
                            s.currentAccount = a
                        }
                    }
                    if (s.accounts.isEmpty()) {
                        s.accounts += Account.PHR_ACCOUNT
                    }
                    if (s.currentAccount == null) {
                        s.currentAccount = s.accounts[0]
                    }

                    s.orderAccounts()

                    stopActivityMeter()
                    startStudyListActivity()
                }
            }
        } else {
            stopActivityMeter()
            processError(message, error)
        }
    }

    /**
     * Started for a result so a logout URL returned by the study list can be handled in
     * onActivityResult.
     */
    private fun startStudyListActivity() {
        val intent = Intent(this, StudyListActivity::class.java)
        intent.putExtra("session", session as Serializable)
        startActivityForResult(intent, REQUEST_CODE_STUDY_LIST)
    }

    private fun startSettingsActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    private fun startRegisterActivity() {
        val intent = Intent(this, RegisterActivity::class.java)
        intent.putExtra("agreementsOnlyMode", agreementsChanged)
        intent.putExtra("md5", md5?.toJsonString())
        session?.let { intent.putExtra("session", it as Serializable) }
        startActivityForResult(intent, REQUEST_CODE_REGISTRATION)
    }

    private fun startSSOActivity(){
        // Each SSO attempt gets a fresh random id wrapped in an SSO object passed to SSOActivity.
        val id = UUID.randomUUID().toString()
        sso = SSO(id)
        val intent = Intent(this, SSOActivity::class.java)
        intent.putExtra("sso", sso as Serializable)
        startActivityForResult(intent, REQUEST_CODE_SSO)
    }


    /**
     * SSOActivity is reused for logout, receiving only the logout URL and no request code.
     */
    private fun startLogoutActivity(logoutUrl: String) {
        val intent = Intent(this, SSOActivity::class.java)
        intent.putExtra("logoutUrl", logoutUrl)
        startActivity(intent)
    }


    /**
     * Routes results by request code. Registration may trigger a fresh login. SSO and portal
     * results either continue the chain with the returned session or report failure. The study
     * list may hand back a logout URL.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_REGISTRATION -> {
                // When registration reports that agreements are needed, the returned credentials
                // are filled in and a login starts at once. With needsAgreements set, that login
                // posts the accepted hashes.
                data?.let {
                    this.needsAgreements = it.getBooleanExtra("needsAgreements", false)
                    if (this.needsAgreements) {
                        removeLoginCredentials()
                        username.setText(it.getStringExtra("username"))
                        password.setText(it.getStringExtra("password"))
                        loginButton.isEnabled =
                            username.text.toString().isNotBlank() && password.text.toString()
                                .isNotBlank()
                        doLogin(username.text.toString(), password.text.toString())
                    }
                }
            }
            REQUEST_CODE_SSO ->{
                if(data != null){
                    // A missing or non-Session extra leaves session null and falls through to the
                    // failure message below.
                    session = data.getSerializableExtra("session") as? Session
                    session?.run {
                        host = Services.getServer(this@LoginActivity)
                        showAccounts = showAccountPicker()
                        sortOrder = sortOrder()
                        ssoLogin = true
                        // Stored in sessionFrom so the onResume that follows keeps this session
                        // instead of clearing it.
                        sessionFrom = this
                        updateErrorStatus()
                        updateEnabledState(false)
                        sso = null
                        startActivityMeter()
                        doSettings(this)
                        // Returns from onActivityResult, skipping the failure handling and the
                        // later sso reset, since sso was already cleared above.
                        return
                    }
                    updateErrorStatus("SSO login failed")
                    stopActivityMeter()
                    updateControls()
                }
                sso = null
            }

            // Same pattern as SSO, but accounts are never offered for choice in a portal session.
            // A null result instead blanks the stored vanity so the portal is not reopened on the
            // next launch.
            REQUEST_CODE_PATIENT_PORTAL -> {
                data?.let {
                    startActivityMeter()
                    session = data.getSerializableExtra("session") as? Session
                    session?.run {
                        updateEnabledState(false)
                        showAccounts = false
                        sortOrder = sortOrder()
                        portalLogin = true
                        sessionFrom = this
                        updateErrorStatus()
                        doSettings(this)
                        return
                    }

                    updateErrorStatus("Portal login failed")
                    stopActivityMeter()
                    updateControls()

                } ?: run {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().run{
                        putString(SettingsActivity.SETTING_PATIENT_PORTAL_VANITY, "")
                        commit()
                    }
                }
            }

            REQUEST_CODE_STUDY_LIST -> {
                (data?.getSerializableExtra("logoutUrl") as? String)?.let { logoutUrl ->
                    startLogoutActivity(logoutUrl)
                }
            }
        }
    }

    /**
     * Toggles the PIN prompt, resets the failure count, clears the field and re-derives the
     * controls.
     */
    private fun promptPin(show: Boolean) {
        stopActivityMeter()
        showingPinPrompt = show
        invalidPinCount = 0
        password.setText("")
        updateControls()
    }

    /**
     * Sends the typed PIN with the session id while the agreements are fetched in parallel. With
     * no session, the request goes out without pin or sid.
     */
    private fun doPin() {
        startActivityMeter()

        val agreementsFuture = CoroutineScope(Dispatchers.IO).async {
            val server = Services.getServer(this@LoginActivity)
            Services.getAgreements(server, this@LoginActivity)
        }


        val params = mutableMapOf<String, String>()
        val server = Services.getServer(this)
        session?.let { sess ->
            params["pin"] = password.text.toString()
            params["sid"] = sess.sid
        }
        Services.call(
            Services.API_SESSION_PIN,
            "GET",
            server,
            params,
            this
        ) { success: Boolean, message: JsonObject, error: String? ->
            if (success) {
                promptPin(false)
                CoroutineScope(Dispatchers.Main).launch {
                    awaitLoginAgreementsForPin(message, agreementsFuture)
                }
            } else {
                // The first two failures only show the error. The third drops the session and
                // stored credentials and returns to the normal login controls. promptPin(false)
                // also resets the count to 0.
                invalidPinCount++
                if (invalidPinCount > 2) {
                    session = null
                    promptPin(false)
                    removeLoginCredentials()
                    updateErrorStatus()
                    updateControls()
                } else {
                    processError(message, error)
                    stopActivityMeter()
                }
            }
        }
    }

    /**
     * Called on cancel or on any biometric error. It forgets saved credentials so the next layout
     * asks for username and password, then shows err.
     */
    fun biometricFailed(err: String) {
        foundSavedCredentials = false
        removeLoginCredentials()
        updateControls()
        updateErrorStatus(err)
    }

    /**
     * From API 28 (P) the platform BiometricPrompt is used. Older releases use the
     * FingerprintDialog library. Both the cancel button and a cancellation signal call
     * biometricFailed, so cancelling resets saved credentials.
     */
    private fun showBiometricPrompt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fun getCancellationSignal(): CancellationSignal {
                val cancellationSignal = CancellationSignal()
                cancellationSignal.setOnCancelListener { biometricFailed("") }
                return cancellationSignal
            }

            val executor: Executor = mainExecutor
            val biometricPrompt: BiometricPrompt = BiometricPrompt.Builder(this)
                    .setTitle("Sign In")
                    .setSubtitle("Biometric Sign In for \"Ambra\"")
                    .setDescription("Click Cancel to Reset")
                    .setNegativeButton("Cancel", executor
                    ) { _, _ -> biometricFailed("") }
                    .build()
            biometricPrompt.authenticate(getCancellationSignal(), executor,
                    BiometricAuthenticationCallback(this))
        } else {
            FingerprintDialog
                    .initialize(this)
                    .title("Sign In")
                    .message("Fingerprint Sign In for \"Ambra\"")
                    .callback(FingerprintDialogResultCallback(this))
                    .show()
        }
    }

    /**
     * Vanity tag mapped to display name, filled from the portal list response. Until then the
     * picker is empty.
     */
    private var portals = mapOf<String, String>()

    /**
     * Shows a picker of portal names. The list is sorted by vanity, then by name, and the click
     * index refers to that same sorted list, so the adapter and the click handler must use the
     * same ordering.
     */
    private fun doPatientPortal() {
        updateErrorStatus()

        AlertDialog.Builder(this).run {
            setTitle(resources.getString(R.string.select_facility))

            val list = portals.toList()
                .sortedWith(compareBy({ (k, _) -> k }, { (_, v) -> v }))
            val arrayAdapter = AccountListAdapter(
                this@LoginActivity,
                R.layout.account_picker_row,
                list.map {v -> v.second}
            )

            val clickLambda = DialogInterface.OnClickListener {
                    dialog, which ->
                list[which].run {
                    getPatientPortal(this.first, this.second)
                }

                dialog.dismiss()
            }

            setAdapter(arrayAdapter, clickLambda)
            setNegativeButton(resources.getString(R.string.cancel), null)
            create().show()
        }
    }

    /**
     * Fetches the organization's portal settings. When enable_patient_portal is "1", the vanity is
     * stored and the portal activity opens. Otherwise the stored vanity is blanked and an error is
     * shown. The meter is hidden after every outcome.
     */
    private fun getPatientPortal(vanity: String, accountName: String) {
        startActivityMeter()
        val params = mutableMapOf<String, String>()
        params["vanity"] = vanity
        params["settings"] = "enable_patient_portal,require_mrn_for_patient_portal,ui_json"
        params["brand_settings"] = "ui_json"

        Services.call(
            Services.API_ACCOUNT_SETTINGS,
            "POST",
            host,
            params,
            this
        ) { success: Boolean, message: JsonObject, error: String? ->
            if (success) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                val enabled = message["enable_patient_portal"] ?: ""
                if (enabled  == "1") {
                    preferences.edit().run{
                        putString(SettingsActivity.SETTING_PATIENT_PORTAL_VANITY, vanity)
                        commit()
                    }
                    // A missing flag becomes "", so only an explicit "1" requires an MRN.
                    val mrnRequired = (message["require_mrn_for_patient_portal"] ?: "") == "1"
                    val uiJson = message["ui_json"] as String
                    startPatientPortalActivity(vanity, accountName, mrnRequired, uiJson)
                } else {
                    preferences.edit().run{
                        putString(SettingsActivity.SETTING_PATIENT_PORTAL_VANITY, "")
                        commit()
                    }
                    updateErrorStatus("This feature is not enabled for this organization.")
                }
            } else {
                processError(message, error)
            }

            stopActivityMeter()
        }
    }

    /**
     * Started for a result so the returned session, or its absence, is handled under
     * REQUEST_CODE_PATIENT_PORTAL.
     */
    private fun startPatientPortalActivity(vanity: String, accountName: String, mrnRequired: Boolean, uiJson: String) {
        val intent = Intent(this, PatientPortalActivity::class.java)
        intent.putExtra("mrnRequired", mrnRequired)
        intent.putExtra("vanity", vanity)
        intent.putExtra("accountName", accountName)
        intent.putExtra("uiJson", uiJson)
        startActivityForResult(intent, REQUEST_CODE_PATIENT_PORTAL)
    }
}
