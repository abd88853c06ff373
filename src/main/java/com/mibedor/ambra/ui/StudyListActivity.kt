/*
 * Drives the study list screen. It lets the user pick an account, loads that account's namespaces,
 * chooses a worklist, asks for required search fields when needed and loads the studies into the
 * StudyList fragment, which shares this activity's studies list. Each server call goes through
 * Services.call or Services.bundle with a small handler object that calls back into the matching
 * on-method here. Most calls show the activity meter before the request and stop it in the
 * callback. The share, guest-link and PIN dialogs, the audit sent when a study opens, and
 * sign-out, which closes the session and finishes with an optional logout URL, follow the same
 * pattern.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Account
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.Namespace
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.services.Cache
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.parseError
import com.mibedor.ambra.utils.buildActivityMeter
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import java.io.Serializable

/**
 * Lists the studies of the session's current account and namespace. Opened by LoginActivity with
 * the "session" extra; signing out returns "logoutUrl" when the server gives one.
 */
class StudyListActivity : AbstractActivity() {

    /**
     * Read from the intent and shared with the fragment and the viewer; this activity changes its
     * current account, and that account's namespaces and required search fields, in place.
     */
    private lateinit var session: Session
    private lateinit var cache: Cache
    private lateinit var studyList: StudyList
    /**
     * The fragment holds this same list, so onStudyList refills it in place and studiesChanged
     * redraws it; assigning a new list here would break that link.
     */
    private val studies: ArrayList<Study> = ArrayList()
    private var activityMeter: AlertDialog? = null
    /**
     * A single alert slot for errors, notices and the PIN, so a new alert always dismisses the one
     * before it.
     */
    private var alert: AlertDialog? = null

