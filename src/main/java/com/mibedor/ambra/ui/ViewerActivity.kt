/*
 * Shows a study in a full-screen Viewer with a row of toolbar buttons, loads the study's metadata
 * on background threads, then downloads its images into the Cache series by series. onCreate
 * builds the view stack and applies the saved default layout. A thin study is first retrieved on
 * the server and polled every 10 seconds; otherwise doSchema and doTags start at once. When both
 * schema and tags are processed, startDownload runs once and starts a thumbnail thread and the
 * first series. Each series is split into chunks that walk their images through attributes,
 * overlays and image data, and the last chunk to finish queues the next index from
 * glView.seriesIndices. Toolbar buttons are kept by tag in toolbarButtons, and updateToolbar
 * redraws their icons from the Viewer's current state after every button press.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toolbar

import androidx.core.content.ContextCompat

import com.mibedor.ambra.base.Image
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.Series
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.services.Cache
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.Settings
import com.mibedor.ambra.services.Storage
import com.mibedor.ambra.utils.buildActivityMeter
import com.mibedor.ambra.utils.isTabletScreen
import com.mibedor.viewer.R
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon

import java.io.StringReader

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Main Viewer class.
 */
class ViewerActivity : AbstractActivity(), ToolbarManager, CoroutineScope {
    /**
     * Coroutines launched here, so far only the polling loop, run on the main thread as children
     * of rootCoroutineJob, so cancelling that job in onDestroy also cancels any pending poll delay
     * or await.
     */
    override val coroutineContext: CoroutineContext
        get() = rootCoroutineJob + Dispatchers.Main

    /**
     * Created in onCreate before anything is launched; reading coroutineContext earlier would
     * throw because the lateinit is unset.
     */
    private lateinit var rootCoroutineJob: Job
    private var isTablet: Boolean = false
    private lateinit var session: Session
    lateinit var study: Study
    private lateinit var cache: Cache
    /**
     * Set only by the back button; downloadImage and downloadAllSeriesThumbnails check it to stop
     * their walks once the activity is closing.
     */
    private var finished: Boolean = false
    /**
     * finishedSchema and finishedTags are set by processSchema and processTags;
     * checkFinishedStudyMeta needs both before the image download may begin.
     */
    private var finishedSchema: Boolean = false
    private var finishedTags: Boolean = false
    private lateinit var glView: Viewer
    /**
     * Becomes true once a layout is chosen or niceLanding has moved the selection, after which
     * niceLanding no longer changes the selected viewport.
     */
    var landed: Boolean = false
    private lateinit var layout: FrameLayout
    private var layoutPicker: PopupWindow? = null
    /**
     * Read from preferences in onCreate; when true, processSchema gives every image-class image
     * its own series of per-frame copies.
     */
    private var singleImageSeries: Boolean = false
    /**
     * Guards startDownload, because both processSchema and processTags may call it and each may
     * run on its own thread.
     */
    private var startedDownload: Boolean = false
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarLayout: LinearLayout
    private var activityMeter: AlertDialog? = null
    private var alert: AlertDialog? = null
    /**
     * Copied from cache.quality in onCreate and passed to every Image built by processSchema as
     * its starting quality.
     */
    private var defaultQuality: Image.QUALITY = Cache.QUALITY_DEFAULT
    /**
     * Filled by createButton each time generateToolbar runs, so entries are replaced by tag. On
     * phones there is no BUTTON_LINK or BUTTON_LAYOUT entry, and lookups for them return null.
     */
    private val toolbarButtons: MutableMap<String, ImageButton> = HashMap()

    /**
     * Sets system UI visibility when window focus changed to enter immersive mode.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // The flags hide the status and navigation bars and lay content out behind them; they are
        // reapplied each time the window regains focus, not only once at start.
        if (hasFocus) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    /**
     * Called when the device orientation changes; re-calculates the view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateForOrientation(newConfig.orientation)
    }

    /**
     * Updates the display of the viewer for various orientation changes.
     *
     * @param orientation the new orientation
     */
    private fun updateForOrientation(orientation: Int) {
        // The work is split across two 250 ms delays, about 500 ms in all: the toolbar is rebuilt
        // and views repositioned first, and only then is the layout recomputed and the selected
        // viewport refreshed. Handler() binds to the calling thread's looper, which is the main
        // thread for both callers.
        Handler().postDelayed({
            generateToolbar()
            updateToolbar()
            glView.positionViews(orientation)

            Handler().postDelayed({
                glView.updateLayout(study)
                glView.glassView.invalidate()
                val selectedViewport = glView.layout.selectedViewport
                if (selectedViewport != null) {
                    glView.updateSelectedViewport(selectedViewport, true)
                }
            }, 250L)
        }, 250L)
    }

