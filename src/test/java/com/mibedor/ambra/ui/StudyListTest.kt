/*
 * Covers the study list reached through a real sign-in: open signs in through LoginActivity and
 * builds StudyListActivity from the started intent. Rows are read by inflating each adapter view
 * and taking its patient text, so assertions compare the visible labels, status prefixes included.
 * Menus, pickers and share dialogs are AlertDialogs found in the shown-dialog log and picked by
 * title. Results are read from the last showing dialog's message. Server studies, links, audits
 * and the request log are set or read directly, and the data partition changed by signIn is
 * restored after each test.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Environment
import android.view.View
import android.widget.Button
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.services.Services
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File

class StudyListTest : AppTest() {
    companion object {
        /**
         * Gives the device's data partition room (Robolectric's is "/data", missing on the host: Cache would see no space);
         * null puts Robolectric's back, for the tests that follow.
         */
        internal fun dataPartition(dir: File? = File(System.getProperty("java.io.tmpdir")!!)) = ReflectionHelpers.setStaticField(
            Environment::class.java, "DIR_ANDROID_DATA", dir ?: File(System.getenv("ANDROID_DATA") ?: "/data"))

        /** Signs in through LoginActivity as the stand-in's doctor on a secured, encrypted device; gives the StudyListActivity intent. */
        internal fun AppTest.signIn(): Intent {
            // Must run before LoginActivity starts, so storage checks during sign-in already see
            // space.
            dataPartition()
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER)
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.findViewById<EditText>(R.id.emailText).setText("doctor@ambra.test")
            login.findViewById<EditText>(R.id.passwordText).setText("Passw0rd12")
            login.findViewById<Button>(R.id.login).performClick()
            waitFor("study list started") { shadowOf(login).peekNextStartedActivity() != null }
            // Fails unless the target is the study list, while still returning the intent.
            return shadowOf(login).nextStartedActivity.also { assertEquals(StudyListActivity::class.java.name, it.component?.className) }
        }

        /** The last dialog shown that is still showing. */
        internal fun shownDialog(): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }

        /**
         * Builds every row fresh with no recycled view, so rows not yet laid out are read too;
         * e.g. two studies give two labels.
         */
        internal fun rows(list: ListView) = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.patientText).text.toString()
        }
    }

    /**
     * Always restores the default partition, failed tests included.
     */
    @After fun restoreDataPartition() = dataPartition(null)
    /**
     * Each call signs in again, so tests mark the request log only after opening.
     */
    private fun open(): StudyListActivity = Robolectric.buildActivity(StudyListActivity::class.java, signIn()).setup().get()
    private fun listView(activity: StudyListActivity) = activity.findViewById<ListView>(android.R.id.list)
    /**
     * Compares the whole list in order, so extra, missing or reordered rows keep it waiting.
     */
    private fun loaded(activity: StudyListActivity, vararg expected: String) =
        waitFor("rows ${expected.toList()}") { rows(listView(activity)) == expected.toList() }
    private fun since(n: Int) = server.requests.drop(n)

    /** Long-presses a row; gives the shown context menu's item titles (none shown: empty). */
    private fun longPress(activity: StudyListActivity, row: Int): List<String> {
        // Idling first lets the list lay out its children, which getChildAt needs.
        ShadowLooper.idleMainLooper()
        val before = ShadowDialog.getShownDialogs().size
        listView(activity).getChildAt(row).performLongClick()
        // Counting shown dialogs before and after tells whether a menu opened; no new dialog means
        // no permitted action.
        if (ShadowDialog.getShownDialogs().size == before) return listOf()
        return titles(shownDialog())
    }
    /** Opens the list and long-presses its first study, DOE^JANE. */
    private fun openFirstStudyMenu() = open().let { loaded(it, "DOE^JANE", "[Thin] ROE^RICHARD"); longPress(it, 0) }
    /**
     * Titles are the items' toString values, the same text pick matches.
     */
    private fun titles(dialog: AlertDialog) = dialog.listView.let { l -> (0 until l.adapter.count).map { l.adapter.getItem(it).toString() } }
    private fun pick(title: String) {
        val items = shownDialog().listView
        // Clicks the first item with exactly that title; if none matches, first throws
        // NoSuchElementException.
        items.performItemClick(null, (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == title }, 0)
        // Idles so the click's handler runs before the caller looks for the next dialog.
        ShadowLooper.idleMainLooper()
    }
    private fun pickWorklist(activity: StudyListActivity, namespace: String) {
        ShadowLooper.idleMainLooper()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // The worklist item is found by title and triggered through its id; pick then chooses the
        // namespace in the dialog it opens.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Worklist" }.itemId, 0)
        pick(namespace)
    }
    /**
     * Depth first in layout order, which the share and guest-link tests rely on to tell fields
     * apart, e.g. email before phone.
     */
    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> listOf()
    }
    private fun shownOrNull() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }
    /** Waits for the last dialog (not the activity meter) to tell the outcome; gives its message. */
    private fun outcome(): String {
        // No showing dialog gives null, which is not false, so that case also keeps waiting.
        waitFor("outcome") { shownOrNull()?.let { shadowOf(it).message.isNullOrEmpty() } == false }
        return shadowOf(shownDialog()).message.toString()
    }

    @Test
    fun listsStudiesOfCurrentNamespaceRefreshesAndSwitchesNamespace() {
        // Marked cached by the viewer before.
        File(app.cacheDir, "ksg54hje6study-ct_complete").writeText("complete")
        val activity = open()
        loaded(activity, "\u2714\ufe0e DOE^JANE", "[Thin] ROE^RICHARD")
        assertEquals("Ambra Radiology", activity.supportActionBar?.title)
        assertEquals("Radiology Main ( Location )", activity.supportActionBar?.subtitle)
        val thin = server.data.studies.first { it.uuid == "study-thin" }
        val start = server.requests.size
        // The finally resets retrieving even when the wait fails, so the shared study data isn't
        // left changed.
        try {
            thin.retrieving = true
            // The refresh listener is private, so it is fetched by reflection and called directly,
            // as a swipe would.
            val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            loaded(activity, "\u2714\ufe0e DOE^JANE", "[Retrieving] ROE^RICHARD")
        } finally {
            thin.retrieving = false
        }
        // A refresh sends exactly one list request.
        assertEquals(listOf("GET /api/v3/study/list"), since(start))

        // Switching namespace reloads, leaving only that namespace's study and its name in the
        // subtitle.
        pickWorklist(activity, "Dana Doctor ( User )")
        loaded(activity, "DOE^JANE")
        assertEquals("Dana Doctor ( User )", activity.supportActionBar?.subtitle)
    }

    @Test
    fun switchesAccountAndAsksForRequiredSearchFields() {
        // With this setting the list opens on an account picker first.
        prefs.edit().putBoolean("setting_show_account_picker", true).commit()
        val activity = open()
        val accounts = shownDialog()
        assertEquals(AccountListAdapter::class.java, accounts.listView.adapter.javaClass)
        assertEquals(listOf("Ambra Radiology", "Clinic Group"), titles(accounts))
        val current = accounts.listView.adapter.getView(0, null, accounts.listView).findViewById<TextView>(R.id.row)
        // The current account's row is bold.
        assertEquals(Typeface.BOLD, current.typeface.style)
        pick("Clinic Group")
        // Choosing the other account leads to a dialog asking for required search fields, found in
        // the latest showing dialog.
        waitFor("required search fields") { shownOrNull()?.let { activity.findRequiredField(it, "mrn") } != null }
        val required = shownDialog()
        val search = required.getButton(DialogInterface.BUTTON_POSITIVE)
        // Search stays disabled until the required mrn field has text.
        assertEquals(false, search.isEnabled)
        (activity.findRequiredField(required, "mrn") as EditText).setText("MRN2001")
        assertEquals(true, search.isEnabled)
        search.performClick()
        loaded(activity, "SMITH^ALEX")
        assertEquals("Clinic Group", activity.supportActionBar?.title)
    }

    @Test
    fun contextMenuOffersOnlyPermittedActions() {
        val activity = open()
        loaded(activity, "DOE^JANE", "[Thin] ROE^RICHARD")
        // Study permissions decide the entries: the first study allows all three actions.
        assertEquals(listOf("Share", "Guest link", "Generate PIN"), longPress(activity, 0))
        // Cancelled because shownDialog and pick use the last dialog still showing.
        shownDialog().cancel()
        // study-thin: no link permissions.
        assertEquals(listOf("Share"), longPress(activity, 1))
        shownDialog().cancel()
        // study-mr: may be linked, but lies in a user's namespace; no share or PIN permission.
        pickWorklist(activity, "Dana Doctor ( User )")
        loaded(activity, "DOE^JANE")
        // No permitted action opens no dialog, so longPress gives an empty list.
        assertEquals(listOf<String>(), longPress(activity, 0))
    }

    @Test
    fun sharesStudyByEmail() {
        openFirstStudyMenu()
        pick("Share")
        val share = shownDialog()
        val send = share.getButton(DialogInterface.BUTTON_POSITIVE)
        // Send stays disabled while the email is empty.
        assertEquals(false, send.isEnabled)
        val email = edits(share.window!!.decorView).single()
        email.setText("nobody")
        send.performClick()
        // The error label is the second child of the field's parent.
        val error = (email.parent as ViewGroup).getChildAt(1) as TextView
        waitFor("share refused") { error.visibility == View.VISIBLE }
        assertEquals("Invalid email address", error.text.toString())
        val start = server.requests.size
        email.setText("friend@example.com")
        // Editing the text hides the error at once, before any send.
        assertEquals(View.GONE, error.visibility)
        send.performClick()
        assertEquals("Shared successfully", outcome())
        assertEquals(false, share.isShowing)
        // Exactly one share request for the valid address.
        assertEquals(listOf("POST /api/v3/study/share"), since(start))
    }

    @Test
    fun sendsGuestLinkToPhone() {
        openFirstStudyMenu()
        pick("Guest link")
        val dialog = shownDialog()
        // The destructuring relies on email coming before phone in layout order.
        val (email, phone) = edits(dialog.window!!.decorView)
        val send = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // A phone made only of a space keeps Send disabled.
        phone.setText(" ")
        assertEquals(false, send.isEnabled)
        phone.setText("+15555550199")
        val links = server.data.links.size
        send.performClick()
        assertEquals("Link sent", outcome())
        // A new link for study-ct proves the send, and the email stays empty since only a phone
        // was given.
        assertEquals("study-ct", server.data.links.drop(links).single().study)
        assertEquals("", email.text.toString())
    }

    @Test
    fun generatesPinForStudy() {
        openFirstStudyMenu()
        val start = server.requests.size
        pick("Generate PIN")
        // The PIN is the outcome dialog's message and must equal the password of the link just
        // made.
        val pin = outcome()
        assertEquals(listOf("POST /api/v3/bundle"), since(start))
        assertEquals(server.data.links.last { it.study == "study-ct" }.password, pin)
        assertEquals("PIN", shadowOf(shownDialog()).title.toString())
    }

    @Test
    fun opensStudyInViewerAfterAudit() {
        val activity = open()
        val list = listView(activity)
        loaded(activity, "DOE^JANE", "[Thin] ROE^RICHARD")
        val audits = server.audits.size
        // A plain tap starts the viewer with study and session extras; the audit is posted
        // asynchronously, hence the wait below.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component?.className)
        assertEquals("study-ct", (viewer.getSerializableExtra("study") as Study).uuid)
        assertEquals(Services.currentSession?.sid, (viewer.getSerializableExtra("session") as Session).sid)
        waitFor("audit") { server.audits.size > audits }
        // Only uuid and action are compared; any other audit fields are ignored.
        assertEquals(mapOf("uuid" to "study-ct", "action" to "STUDY_VIEW"), server.audits.last().filterKeys { it == "uuid" || it == "action" })
    }
}