    companion object {
        private const val MENU_ACCOUNT = 1
        private const val MENU_NAMESPACE = 2
        private const val MENU_SIGN_OUT = 3
        /**
         * The one required search field shown as a spinner instead of a text field.
         */
        private const val PATIENT_SEX_FIELD = "patient_sex"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails when the "session" extra is missing, since session is not nullable.
        session = intent.getSerializableExtra("session") as Session
        // Rebuilt from the settings at each sign-in; startCache drops what the settings no longer keep.
        cache = Cache.getCache(this, true)
        cache.startCache()

        setContentView(R.layout.activity_study_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Called after setSupportActionBar, because supportActionBar is null before that and the
        // title would be lost.
        updateTitle()

        // The fragment's fields are set before the transaction, so they are already in place when
        // the fragment is created.
        studyList = StudyList()
        studyList.session = session
        studyList.cache = cache
        studyList.studies = studies
        supportFragmentManager.beginTransaction().replace(R.id.study_list_container, studyList).commit()

        // With several accounts the picker's dismiss listener loads the namespaces; otherwise they
        // are loaded straight away for the current account.
        if (canPickAccount()) {
            showAccountPicker()
        } else {
            doNamespaceList()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // A study opened in the viewer may be cached now.
        studyList.studiesChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so no dialog outlives the activity's window.
        stopActivityMeter()
        alert?.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Account item appears under the same rule that decides whether the picker opens at
        // start.
        if (canPickAccount()) {
            menu.add(Menu.NONE, MENU_ACCOUNT, Menu.NONE, "Account")
        }
        menu.add(Menu.NONE, MENU_NAMESPACE, Menu.NONE, "Worklist")
        menu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, "Sign Out")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_ACCOUNT -> {
            showAccountPicker()
            true
        }
        MENU_NAMESPACE -> {
            showNamespacePicker()
            true
        }
        MENU_SIGN_OUT -> {
            doSignOut()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * One account, or showAccounts false, gives false, and then no account choice is offered.
     */
    private fun canPickAccount(): Boolean = session.showAccounts && session.accounts.size > 1

    private fun updateTitle() {
        val account = session.currentAccount
        supportActionBar?.title = account?.name ?: ""
        // The subtitle is the namespace name followed by its type label; with no account or
        // namespace both lines are blank.
        supportActionBar?.subtitle = account?.currentNamespace?.let { it.name + it.getTypeLabel() } ?: ""
    }

    /**
     * The picker's dismissal, by a pick or a cancel, loads the namespaces of the current account.
     */
    private fun showAccountPicker() {
        AlertDialog.Builder(this).run {
            setTitle("Select account")
            val adapter = AccountListAdapter(this@StudyListActivity, R.layout.account_picker_row, session.accounts.map { it.name })
            // indexOf gives -1 when currentAccount is null or not in the list.
            adapter.selectedPosition = session.accounts.indexOf(session.currentAccount)
            setAdapter(adapter) { dialog, which ->
                session.currentAccount = session.accounts[which]
                dialog.dismiss()
            }
            setNegativeButton("Cancel", null)
            // Runs for a pick, Cancel and a back press alike, so the namespaces are reloaded even
            // when the account did not change, and the old studies are cleared first.
            setOnDismissListener {
                studyList.clearStudies()
                updateTitle()
                doNamespaceList()
            }
            create().show()
        }
    }

    /**
     * Offers the permitted namespaces of the current account.
     */
    private fun showNamespacePicker() {
        // Without a current account no dialog is shown.
        val account = session.currentAccount ?: return
        val namespaces = account.namespaces.filter { it.permitted }
        AlertDialog.Builder(this).run {
            setTitle("Select worklist")
            // which indexes the filtered list, so the click must use the same namespaces value
            // that built the labels.
            setItems(namespaces.map { it.name + it.getTypeLabel() }.toTypedArray()) { dialog, which ->
                account.currentNamespace = namespaces[which]
                dialog.dismiss()
                studyList.clearStudies()
                updateTitle()
                doDefaultStudyList()
            }
            setNegativeButton("Cancel", null)
            create().show()
        }
    }

    /** The session and, but for the PHR account, the account the call is about. */
    private fun accountParams(account: Account): MutableMap<String, String> = mutableMapOf("sid" to session.sid).apply {
        // For a PHR account only "sid" is sent.
        if (!account.isPHR()) {
            put("account_id", account.uuid)
        }
    }

    private fun doNamespaceList() {
        val account = session.currentAccount ?: return
        startActivityMeter()
        val params = accountParams(account)
        params["permissions"] = "1"
        // The meter started above is stopped in onNamespaceList on both outcomes.
        Services.call(Services.API_USER_NAMESPACE_LIST, "GET", session.host, params, this, NamespaceListHandler(this))
    }

    internal fun onNamespaceList(success: Boolean, message: JsonObject, error: String) {
        stopActivityMeter()
        if (!success) {
            showError(Services.parseError(message, error) ?: "Unknown error")
            return
        }
        val account = session.currentAccount ?: return
        account.resetNamespaces()
        // A missing "namespaces" array adds nothing, which leaves currentNamespace null below.
        message.array<JsonObject>("namespaces")?.forEach {
            val namespace = Namespace(it)
            // An empty filter keeps every type.
            if (account.namespaceFilter.isEmpty() || account.namespaceFilter.contains(namespace.type)) {
                account.addNamespace(namespace)
            }
        }
        account.orderNamespaces()
        val defaultWorklist = session.user.getDefaultWorklist(account)
        // The user's default worklist wins when it survived the type filter; otherwise the first
        // permitted namespace, or null when there is none.
        account.currentNamespace = account.namespaces.firstOrNull { it.uuid == defaultWorklist }
            ?: account.namespaces.firstOrNull { it.permitted }
        updateTitle()
        // Goes on to the studies even with a null namespace; doStudyList then sends no
        // "namespace_id".
        doDefaultStudyList()
    }

    /**
     * Asks for the required search fields first when some are missing or the namespace holds too
     * many studies to list unfiltered.
     */
    fun doDefaultStudyList() {
        val account = session.currentAccount ?: return
        // A null namespace compares as not too many, so only missing fields can force the picker.
        if (account.hasMissingRequiredFields() || account.currentNamespace?.hasTooManyStudies() == true) {
            showRequiredSearchPicker(account)
        } else {
            doStudyList()
        }
    }

    /**
     * "namespace_id" is left out for the "All" entry, and "sort_by" is newest first unless the
     * sort order is 1.
     */
    private fun doStudyList() {
        val account = session.currentAccount ?: return
        startActivityMeter()
        val params = accountParams(account)
        // takeIf gives null for the "All" entry, so the map gets no "namespace_id".
        account.currentNamespace?.takeIf { it.type != Namespace.ALL_TYPE }?.let {
            params["namespace_id"] = it.uuid
        }
        for ((key, value) in account.requiredSearchFields) {
            // Only filled values are sent, each as "filter." plus its key, so patient_sex "F"
            // becomes filter.patient_sex=F.
            if (value.isNotEmpty()) {
                params["filter.$key"] = value
            }
        }
        params["sort_by"] = if (session.sortOrder == 1) "study_date" else "-study_date"
        params["permissions"] = "1"
        Services.call(Services.API_STUDY_LIST, "GET", session.host, params, this, StudyListHandler(this))
    }

    internal fun onStudyList(success: Boolean, message: JsonObject, error: String) {
        stopActivityMeter()
        if (success) {
            // Cleared only on success, so a failed reload leaves the previous studies on screen.
            studies.clear()
            message.array<JsonObject>("studies")?.forEach {
                studies.add(Study(it, session.user))
            }
            studyList.studiesChanged()
        } else {
            showError(Services.parseError(message, error) ?: "Unknown error")
        }
    }

    /**
     * One text field, or a spinner for the patient's sex, per required search field; each view is
     * tagged with its field's key.
     */
    private fun showRequiredSearchPicker(account: Account) {
        // A snapshot of the entries fixes one order that the dialog, the Search action and the
        // watcher all share.
        val items = account.requiredSearchFields.entries.toList()
        val layout = dialogColumn()
        for (item in items) {
            // The label is the key with underscores turned to spaces, so "patient_sex" reads
            // "patient sex".
            layout.addView(TextView(this).apply { text = item.key.replace("_", " ") })
            if (item.key == PATIENT_SEX_FIELD) {
                // The leading "" is the no-choice entry, which the watcher treats as missing.
                val values = listOf("", "M", "F", "O")
                layout.addView(Spinner(this).apply {
                    tag = item.key
                    adapter = ArrayAdapter(this@StudyListActivity, android.R.layout.simple_spinner_dropdown_item, values)
                    // A stored value not in the list, say "X", gives index -1, which is raised to
                    // 0, the blank entry.
                    setSelection(values.indexOf(item.value).coerceAtLeast(0))
                })
            } else {
                layout.addView(EditText(this).apply {
                    tag = item.key
                    inputType = InputType.TYPE_CLASS_TEXT
                    setText(item.value)
                })
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Required search fields")
            .setView(ScrollView(this).apply { addView(layout) })
            .setPositiveButton("Search") { dialog, _ ->
                for (item in items) {
                    val field = findRequiredField(dialog as AlertDialog, item.key)
                    if (field is EditText) {
                        account.requiredSearchFields[item.key] = field.text.toString()
                    } else if (field is Spinner) {
                        account.requiredSearchFields[item.key] = field.selectedItem.toString()
                    }
                }
                doStudyList()
            }
            .setNegativeButton("Cancel", null)
            .create()
        // Shown before the watchers are attached, because getButton and the tag lookup in
        // findRequiredField need a shown dialog.
        dialog.show()
        val textWatcher = RequiredSearchTextWatcher(items, this, dialog)
        for (item in items) {
            val field = findRequiredField(dialog, item.key)
            if (field is EditText) {
                field.addTextChangedListener(textWatcher)
            } else if (field is Spinner) {
                field.onItemSelectedListener = RequiredSearchSpinnerListener(dialog, textWatcher)
            }
        }
        // Sets Search's state for the prefilled values before any edit happens.
        textWatcher.validateFields()
    }

    private fun dialogColumn() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // setPadding takes pixels, not dp.
        setPadding(48, 24, 48, 0)
    }

    private fun emailInput() = EditText(this).apply {
        hint = "Email"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    /**
     * Shows the fields above the error line; Send stays off until the fields' watcher turns it on.
     */
    private fun showSendDialog(title: String, errorText: TextView, vararg fields: View): AlertDialog {
        val layout = dialogColumn()
        fields.forEach { layout.addView(it) }
        layout.addView(errorText)
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(layout)
            .setPositiveButton("Send", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.show()
        // getButton returns null before show, so the button can only be disabled here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        return dialog
    }

    private fun hiddenErrorText() = TextView(this).apply {
        setTextColor(Color.RED)
        // GONE takes no space in the column until a failed send shows it.
        visibility = View.GONE
    }

    /**
     * Searches the dialog's whole view tree for the tag; null when the dialog has no window or no
     * view carries that key.
     */
    fun findRequiredField(dialog: AlertDialog, key: String): View? =
        dialog.window?.decorView?.findViewWithTag(key)

    fun studySelected(study: Study) {
        // The audit is sent without waiting, and the viewer opens whatever its answer is.
        doStudyAudit(study)
        val intent = Intent(this, ViewerActivity::class.java)
        intent.putExtra("session", session as Serializable)
        intent.putExtra("study", study as Serializable)
        startActivity(intent)
    }

    /**
     * Starts no activity meter, so its answer never stops one that another request started.
     */
    private fun doStudyAudit(study: Study) {
        val params: MutableMap<String, String> = mutableMapOf()
        params["sid"] = session.sid
        params["uuid"] = study.uuid
        params["action"] = "STUDY_VIEW"
        params["detail"] = "Android Mobile Viewer"
        Services.call(Services.API_STUDY_AUDIT, "GET", session.host, params, this, StudyAuditHandler(this))
    }

    internal fun onStudyAudit(success: Boolean, message: JsonObject, error: String) {
        if (success)
            Logger.print("Audit: " + message)
        else
            Logger.print("Audit: " + error)
    }

    private fun doSignOut() {
        // Only "sid" is sent; sign-out carries no account parameters.
        startActivityMeter()
        val params: MutableMap<String, String> = mutableMapOf()
        params["sid"] = session.sid
        Services.call(Services.API_SESSION_LOGOUT, "GET", session.host, params, this, SignOutHandler(this))
    }

    /**
     * The session is closed whatever the answer; an SSO session's answer carries "logout_url".
     */
    internal fun onLogout(success: Boolean, message: JsonObject, error: String) {
        stopActivityMeter()
        if (!success) {
            Logger.print(error)
        }
        // The session is marked closed even when the request failed.
        session.closed = true
        val data = Intent()
        // An empty "logout_url" counts as none, so no extra is added.
        message.string("logout_url")?.takeIf { it.isNotEmpty() }?.let {
            data.putExtra("logoutUrl", it)
        }
        // RESULT_OK is returned on every outcome, with or without the URL.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * The send button stays off until an email is typed; the dialog stays open on failure.
     */
    fun showShareEmailDialog(study: Study) {
        val emailInput = emailInput()
        val errorText = hiddenErrorText()
        val dialog = showSendDialog("Share study", errorText, emailInput)
        val sendButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        emailInput.addTextChangedListener(ShareEmailTextWatcher(errorText, sendButton, emailInput))
        // Replacing the button's listener keeps the dialog open; each click starts a new request
        // and a new meter, and the handler closes the dialog on success.
        sendButton.setOnClickListener {
            startActivityMeter()
            val params: MutableMap<String, String> = mutableMapOf()
            params["sid"] = session.sid
            params["uuid"] = study.uuid
            // The address is sent exactly as typed.
            params["email"] = emailInput.text.toString()
            Services.call(Services.API_STUDY_SHARE, "POST", session.host, params, this, ShareEmailHandler(this, dialog, errorText))
        }
    }

    /**
     * The link goes to the email, the phone, or both; the dialog stays open on failure.
     */
    fun showGuestLinkDialog(study: Study) {
        val emailInput = emailInput()
        val phoneInput = EditText(this).apply {
            hint = "Phone"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val errorText = hiddenErrorText()
        val dialog = showSendDialog("Guest link", errorText, emailInput, phoneInput)
        val sendButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val textWatcher = GuestLinkTextWatcher(errorText, sendButton, emailInput, phoneInput)
        emailInput.addTextChangedListener(textWatcher)
        phoneInput.addTextChangedListener(textWatcher)
        sendButton.setOnClickListener {
            startActivityMeter()
            val params: MutableMap<String, String> = mutableMapOf()
            params["sid"] = session.sid
            params["uuid"] = study.uuid
            params["action"] = "STUDY_VIEW"
            // Each value is sent only under the watcher's rule for it, so an enabled Send always
            // carries at least one of them.
            if (emailInput.text.isNotEmpty()) {
                params["email"] = emailInput.text.toString()
            }
            if (phoneInput.text.isNotBlank()) {
                // The phone is trimmed, so "  12345 " is sent as "12345".
                params["phone"] = phoneInput.text.toString().trim()
            }
            Services.call(Services.API_LINK_ADD, "POST", session.host, params, this, GuestLinkHandler(this, dialog, errorText))
        }
    }

    /**
     * The bundle holds one call, which names its path under "endpoint": a PIN for a link to the
     * study.
     */
    fun doGeneratePin(study: Study) {
        startActivityMeter()
        // One map in the list is one call in the bundle.
        val params = listOf(
            mapOf(
                "endpoint" to Services.API_LINK_PIN,
                "sid" to session.sid,
                "uuid" to study.uuid
            )
        )
        Services.bundle(session.host, params, this, LinkPinHandler(this))
    }

    /**
     * The bundle's answers are in call order; a failed call answers with its error.
     */
    internal fun onLinkPin(success: Boolean, message: JsonArray<*>, error: String) {
        stopActivityMeter()
        // Answers that are not JSON objects are dropped before looking for a PIN.
        val answers = message.filterIsInstance<JsonObject>()
        // The PIN comes from the last answer that has a "pin" entry.
        val pin = answers.mapNotNull { it["pin"]?.toString() }.lastOrNull()
        // A successful bundle with no "pin" in any answer takes the error path.
        if (success && pin != null) {
            alert?.dismiss()
            alert = AlertDialog.Builder(this)
                .setTitle("PIN")
                .setMessage(pin)
                .setPositiveButton("Ok") { dialog, _ -> dialog.cancel() }
                .create()
            alert?.show()
        } else {
            // With no object answers, an empty JsonObject is passed to parseError along with the
            // error string.
            showError(Services.parseError(answers.firstOrNull() ?: JsonObject(), error) ?: "Unknown error")
        }
    }

    /**
     * Only one meter is kept; a previous one is dismissed first.
     */
    private fun startActivityMeter() {
        stopActivityMeter()
        activityMeter = buildActivityMeter()
        activityMeter?.show()
    }

    /**
     * With no meter showing this does nothing, so every callback may call it.
     */
    fun stopActivityMeter() {
        activityMeter?.dismiss()
        activityMeter = null
    }

    fun showError(message: String) {
        alert?.dismiss()
        // Also used for success notices, and it replaces any open alert, including a shown PIN.
        alert = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("Ok") { dialog, _ -> dialog.cancel() }
            .create()
        alert?.show()
    }
}