    /**
     * Displays the viewer.
     * Initializes class variables and sets up the layout for the viewer to display the study.
     *
     * @param savedInstanceState
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootCoroutineJob = Job()
        isTablet = isTabletScreen()
        // Both extras must be present and hold a Session and a Study; the casts throw otherwise.
        session = intent.getSerializableExtra("session") as Session
        study = intent.getSerializableExtra("study") as Study
        cache = Cache.getCache(this, false)
        // Every Image built later from the schema starts with this quality, which processImageAtts
        // may lower.
        defaultQuality = cache.quality

        // Set up the layout.
        layout = FrameLayout(this)
        // Set up the viewer.
        glView = Viewer(this, this)
        // The study is attached before the layout exists; the series list is still empty here and
        // is filled by appendSeries later.
        glView.setStudy(study, cache)
        glView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP)
        glView.session = session

        // Setup toolbar.
        val toolbarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STANDARD_TOOLBAR_HEIGHT, resources.displayMetrics).toInt()
        toolbar = Toolbar(this)
        // The toolbar height in pixels, 48 dp times density (for example 144 px at density 3.0),
        // is also given to the Viewer as its offset.
        glView.toolbarOffset = toolbarHeight
        toolbar.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, toolbarHeight, Gravity.TOP)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.AmbraDarkGray))
        toolbarLayout = LinearLayout(this)
        toolbarLayout.weightSum = (if (isTablet) 6 else 5).toFloat()
        toolbar.addView(toolbarLayout)
        toolbar.setPadding(0, 0, 0, 0)
        toolbar.setContentInsetsAbsolute(0, 0)
        // Builds the buttons now so toolbarButtons is filled before updateToolbar runs below;
        // onResume rebuilds them again for the current orientation.
        generateToolbar()

        // Children of a FrameLayout draw in insertion order, so glView is at the bottom, then its
        // controls, the toolbar, touchView, and glassView on top.
        setContentView(layout)
        layout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        layout.addView(glView)
        layout.addView(glView.controlLayout)
        layout.addView(toolbar)
        layout.addView(glView.touchView)
        layout.addView(glView.glassView)

        // This loading dialog stays up until both schema and tags are processed, or is swapped for
        // the retrieval dialog and prompt for thin studies.
        startActivityMeter()

        // Apply the default layout from the preferences.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // setting_layout holds an index string, "0" to "3", into DEFAULT_LAYOUTS; for example "3"
        // gives [1, 1], so the Viewer gets a layoutChanged(2, 2) call.
        singleImageSeries = prefs.getBoolean(Settings.withPrefix("setting_single_image_series"), false)
        val id = prefs.getString(Settings.withPrefix("setting_layout"), "0")
        val layout = DEFAULT_LAYOUTS[id!!.toInt()]
        layoutChanged(layout[0], layout[1])
        // layoutChanged just set landed to true; it is cleared so that niceLanding can still pick
        // a multi-image viewport once the first series has loaded.
        landed = false
        updateToolbar()

        // A thin study must be retrieved on the server before its schema and tags can be
        // requested.
        if (study.thin) {
            retrieveThinStudy()
        } else {
            doSchema()
            doTags()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the polling coroutine and closes any open dialogs as the activity goes away;
        // threads already started by the download methods are not tied to this job.
        rootCoroutineJob.cancel()
        stopActivityMeter()
        alert?.dismiss()
    }

    private fun retrieveThinStudy() {
        // If retrieval is already under way only polling is needed; otherwise the user must
        // confirm, and Cancel closes the viewer through the back button path.
        if (study.isBeingRetrieved) {
            startRetrievingActivityMeter()
            pollRetrievingStudy()
        } else {
            alert?.dismiss()
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.confirm_retrieve)
            builder.setPositiveButton("Ok") { dialog, _ ->
                startRetrievingActivityMeter()
                dialog.cancel()
                sendRetrievalRequest()
            }
            builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
                buttonClicked(BUTTON_BACK)
            }
            alert = builder.create()
            // The loading dialog from onCreate is dismissed so the confirmation prompt is the only
            // dialog on screen.
            stopActivityMeter()
            alert?.show()
        }
    }

    private fun sendRetrievalRequest() {
        // Asks the server to retrieve the study; only after that request succeeds does polling
        // begin, and a failure closes the loading dialog and shows the error.
        val params = mapOf("sid" to session.sid, "uuid" to study.uuid)
        Services.call(Services.API_STUDY_RETRIEVE, "GET", session.host, params, this) { success, _, error ->
            if (success) {
                pollRetrievingStudy()
            } else {
                stopActivityMeter()
                showError("Retrieve request error", error)
            }
        }
    }

    private fun pollRetrievingStudy() {
        // fields limits each poll response to the thin flag, the retrieval flag and the study uid.
        val params = mapOf("sid" to session.sid, "uuid" to study.uuid, "fields" to "[\"thin\",\"is_being_retrieved\",\"study_uid\"]")
        launch {
            // Starts from study.thin, so a study that is no longer thin skips the loop and goes
            // straight to schema and tags.
            val isBeingRetrieved = Ref.BooleanRef().apply { element = study.thin }
            while (isBeingRetrieved.element) {
                // Completes with an error message, or null on success.
                val servicesReady = CompletableDeferred<String?>(coroutineContext[Job])

                // The callback is handed the Ref and the deferred; the loop continues only while
                // the callback leaves isBeingRetrieved.element true.
                Services.call(Services.API_STUDY_GET, "GET", session.host, params, this@ViewerActivity, PollRetrievingStudyCallback(servicesReady, isBeingRetrieved, this@ViewerActivity))

                // Suspends until the callback completes servicesReady; a non-null string ends
                // polling with an error dialog and no metadata requests.
                val pollError = servicesReady.await()
                if (pollError != null) {
                    stopActivityMeter()
                    showError("Poll request error", pollError)
                    return@launch
                } else if (isBeingRetrieved.element) {
                    // Waits 10 seconds between polls, and only when retrieval is still reported as
                    // running.
                    delay(10000)
                }
            }
            // Replaces the retrieval dialog with the plain loading dialog, since
            // startActivityMeter first dismisses any existing one.
            startActivityMeter()
            doSchema()
            doTags()
        }
    }

    /**
     * Generates the toolbar.
     * Creates a list of screen sizes and determines the display size of each icon in the toolbar.
     */
    private fun generateToolbar() {
        // Cleared first so that repeated calls after rotation do not stack duplicate buttons.
        toolbarLayout.removeAllViews()
        val tabWidth: Int
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        // Tablets show eight buttons and phones six, so each cell takes an equal share of the full
        // display width; for example a 1080 px wide phone gets 180 px per cell.
        if (isTablet) {
            tabWidth = displayMetrics.widthPixels / 8
        } else {
            tabWidth = displayMetrics.widthPixels / 6
        }
        val toolbarHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STANDARD_TOOLBAR_HEIGHT, resources.displayMetrics).toInt()
        // The icon is square at three quarters of the toolbar height, for example 108 px in a 144
        // px toolbar.
        val padding = (toolbarHeight * 0.75).toInt()
        // Every button shares one listener that dispatches on the button's tag string.
        val onClickListener = View.OnClickListener { view -> buttonClicked((view as ImageButton).tag as String) }
        toolbarLayout.addView(createButton(R.drawable.ic_arrow_back, tabWidth, toolbarHeight, padding, BUTTON_BACK, onClickListener))
        toolbarLayout.addView(createButton(R.drawable.ic_info_outline_off, tabWidth, toolbarHeight, padding, BUTTON_PHI, onClickListener))
        if (isTablet) {
            toolbarLayout.addView(createButton(R.drawable.ic_link, tabWidth, toolbarHeight, padding, BUTTON_LINK, onClickListener))
            toolbarLayout.addView(createButton(R.drawable.ic_apps, tabWidth, toolbarHeight, padding, BUTTON_LAYOUT, onClickListener))
        }
        toolbarLayout.addView(createButton(R.drawable.ic_brightness_medium_off, tabWidth, toolbarHeight, padding, BUTTON_BRIGHTNESS, onClickListener))
        toolbarLayout.addView(createButton(R.drawable.ic_cine_na, tabWidth, toolbarHeight, padding, BUTTON_CINE, onClickListener))
        toolbarLayout.addView(createButton(R.drawable.ic_refresh_off, tabWidth, toolbarHeight, padding, BUTTON_RESET, onClickListener))
        toolbarLayout.addView(createButton(R.drawable.ic_help_outline, tabWidth, toolbarHeight, padding, BUTTON_HELP, onClickListener))
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so the first positioning and layout update happen here,
        // after the two delays.
        updateForOrientation(resources.configuration.orientation)
    }

    private fun startRetrievingActivityMeter() {
        startActivityMeter()
        // Reuses the loading dialog but swaps its text for the retrieving message.
        val view = activityMeter?.findViewById<TextView>(R.id.loading_msg)
        view?.text = resources.getString(R.string.retrieving)
        // While retrieving, the back key on the dialog closes it and leaves the viewer; the
        // listener returns true, so the dialog consumes every key.
        activityMeter?.setOnKeyListener { _, i, _ ->
            if (i == KeyEvent.KEYCODE_BACK) {
                stopActivityMeter()
                buttonClicked(BUTTON_BACK)
            }
            true
        }
    }

    private fun startActivityMeter() {
        // At most one loading dialog exists; a second call dismisses the first before building a
        // new one.
        if (activityMeter != null) {
            stopActivityMeter()
        }
        activityMeter = buildActivityMeter()
        activityMeter?.show()
    }

    private fun stopActivityMeter() {
        if (activityMeter != null) {
            activityMeter!!.dismiss()
            activityMeter = null
        }
    }

    /**
     * Performs a thread to retrieve the schema through Ambra storage.
     */
    private fun doSchema() {
        val params = LinkedHashMap<String, String>()
        params["sid"] = session.sid
        params["phi_namespace"] = study.namespacePHI
        // Runs the request on a new thread; onSchema receives the result through the callback.
        val schemaThread = Thread({ Storage.schema(study, params, this, ::onSchema) })

        schemaThread.start()
    }

    private fun onSchema(success: Boolean, json: JsonObject?, error: String) {
        // A successful response with null json is ignored, and an empty error text is replaced
        // with a generic message.
        if (success) {
            if (json != null) {
                processSchema(json)
            }
        } else {
            showError("Error", if (error.isEmpty()) "Schema error" else error)
        }
    }

    /**
     * Loads all the series for a study and their respective images.
     *
     * @param json
     */
    private fun processSchema(json: JsonObject) {
        // Each schema series becomes a Series, but images can be split off: video and PDF images
        // get a series of their own, and multiframe images, or every image when singleImageSeries
        // is set, get a series with one Image copy per frame. Images of other SOP classes are
        // dropped.
        val series = json.array<JsonObject>("series")
        if (series != null) {
            for (seriesJson in series) {

                // Create a new series object.
                val s = Series(seriesJson)

                // Grab all the image sets within a series.
                val imageset = seriesJson.array<JsonObject>("images")

                if (imageset != null) {
                    for (o in imageset) {
                        val image = Image(o, defaultQuality)
                        if (Series.isVideoSOPClass(image.sopClass) || Series.isPDFSOPClass(image.sopClass)) {
                            // The suffix is "-" plus the current series count, for example "-2"
                            // when two series have been appended so far.
                            val singleSeries = Series(seriesJson, "-" + study.series.size)
                            singleSeries.images += image
                            appendSeries(singleSeries)
                        } else if (Series.isImageSOPClass(image.sopClass)) {

                            if (singleImageSeries || image.isMultiframe()) {
                                val frameSeries = Series(seriesJson, "-" + study.series.size)
                                val frameCount = image.frameCount
                                // For a 10-frame image, ten copies are made with frame set to 0
                                // through 9.
                                for (k in 0 until frameCount) {
                                    val frameImage = Image(image)
                                    frameImage.frame = k
                                    frameSeries.images += frameImage
                                }
                                if (frameSeries.hasImageData()) {
                                    appendSeries(frameSeries)
                                }
                            } else {
                                s.images += image
                            }
                        }
                    }
                }

                // Make sure the series has images and add to study.
                if (s.hasImageData()) {
                    // Split-off series are appended as they are met, so they come before their
                    // parent series, which is appended only after all its images are sorted.
                    appendSeries(s)
                }
            }
        }

        // Each HL7 report id becomes a one-image series built from a small JSON object holding
        // only its uid and a description.
        for (reportId in study.hl7reports) {
            val jsonReport = Klaxon().parseJsonObject(
                    StringReader("""{
                    "series_uid":"$reportId",
                    "description":"HL7 Report"
                }"""))
            val newSeries = Series(jsonReport)
            newSeries.images += Image()
            appendSeries(newSeries)
        }

        // Set even when no series was found; the error dialog appears, but the download check
        // below still runs.
        finishedSchema = true

        if (study.series.isEmpty()) {
            showError("No image data found", "Please try a different study.")
        }

        // Whichever of schema or tags finishes last starts the download and closes the loading
        // dialog.
        if (checkFinishedStudyMeta()) {
            startDownload()
            stopActivityMeter()
        }
    }

    private fun appendSeries(newSeries: Series) {
        // Starts each series at its middle image, for example index 3 for 7 images or 5 for 10;
        // downloadAllSeriesThumbnails uses the same middle index.
        newSeries.lastIndex = newSeries.images.size / 2
        study.series += newSeries

        // A new series fills the first empty viewport, if any; otherwise it is only added to the
        // study's list.
        val emptyViewport = glView.layout.findFirstEmptyViewport()

        if (emptyViewport != null) {
            emptyViewport.series = newSeries
            emptyViewport.reset()
        }
    }

    private fun doTags() {
        val params = LinkedHashMap<String, String>()
        params["sid"] = session.sid
        params["phi_namespace"] = study.namespacePHI
        // Same pattern as doSchema, with onTag receiving the result.
        val tagThread = Thread({ Storage.tag(study, params, this, ::onTag) })
        tagThread.start()
    }

    private fun onTag(success: Boolean, json: JsonObject?, error: String) {
        if (success) {
            if (json != null) {
                processTags(json)
            }
        } else {
            showError("Error", if (error.isEmpty()) "Tag error" else error)
        }
    }

    private fun processTags(json: JsonObject) {
        // Each tag's "tag" and "value" are stored as strings; toString on a missing value stores
        // the text "null". finishedTags is set only when the "tags" array is present.
        val tags = json.array<JsonObject>("tags")

        if (tags != null) {
            for (tag in tags) {
                study.attributes.attributes[tag["tag"].toString()] = tag["value"].toString()
            }
            finishedTags = true
            if (checkFinishedStudyMeta()) {
                startDownload()
                stopActivityMeter()
            }
        }
    }

    private fun checkFinishedStudyMeta(): Boolean {
        return finishedSchema && finishedTags
    }

    /**
     * The check and the set of startedDownload are inside synchronized(this), so only one caller
     * proceeds even if schema and tags finish on different threads.
     */
    private fun startDownload() {
        // Get the series thumbnails.
        synchronized(this) {
            if (startedDownload) {
                return
            }
            startedDownload = true
            runOnUiThread {
                glView.seriesTableChanged()

                // Create a new thread to download series thumbnails.
                val thumbThread = Thread({ downloadAllSeriesThumbnails() })
                thumbThread.start()
                if (study.series.isNotEmpty()) {
                    // The queue holds every series index; index 0 is taken as the current series,
                    // and the rest, for example [1, 2, 3] for four series, are taken one at a time
                    // by downloadImage as each series completes.
                    glView.seriesIndices = study.series.indices.toMutableList()
                    glView.currentSeries = glView.seriesIndices.removeAt(0)
                    val firstSeries = study.series.getOrNull(0)
                    if (firstSeries != null) {
                        glView.selectSeries(firstSeries)
                    }
                    downloadSeries(0)
                }
            }
        }
    }

    /**
     * Downloads images from a particular series.
     * Performs thread for each chunk.
     *
     * @param seriesIndex
     */
    fun downloadSeries(seriesIndex: Int) {
        // An index outside the list is ignored. loadCount is reset so it counts only this pass.
        val series = study.series.getOrNull(seriesIndex) ?: return
        series.loadCount = 0
        val images = series.images
        // The chunk length is chosen so that at most 25 chunks exist: 100 images give length 5 and
        // 20 chunks, 10 images give length 1 and 10 chunks.
        val chunkLength = images.size / MAX_CONNECTIONS + 1
        // toList takes a snapshot, so each thread walks a fixed slice even if series.images
        // changes later.
        for (chunk in images.toList().chunked(chunkLength)) {
            val chunkThread = Thread { downloadSeriesChunk(series, seriesIndex, Chunk(chunk)) }
            chunkThread.start()
        }
    }

    /**
     * Download a particular chunk of images in a series.
     *
     * @param series
     * @param index
     * @param chunk
     */
    private fun downloadSeriesChunk(series: Series, index: Int, chunk: Chunk) {
        // Each chunk is walked one image at a time from index 0, and each step calls the next one
        // when it finishes.
        downloadImage(series, chunk, index, 0)
    }

    private fun downloadImage(series: Series, chunk: Chunk, seriesIndex: Int, index: Int) {
        // The walk stops if the activity is closing or if another series has become current.
        if (finished) {
            return
        } else if (seriesIndex != glView.currentSeries) {
            return
        } else if (index < chunk.list.size) {
            val image = chunk.list[index]
            if (Series.isPDFSOPClass(image.sopClass) || Series.isVideoSOPClass(image.sopClass) || image.isHl7) { // Skip for now...
                runOnUiThread {
                    // Video, PDF and HL7 images are counted as loaded without fetching any data, so
                    // loadCount covers every image in the chunk.
                    series.loadCount = series.loadCount + 1
                    downloadImage(series, chunk, seriesIndex, index + 1)
                }
            } else {
                downloadImageAtts(series, chunk, seriesIndex, index)
            }
        } else {
            synchronized(this) {
                // Every chunk reaches this branch once at the end of its slice, but only a chunk
                // that ends when the series counts as cached or in error, and before
                // finishedLoading is set, does the completion work. The completion writes the
                // series and study flags once, then moves on to the next queued series on the UI
                // thread.
                if ((series.isCached() || series.error) && !series.finishedLoading) {
                    series.finishedLoading = true
                    if (!cache.isSeriesCached(study, series)) {
                        cache.writeTextToCache(cache.seriesFlagPath(study, series), Cache.COMPLETE_FLAG)
                    }
                    if (!cache.isCached(study)) {
                        cache.writeTextToCache(cache.studyFlagPath(study), Cache.COMPLETE_FLAG)
                    }
                    runOnUiThread {
                        if (!glView.updateTimerStarted()) {
                            glView.startUpdateTimer()
                        }
                        if (!landed) {
                            niceLanding()
                        }

                        // Takes the next queued index as the current series and downloads it; with
                        // an empty queue every series has been handled and the progress timer
                        // stops.
                        if (glView.seriesIndices.size > 0) {
                            glView.currentSeries = glView.seriesIndices.removeAt(0)
                            downloadSeries(glView.currentSeries)
                            glView.forceFullUpdate = true
                        } else {
                            glView.stopProgressTimer()
                        }
                        glView.seriesTableChanged()
                        glView.layout.updateAllViewports()
                    }
                }
            }
        }
    }

    private fun niceLanding() {
        val selectedViewPort = glView.layout.selectedViewport
        var multiViewport: Viewport? = null

        // With more than one viewport, selects the first one whose series has more than one image,
        // unless it is already selected. If none qualifies, landed stays false and this is tried
        // again after the next series completes.
        if (glView.layout.numViewports() > 1) {
            for (viewport in glView.layout.allViewports) {
                val viewportSeries = viewport.series
                if (viewportSeries != null && viewportSeries.images.size > 1 && multiViewport == null) {
                    multiViewport = viewport
                }
            }
        }

        if (multiViewport != selectedViewPort && multiViewport != null) {
            landed = true
            glView.updateSelectedViewport(multiViewport)
        }
    }

    private fun downloadImageAtts(series: Series, chunk: Chunk, seriesIndex: Int, index: Int) {
        val image = chunk.list[index]
        val attsPath = cache.attsCachePath(study, image)

        // Attributes are read from the cache when present; otherwise they are fetched, written to
        // the cache and then processed. A failed fetch skips to the next image in the chunk.
        if (cache.isCached(attsPath)) {
            Logger.print(Logger.TAG_CACHE, "Cached: $attsPath")

            val json = cache.readTextFromCache(attsPath)
            if (json != null) {
                processImageAtts(series, chunk, seriesIndex, index, Klaxon().parseJsonObject(StringReader(json)))
            } else {
                Logger.error(Logger.TAG_CACHE, "Cannot read: $attsPath")
            }
        } else {
            val params = LinkedHashMap<String, String>()
            params["sid"] = session.sid
            params["phi_namespace"] = study.namespacePHI
            Storage.atts(study, image, params, this) { success, json, error ->
                if (success) {
                    if (json != null) {
                        cache.writeTextToCache(attsPath, json.toJsonString())
                        processImageAtts(series, chunk, seriesIndex, index, json)
                    }
                } else {
                    Logger.error("Failed: $error")
                    downloadImage(series, chunk, seriesIndex, index + 1)
                }
            }
        }
    }

    private fun processImageAtts(series: Series, chunk: Chunk, seriesIndex: Int, index: Int, json: JsonObject) {
        val image = chunk.list[index]

        val attr = json.array<JsonObject>("attr")
        if (attr != null) {
            for (attrTag in attr) {
                image.attributes.attributes[attrTag["tag"].toString()] = attrTag["value"].toString()
            }
        }

        // Lowers the quality of a DIAGNOSTIC image: with no valid window level and more than 8
        // stored bits it drops to THUMBNAIL. Otherwise rows times bytes per sample is compared
        // with 4096; for example 3000 rows at 16 bits gives 6000 and drops to STANDARD, while 3000
        // rows at 8 bits stays DIAGNOSTIC.
        if (image.quality == Image.QUALITY.DIAGNOSTIC) {
            if (!image.hasValidWindowLevel() && image.bitsStored > 8) {
                image.quality = Image.QUALITY.THUMBNAIL
            } else if (image.getRows().toInt() * (if (image.bitsStored > 8) 2 else 1) > DEFAULT_MAX_TEXTURE_SIZE) {
                image.quality = Image.QUALITY.STANDARD
            }
        }

        // Check overlays 0-15; stop after the first four if none was found.
        var foundOverlay = false
        for (i in 0 until Image.MAX_OVERLAYS) {
            if (image.hasOverlay(i)) {
                downloadOverlay(image, i)
                foundOverlay = true
            }
            // Once any overlay is found, all 16 indices are checked. Overlay downloads run
            // alongside the image data download, which does not wait for them.
            if (i > 2 && !foundOverlay) {
                break
            }
        }
        downloadImageData(series, chunk, seriesIndex, index)
    }

    private fun downloadOverlay(image: Image, index: Int) {
        // A cached overlay is only flagged; otherwise it is fetched, written and flagged. A
        // failure is only logged and does not affect the image walk.
        val path = cache.overlayCachePath(study, image, index)
        if (cache.isCached(path)) {
            Logger.print(Logger.TAG_CACHE, "Cached: $path")
            image.overlayCached[index] = true
        } else {
            val params = LinkedHashMap<String, String>()
            params["sid"] = session.sid
            params["phi_namespace"] = study.namespacePHI

            Storage.overlayImage(study, image, index, params, this) { success, imageData, error ->
                if (success) {
                    if (imageData != null) {
                        cache.writeDataToCache(path, imageData)
                        image.overlayCached[index] = true
                    }
                } else {
                    Logger.error("Failed: $error")
                }
            }
        }
    }

    private fun downloadImageData(series: Series, chunk: Chunk, seriesIndex: Int, index: Int) {
        val image = chunk.list[index]
        val path = cache.imageCachePath(study, image)

        // Cached data goes straight to processImageData; otherwise the request used depends on the
        // image's quality, as chosen in processImageAtts.
        if (cache.isCached(path)) {
            Logger.print(Logger.TAG_CACHE, "Cached: $path")
            processImageData(series, chunk, seriesIndex, index)
        } else {
            val imageHandler: (Boolean, ByteArray?, String) -> Unit = { success, imageData, error ->
                if (success) {
                    if (imageData != null) {
                        cache.writeDataToCache(path, imageData)
                        processImageData(series, chunk, seriesIndex, index)
                    }
                } else {
                    // On failure the walk continues with the next image on a new thread; this
                    // image stays uncached.
                    val downloadThread = Thread { downloadImage(series, chunk, seriesIndex, index + 1) }
                    downloadThread.start()
                    Logger.error("Failed: $error")
                }
            }

            val params = LinkedHashMap<String, String>()
            params["sid"] = session.sid
            params["phi_namespace"] = study.namespacePHI
            when (image.quality) {
                Image.QUALITY.THUMBNAIL -> Storage.thumbnailImage(study, image, params, this, imageHandler)
                Image.QUALITY.STANDARD -> Storage.standardImage(study, image, params, this, imageHandler)
                Image.QUALITY.DIAGNOSTIC -> Storage.diagnosticImage(study, image, params, this, imageHandler)
                else -> {}
            }
        }
    }

    private fun processImageData(series: Series, chunk: Chunk, seriesIndex: Int, index: Int) {
        val image = chunk.list[index]
        // Marks the image as available and counts it toward the series' loadCount.
        image.cached = true

        series.loadCount = series.loadCount + 1
        runOnUiThread {
            val vp = glView.layout.selectedViewport
            if (vp != null) {
                val vpSeries = vp.series

                // Redraws only when the selected viewport is showing this exact Image object;
                // frame copies are separate objects, so other frames of the same source image do
                // not match.
                if (vpSeries != null && image === vpSeries.images[vp.index]) {
                    glView.needsImageUpdate(vp)
                }
            }
        }

        // Continues the chunk's walk with the next index.
        downloadImage(series, chunk, seriesIndex, index + 1)
    }

    /**
     * Downloads the series thumbnails, calls downloadSeriesThumbnail for each series.
     */
    private fun downloadAllSeriesThumbnails() {
        // The series count is read once, so series appended after this point are not covered.
        val seriesLength = study.series.size
        if (seriesLength > 0) {
            for (i in 0 until seriesLength) {
                if (finished) {
                    break
                }

                val series = study.series.getOrNull(i)
                if (series != null) {
                    val images = series.images
                    // Uses the middle image, the same index that appendSeries sets as lastIndex.
                    val middle = images[images.size / 2]
                    downloadSeriesThumbnail(series, middle)
                }
            }
        }
    }

    private fun downloadSeriesThumbnail(series: Series, image: Image) {
        val params = LinkedHashMap<String, String>()
        params["sid"] = session.sid
        params["phi_namespace"] = study.namespacePHI

        // If the middle image's full data is already cached, the series is marked started and no
        // thumbnail is fetched; otherwise the thumbnail is written to the series cache path. A
        // failure is only logged.
        if (series.hasImageData()) {
            val path = cache.imageCachePath(study, image)
            if (cache.isCached(path)) {
                series.started = true
                runOnUiThread {
                    glView.seriesTableChanged()
                }
            } else {
                Storage.seriesThumbnail(study, image, params, this) { success: Boolean, imageData: ByteArray, error: String ->
                    if (success) {
                        cache.writeDataToCache(cache.seriesCachePath(study, series), imageData)
                    } else {
                        Logger.error("Error writing image: ${image.uid} $error")
                    }
                }
            }
        }
    }

    private fun createButton(icon: Int, width: Int, height: Int, padding: Int, tag: String, onClickListener: View.OnClickListener): View {
        val button = CustomButton(this)
        button.setBackgroundResource(icon)

        // The icon is a padding × padding square centred in a width × height cell by equal
        // margins; for example a 180 × 144 cell with 108 px padding gives margins of 36 px
        // horizontally and 18 px vertically.
        var layout: LinearLayout.LayoutParams = LinearLayout.LayoutParams(padding, padding)
        layout.gravity = Gravity.CENTER
        val horizontalMargin = (width - padding) / 2
        val verticalMargin = (height - padding) / 2
        layout.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
        button.layoutParams = layout
        button.tag = tag
        button.setOnClickListener(onClickListener)
        toolbarButtons[tag] = button

        val cell = LinearLayout(this)
        layout = LinearLayout.LayoutParams(width, height)
        layout.gravity = Gravity.CENTER
        cell.layoutParams = layout
        // The cell handles touches for its button: on down it tints the icon, on up it clears the
        // tint and calls performClick, which runs the shared listener, and on cancel it only
        // clears the tint. It returns true, so the cell consumes every event.
        cell.setOnTouchListener { view, motionEvent ->
            var b: ImageButton? = null
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    b = if (view is LinearLayout) {
                        view.getChildAt(0) as ImageButton
                    } else if (view is ImageButton) {
                        view
                    } else {
                        null
                    }

                    if (b != null) {
                        b.background.setColorFilter(0x44000000, PorterDuff.Mode.SRC_ATOP)
                        b.invalidate()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    b = if (view is LinearLayout) {
                        view.getChildAt(0) as ImageButton
                    } else if (view is ImageButton) {
                        view
                    } else {
                        null
                    }
                    if (b != null) {
                        b.background.clearColorFilter()
                        b.invalidate()
                        b.performClick()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    b = if (view is LinearLayout) {
                        view.getChildAt(0) as ImageButton
                    } else if (view is ImageButton) {
                        view
                    } else {
                        null
                    }
                    if (b != null) {
                        b.background.clearColorFilter()
                        b.invalidate()
                    }
                }
            }

            true
        }
        cell.addView(button)
        return cell
    }

    private fun buttonClicked(tag: String) {
        when (tag) {
            BUTTON_BACK -> {
                // Setting finished stops the download walks and the thumbnail loop before the
                // Viewer is cleaned up and the activity closes.
                GlassView.webViews.clear()
                finished = true
                glView.stopProgressTimer()
                glView.cleanUp()
                finish()
            }
            BUTTON_LINK -> {
                glView.linkMode = !glView.linkMode
                glView.updateLinkedSeries(true)
            }
            BUTTON_LAYOUT -> {
                val scale = resources.displayMetrics.density
                // The popup is 200 dp square, for example 400 px at density 2.0; the x offset
                // shifts it left by half its width and right by half the button's width, so it
                // sits centred under the button, 8 dp below.
                val width = (LAYOUT_PICKER_SIZE * scale).roundToInt()
                layoutPicker = PopupWindow(null, width, width, false)
                val pickerView = LayoutPickerView(this, layoutPicker!!)
                layoutPicker!!.contentView = pickerView
                layoutPicker!!.isOutsideTouchable = true
                layoutPicker!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                layoutPicker!!.contentView.setBackgroundResource(android.R.color.transparent)
                layoutPicker!!.showAsDropDown(
                        toolbarButtons[BUTTON_LAYOUT],
                        width / 2 * -1 + toolbarButtons[BUTTON_LAYOUT]!!.width / 2,
                        (8 * scale).toInt())

                // The layout changes only when the picker is dismissed, using the last cell
                // touched, if there was one.
                layoutPicker!!.setOnDismissListener {
                    val view = pickerView.lastTouched

                    if (view != null) {
                        layoutChanged(view.col, view.row)
                    }
                }
            }
            BUTTON_BRIGHTNESS -> glView.isLevelsMode = !glView.isLevelsMode
            BUTTON_CINE -> {
                val cineSelectedViewport = glView.layout.selectedViewport
                if (cineSelectedViewport != null) {
                    cineSelectedViewport.cineMode = !cineSelectedViewport.cineMode
                    glView.updateLayout(study)
                    glView.glassView.invalidate()
                }
            }
            BUTTON_RESET -> glView.resetViewer()
            BUTTON_HELP -> {
                val builder = AlertDialog.Builder(this)
                val inflater = layoutInflater
                val v = inflater.inflate(if (isTablet) R.layout.help_view_tablet else R.layout.help_view, null, false)
                // Outside the Ambra app three of the help texts are hidden.
                if (!Services.isAmbraApp(this)) {
                    v.findViewById<TextView>(R.id.textView15).visibility = View.GONE
                    v.findViewById<TextView>(R.id.textView16).visibility = View.GONE
                    v.findViewById<TextView>(R.id.textView17).visibility = View.GONE
                }
                builder.setView(v)
                builder.setPositiveButton("Done", null)
                builder.show()
            }
            BUTTON_PHI -> {
                glView.showPHI = !glView.showPHI
                glView.glassView.toggleLabels(!glView.showPHI, !isTablet)
                glView.glassView.updateGlassView()
            }
        }
        // Runs after every button, so the icons always match the Viewer's state after a press.
        updateToolbar()
    }

    private fun showError(title: String, msg: String) {
        // Posted to the UI thread so it can be called from background callbacks; any earlier alert
        // is dismissed, so only one is on screen at a time.
        runOnUiThread {
            alert?.dismiss()
            val builder = AlertDialog.Builder(this)
            builder.setMessage(msg)
            builder.setTitle(title)
            builder.setPositiveButton("Ok") { dialog, _ -> dialog.cancel() }
            alert = builder.create()
            alert?.show()
        }
    }

    override fun updateToolbar() {
        // Each toggle icon shows the on or off drawable for its Viewer flag; buttons missing on
        // phones are skipped.
        var button = toolbarButtons[BUTTON_PHI]
        if (button != null) {
            if (glView.showPHI) {
                button.setBackgroundResource(R.drawable.ic_info_outline)
            } else {
                button.setBackgroundResource(R.drawable.ic_info_outline_off)
            }
        }
        button = toolbarButtons[BUTTON_BRIGHTNESS]
        if (button != null) {
            if (glView.isLevelsMode) {
                button.setBackgroundResource(R.drawable.ic_brightness_medium)
            } else {
                button.setBackgroundResource(R.drawable.ic_brightness_medium_off)
            }
        }
        button = toolbarButtons[BUTTON_LINK]
        if (button != null) {
            if (glView.linkMode) {
                button.setBackgroundResource(R.drawable.ic_link_on)
            } else {
                button.setBackgroundResource(R.drawable.ic_link)
            }
        }

        val selectedViewport = glView.layout.selectedViewport
        var isMultiframe = false
        var isCine = false
        var reset = false
        val series = selectedViewport?.series

        if (selectedViewport != null && series != null) {
            // Cine is available only when the selected series is multiframe and not a video, and
            // the cine button is disabled otherwise.
            isMultiframe = series.isMultiframe() && !series.isVideo()
            isCine = selectedViewport.cineMode

            if (study.series.isNotEmpty()) {
                val windowLevel = selectedViewport.windowLevel

                if (windowLevel != null) {
                    val originalWindowLevel = series.images[selectedViewport.index].originalWindowLevel
                    // Reset is highlighted when the viewport's window width or center differs from
                    // its current image's original values, or when zoom is above 1.0, for example
                    // at 1.5.
                    reset = windowLevel.width != originalWindowLevel.width || windowLevel.center != originalWindowLevel.center
                }

                reset = reset || selectedViewport.currentZoom.scale > 1.0
            }
        }

        val cineButton = toolbarButtons[BUTTON_CINE]
        if (cineButton != null) {
            if (!isMultiframe) {
                cineButton.setBackgroundResource(R.drawable.ic_cine_na)
            } else if (isCine) {
                cineButton.setBackgroundResource(R.drawable.ic_cine)
            } else {
                cineButton.setBackgroundResource(R.drawable.ic_cine_off)
            }
            cineButton.isEnabled = isMultiframe
        }
        val resetButton = toolbarButtons[BUTTON_RESET]
        if (resetButton != null) {
            if (reset) {
                resetButton.setBackgroundResource(R.drawable.ic_refresh)
            } else {
                resetButton.setBackgroundResource(R.drawable.ic_refresh_off)
            }
        }
    }

    private fun layoutChanged(col: Int, row: Int) {
        landed = true
        // col and row are zero-based, from DEFAULT_LAYOUTS or the picker, and the Viewer gets
        // one-based counts, so (1, 0) becomes layoutChanged(2, 1). Setting landed stops
        // niceLanding from overriding this choice.
        glView.layoutChanged(col + 1, row + 1)
        updateToolbar()
    }

    /**
     * One slice of a series' images, walked in order by a single download thread.
     */
    private inner class Chunk(val list: List<Image>)

    /**
     * Companion Object. Includes constants that define specific operations and attributes.
     */
    companion object {
        /**
         * Upper bound on the number of chunks, and so of parallel walks, per series in
         * downloadSeries.
         */
        const val MAX_CONNECTIONS = 25

        /**
         * Limit compared with rows times bytes per sample in processImageAtts when choosing
         * STANDARD over DIAGNOSTIC.
         */
        const val DEFAULT_MAX_TEXTURE_SIZE = 4096

        /**
         * Picker size in dp, scaled by display density when the popup is created.
         */
        const val LAYOUT_PICKER_SIZE = 200

        /**
         * Toolbar height in dp, converted to pixels in onCreate and generateToolbar.
         */
        const val STANDARD_TOOLBAR_HEIGHT = 48.0f

        /**
         * The BUTTON_ strings are both each button's view tag and its key in toolbarButtons, and
         * buttonClicked dispatches on them.
         */
        const val BUTTON_BACK = "BUTTON_BACK"

        const val BUTTON_LINK = "BUTTON_LINK"

        const val BUTTON_LAYOUT = "BUTTON_LAYOUT"

        const val BUTTON_PHI = "BUTTON_PHI"

        const val BUTTON_BRIGHTNESS = "BUTTON_BRIGHTNESS"

        const val BUTTON_CINE = "BUTTON_CINE"

        const val BUTTON_RESET = "BUTTON_RESET"

        const val BUTTON_HELP = "BUTTON_HELP"

        /**
         * Indexed by the setting_layout preference; each pair is a zero-based column and row
         * passed to layoutChanged.
         */
        val DEFAULT_LAYOUTS = arrayOf(intArrayOf(0, 0), intArrayOf(0, 1), intArrayOf(1, 0), intArrayOf(1, 1))
    }
}
