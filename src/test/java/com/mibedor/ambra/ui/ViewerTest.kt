/*
 * Drives the viewer end to end under Robolectric. openViewer signs in through LoginActivity, picks
 * a study in StudyListActivity and builds ViewerActivity from the intent that list started. Each
 * test then checks the series table, the server requests, the cache and the state of the single
 * Viewer view. views, rows and texts read the window's view tree, and touch, pinch and drag feed
 * synthetic gestures to the viewer's touch view. Request checks count only what follows a mark
 * taken from server.requests.size, so earlier traffic in the same test is ignored, and leave ends
 * each viewer.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TableRow
import android.widget.TextView
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.base.WindowLevel
import com.mibedor.ambra.services.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import com.mibedor.viewer.R as V

class ViewerTest : AppTest() {
    /**
     * Depth-first walk that lists the root before its children, and the children in index order. A
     * view that is not a ViewGroup adds only itself, so the result is empty when nothing matches,
     * and .single() in the callers fails on zero or several matches.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> = (if (type.isInstance(root)) listOf(type.cast(root)!!) else listOf()) +
        ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: listOf())

    /** Signs in as the doctor, lists the worklist (or the clinic's, searched by [mrn]), runs [listed] and clicks the study's row. */
    private fun openViewer(uuid: String, mrn: String? = null, listed: () -> Unit = {}): ViewerActivity {
        // A lock screen and active storage encryption are reported before LoginActivity is built,
        // so whatever it reads from these services at sign-in already sees them.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)
        // The account picker is turned on only when an MRN is given, which is how the clinic
        // search path below is reached.
        prefs.edit().putBoolean("setting_show_account_picker", mrn != null).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.emailText).setText("doctor@ambra.test")
        login.findViewById<EditText>(R.id.passwordText).setText("Passw0rd12")
        login.findViewById<View>(R.id.login).performClick()
        // peekNextStartedActivity leaves the started intent in place; nextStartedActivity on the
        // next line takes it.
        waitFor("study list started") { shadowOf(login).peekNextStartedActivity() != null }
        val list = Robolectric.buildActivity(StudyListActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        if (mrn != null) {
            // The wait that follows checks the dialog title rather than assuming the search-fields
            // dialog is already the latest one when the click returns.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            waitFor("search fields") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Required search fields" }
            val search = ShadowAlertDialog.getLatestAlertDialog()
            (list.findRequiredField(search, "mrn") as EditText).setText(mrn)
            search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val fragment = list.supportFragmentManager.findFragmentById(R.id.study_list_container) as StudyList
        val adapter = { fragment.listView.adapter }
        // Both lambdas re-read the adapter on every call, since the list may replace it while
        // studies load; pos is −1 until the study appears.
        val pos = { (0 until adapter().count).indexOfFirst { (adapter().getItem(it) as Study).uuid == uuid } }
        waitFor("study $uuid listed") { pos() >= 0 }
        listed()
        // The row view comes from the adapter itself, and the position doubles as the item id.
        fragment.listView.performItemClick(adapter().getView(pos(), null, fragment.listView), pos(), pos().toLong())
        return Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    /** Leaves the viewer by [how]: it finishes, and nothing is thrown on the UI thread or, until the GL thread has run what it was handed, on any other. */
    private fun leave(viewer: ViewerActivity, how: () -> Unit) {
        val thrown = mutableListOf<Throwable>()
        // Every uncaught exception, from any thread, lands in thrown instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        how()
        waitFor("viewer finished") { viewer.isFinishing }
        val ran = CountDownLatch(1)
        // queueEvent runs its block on the GL thread after whatever was queued before it, so the
        // latch opening within five seconds shows the GL thread drained its earlier work; single()
        // also requires exactly one Viewer in the window.
        views(viewer.window.decorView, Viewer::class.java).single().queueEvent { ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // Comparing with an empty list prints every collected throwable if any was caught.
        assertEquals(listOf<Throwable>(), thrown)
    }

    private fun rows(viewer: ViewerActivity) = views(viewer.window.decorView, TableRow::class.java)
    /**
     * One string per series row, "title | subtitle", the form the series-table expectations are
     * written in.
     */
    private fun texts(viewer: ViewerActivity) =
        rows(viewer).map { it.findViewById<TextView>(V.id.title).text.toString() + " | " + it.findViewById<TextView>(V.id.subtitle).text }
    /**
     * Counts GETs to study st-main's storage API whose path ends in [path], among requests from
     * index [since] on; e.g. "/pdf" matches GET /api/v3/storage/study/st-main/…/pdf.
     */
    private fun storage(since: Int, path: String) = server.requests.drop(since).count { it.startsWith("GET /api/v3/storage/study/st-main/") && it.endsWith(path) }

    @Test
    fun viewerLoadsStudySplitsSeriesAndCachesImages() {
        // The mark is taken before sign-in, so the counts below cover the whole sign-in, list and
        // load.
        val since = server.requests.size
        val viewer = openViewer("study-ct")
        // Data gives study-ct three series and one HL7 report, and the report appears as the
        // fourth series row.
        val loaded = listOf("Axial 5mm | Series 1 of 4: 5 images", "Report PDF | Series 2 of 4: 1 image",
            "Endoscopy video | Series 3 of 4: 1 image", "HL7 Report | Series 4 of 4: 1 image")
        // The wait also needs the first row's thumbnail set, so the request counts checked next
        // are taken after the table has finished its first load.
        waitFor("series table") { texts(viewer) == loaded && rows(viewer)[0].findViewById<ImageView>(V.id.image).drawable != null }
        // Thumbnails: the 5 images and the series' middle one; the overlay (6000,3000) of image 3 as frame 0x60003000.
        assertEquals(listOf(1, 1, 5, 6, 1, 0, 0), listOf("/schema", "/tag", "/version/1/attribute", "/frame/0/thumbnail",
            "/img-ct-3/version/1/frame/1610625024/diagnostic", "/pdf", "/video").map { storage(since, it) })
        // Cache entries carry the study uuid and an underscore as a prefix, removed here;
        // containsAll lets other entries exist, and cached.toString() is the failure message.
        val cached = app.cacheDir.list()!!.map { it.substringAfter("study-ct_") }
        assertTrue(cached.toString(), cached.containsAll((1..5).flatMap { listOf("img-ct-$it-0-0", "img-ct-$it-att") } +
            listOf("img-ct-3-o-0", "1.2.826.0.1.3680043.10.1001.1_0", "1.2.826.0.1.3680043.10.1001.2-1_complete", "complete")))
        // an image request of an expired session sends the user back to sign in
        server.expireSessions()
        // The sid comes from the Session that the list handed the viewer in its intent, and is
        // sent as the request's sid parameter.
        val sid = (viewer.intent.getSerializableExtra("session") as Session).sid
        val gl = views(viewer.window.decorView, Viewer::class.java).single()
        // The image request runs off the UI thread; its result callback does nothing, since only
        // the switch to sign-in is checked.
        Thread { Storage.standardImage(gl.study, gl.study.series[0].images[0], linkedMapOf("sid" to sid), viewer) { _, _, _ -> } }.start()
        // Success is the viewer starting LoginActivity.
        waitFor("sign-in") { shadowOf(viewer).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        // Toolbar buttons are found by their tags throughout these tests.
        leave(viewer) { viewer.window.decorView.findViewWithTag<View>(ViewerActivity.BUTTON_BACK).performClick() }
    }

    @Test
    fun thinStudyAsksToRetrieveAndPollsUntilReady() {
        // The study is thin and not already being retrieved when the viewer opens it.
        server.data.study("study-thin")!!.apply { thin = true; retrieving = false }
        val cancelled = openViewer("study-thin")
        // Declining closes the viewer; leave then checks it finished with no exception thrown.
        leave(cancelled) { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
        // The mark comes after the declined run, so only the accepted run's requests are counted.
        val since = server.requests.size
        val viewer = openViewer("study-thin")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(viewer.getString(V.string.confirm_retrieve), shadowOf(ask).message)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("series table") { texts(viewer) == listOf("PA and lateral | Series 1 of 1: 2 images") }
        val calls = server.requests.drop(since).map { it.substringAfterLast("/") }
        // Exactly one retrieve and then one get, in that order, follow the user's agreement.
        assertEquals(listOf("retrieve", "get"), calls.filter { it == "retrieve" || it == "get" })
        // indexOf gives −1 for a request never made, so a missing schema or tag request fails this
        // check just as one sent before get does.
        assertTrue(calls.toString(), calls.indexOf("get") < calls.indexOf("schema") && calls.indexOf("get") < calls.indexOf("tag"))

        // A failed poll, then a failed retrieve request, each leave only the error on screen.
        fun failed(title: String) {
            // The ?.let … == true form treats "no dialog yet" as not done.
            waitFor(title) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true }
            // No showing dialog may still hold the loading message view, so the progress dialog
            // must be gone once the error is up.
            assertEquals(listOf<Dialog>(), ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(V.id.loading_msg) != null })
        }
        server.data.study("study-thin")!!.apply { thin = true; retrieving = true }
        // The callback runs after the study is listed and before its row is clicked, so the list
        // sees retrieving = true while every later request sees false.
        openViewer("study-thin") { server.data.study("study-thin")!!.retrieving = false }
        failed("Poll request error")
        openViewer("study-thin")
        // The server stops before the retrieve is confirmed, so the request that the confirmation
        // sends cannot reach it.
        server.stop()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        failed("Retrieve request error")
    }

    /**
     * One-pointer event at (x, y) with a down time of 0 and the current uptime as its event time.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    /**
     * Two fingers on the line y = 300, placed symmetrically about x = 300: pointer 0 at 300 − half
     * and pointer 1 at 300 + half, so half = 100 puts them at 200 and 400.
     */
    private fun pinch(action: Int, half: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2,
        Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
        Array(2) { MotionEvent.PointerCoords().apply { x = 300f + (2 * it - 1) * half; y = 300f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
    /**
     * A press at (300, 300), one move straight to (300 + dx, 300 + dy), and a release there.
     */
    private fun drag(v: View, dx: Float, dy: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
        .forEach { (action, k) -> touch(v, action, 300f + k * dx, 300f + k * dy) }

    /**
     * The pick coordinates and label counts below are checked under this xlarge portrait
     * configuration.
     */
    @Test
    @Config(qualifiers = "xlarge-port")
    fun userControlsChangeImageSeriesLayoutAndLevels() {
        val viewer = openViewer("study-ct")
        // Waits until all four rows show their series lines.
        waitFor("all series loaded") { texts(viewer).let { t -> t.size == 4 && t.all { it.contains("Series") } } }
        val decor = viewer.window.decorView
        val gl = views(decor, Viewer::class.java).single()
        // Re-reads the selected viewport on each call, since swipes and layout changes can select
        // another.
        val vp = { gl.layout.selectedViewport!! }
        val slider = views(decor, SeekBar::class.java).single()
        fun click(tag: String) = decor.findViewWithTag<View>(tag).performClick()
        // Gives the resource id the button's background was created from, so icons are compared by
        // drawable id.
        fun icon(tag: String) = shadowOf(decor.findViewWithTag<View>(tag).background).createdFromResId
        fun labels() = views(gl.touchView, TextView::class.java)
        fun web() = views(gl.glassView, WebView::class.java).map { shadowOf(it).lastLoadedUrl }
        // Opens the layout popup and taps its content view at (x, y); the tapped spot chooses the
        // grid, as the counts after each pick show.
        fun pick(x: Float, y: Float) {
            click(ViewerActivity.BUTTON_LAYOUT)
            shadowOf(app).latestPopupWindow.contentView.let { touch(it, MotionEvent.ACTION_DOWN, x, y); touch(it, MotionEvent.ACTION_UP, x, y) }
        }

        // Axial 5mm has five images, so the slider runs from 0 to 4 and starts on the middle one,
        // 2.
        assertEquals(listOf(2, 2, 4, 12), listOf(vp().index, slider.progress, slider.max, labels().size))
        assertTrue(labels()[0].text.startsWith("DOE^JANE"))
        // A right arrow on the slider steps one image forward.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(3, vp().index)
        // a pinch that the system cancels leaves the next swipe working
        touch(gl.touchView, MotionEvent.ACTION_DOWN, 200f, 300f)
        // The first touch at (200, 300) sits where pinch pointer 0 is with half = 100.
        // POINTER_DOWN carries pointer index 1 in its index bits, the fingers then close to 240
        // and 360, and the system cancels the gesture.
        listOf(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) to 100f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_CANCEL to 60f)
            .forEach { (action, half) -> gl.touchView.dispatchTouchEvent(pinch(action, half)) }
        // A leftward swipe moves one image on and a rightward one moves back, and the slider
        // follows both.
        drag(gl.touchView, -150f, 0f)
        assertEquals(listOf(4, 4), listOf(vp().index, slider.progress))
        drag(gl.touchView, 150f, 0f)
        assertEquals(listOf(3, 3), listOf(vp().index, slider.progress))
        // An upward swipe moves to the next series, the PDF, which is shown through the Google
        // Docs viewer pointing at the engine's storage URL.
        drag(gl.touchView, 0f, -200f)
        assertTrue(vp().series!!.isPDF())
        assertTrue(web().single().startsWith("https://docs.google.com/viewer?url=https://engine.ambra.test:${server.port}/api/v3/storage/study/st-main/"))
        // Swiping down returns to Axial 5mm, and its viewport has no web view.
        drag(gl.touchView, 0f, 200f)
        assertEquals(listOf("Axial 5mm", "[]"), listOf(vp().series!!.description, web().toString()))
        waitFor("HL7 report walked") { gl.study.series.last().hasLoaded() }
        // A further swipe down from the first series lands on the HL7 report, the last series, so
        // series navigation wraps around.
        drag(gl.touchView, 0f, 200f)
        assertTrue(vp().series!!.isHL7() && web().single().startsWith("https://$host/report.html?sid="))
        // No request URL was built with an empty image segment.
        assertFalse(server.requests.any { it.contains("/image//") })
        // Selects the first series row, Axial 5mm, for the image checks that follow.
        rows(viewer)[0].performClick()

        click(ViewerActivity.BUTTON_PHI)
        // The PHI button hides every label as INVISIBLE, which keeps their space; a second click
        // shows them again.
        assertTrue(labels().all { it.visibility == View.INVISIBLE })
        click(ViewerActivity.BUTTON_PHI)
        assertEquals(View.VISIBLE, labels()[0].visibility)

        click(ViewerActivity.BUTTON_BRIGHTNESS)
        assertEquals(V.drawable.ic_brightness_medium, icon(ViewerActivity.BUTTON_BRIGHTNESS))
        // From the default level, a drag of 100 px left and 50 px up must give center 178 and
        // width 256/e, about 94.18, within 0.01.
        drag(gl.touchView, -100f, -50f)
        assertEquals(178f, vp().windowLevel!!.center)
        assertEquals(256 / Math.E, vp().windowLevel!!.width.toDouble(), 0.01)
        // The reset icon is lit only while the level differs from the default, and reset restores
        // WindowLevel(256f, 128f).
        assertEquals(V.drawable.ic_refresh, icon(ViewerActivity.BUTTON_RESET))
        click(ViewerActivity.BUTTON_RESET)
        assertEquals(WindowLevel(256f, 128f), vp().windowLevel)
        assertEquals(V.drawable.ic_refresh_off, icon(ViewerActivity.BUTTON_RESET))
        assertFalse("no cine on a single-frame series", decor.findViewWithTag<View>(ViewerActivity.BUTTON_CINE).isEnabled)

        // A tap at (150, 150) gives four viewports, and at 12 labels each that makes 48.
        pick(150f, 150f)
        assertEquals(listOf(4, 48, 3), listOf(gl.layout.numViewports(), labels().size, web().size))
        click(ViewerActivity.BUTTON_LINK)
        assertEquals(V.drawable.ic_link_on, icon(ViewerActivity.BUTTON_LINK))
        // With linking on, taps at (50, 150) and then (50, 50) give two viewports and then one,
        // again with 12 labels per viewport.
        pick(50f, 150f)
        assertEquals(listOf(2, 24), listOf(gl.layout.numViewports(), labels().size))
        pick(50f, 50f)
        assertEquals(listOf(1, 12), listOf(gl.layout.numViewports(), labels().size))

        click(ViewerActivity.BUTTON_HELP)
        // isShown is true only if the view and all of its ancestors are visible.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(V.id.textView15).isShown)

        // A multiframe series plays as cine in a web view.
        val us = openViewer("study-us", "MRN2001")
        // The image's frames = 4 in Data is what the subtitle reports as "4 images, multi-frame".
        waitFor("frames loaded") { texts(us) == listOf("Cine loop | Series 1 of 1: 4 images, multi-frame") }
        val cine = us.window.decorView.findViewWithTag<View>(ViewerActivity.BUTTON_CINE)
        assertTrue(cine.isEnabled)
        // Cine mode on the selected viewport loads a multiframe URL into a web view in the glass
        // view.
        cine.performClick()
        val usGl = views(us.window.decorView, Viewer::class.java).single()
        assertTrue(usGl.layout.selectedViewport!!.cineMode)
        assertEquals(V.drawable.ic_cine, shadowOf(cine.background).createdFromResId)
        assertTrue(views(usGl.glassView, WebView::class.java).single().let { shadowOf(it).lastLoadedUrl }.contains("/multiframe?"))
    }
}
