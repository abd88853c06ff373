/*
 * Hosts the OpenGL image view of a study and builds the controls around it: an image-index slider,
 * a scrollable table with one row per series, and a disclosure text, all stacked in controlLayout.
 * Measuring and layout feed positionViews, which sizes the slider, table, touch and glass views
 * from the screen size and toolbarOffset. updateLayout then rebuilds each viewport's loading view
 * and labels. Slider, swipe, table, drag and window-level input change the selected viewport's
 * series, index or window level and bump its pendingImageUpdates. A 500 ms timer refreshes the
 * series table, and once startUpdateTimer runs, a 50 ms timer calls updateViewer to render pending
 * changes.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.mibedor.ambra.base.Series
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.base.WindowLevel
import com.mibedor.ambra.base.Zoom
import com.mibedor.ambra.services.Cache
import com.mibedor.ambra.services.Settings
import com.mibedor.ambra.services.Storage
import com.mibedor.ambra.utils.Geometry
import com.mibedor.ambra.utils.isTabletScreen
import com.mibedor.viewer.R
import java.util.Timer
import java.util.TimerTask
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * toolbarManager is optional. The one-argument constructor passes null, so updateToolbar does
 * nothing for a Viewer built that way.
 */
class Viewer(context: Context, private val toolbarManager: ToolbarManager?) : GLSurfaceView(context) {

    constructor(context: Context) : this(context, null)

    companion object {
        // Every size here is derived from toolbarOffset. For example, with toolbarOffset 140 the
        // slider is 140 * 0.9 = 126 px tall and the base disclosure height is 140 / 2.8 = 50 px.
        const val SLIDER_HEIGHT_FACTOR = 0.9f
        const val DISCLOSURE_HEIGHT_FACTOR = 2.8f
        // updateLayout uses this factor for phone label heights and LABEL_HEIGHT_FACTOR_TABLET for
        // tablets.
        const val LABEL_HEIGHT_FACTOR = 0.4f
        const val PHI_LABEL_TEXT_HEIGHT_FACTOR = 0.75f
        const val ORIENTATION_LABEL_TEXT_HEIGHT_FACTOR = 0.85f
        const val LABEL_HEIGHT_FACTOR_TABLET = 0.5f
        const val DISCLOSURE_TEXT_HEIGHT_FACTOR = 0.7f

        // These keys are passed to glassView.makeOrientationLabel. Only the N label is created
        // with dependsOnLayout = true.
        const val ORIENTATION_N: String = "ORIENTATION_N"
        const val ORIENTATION_S: String = "ORIENTATION_S"
        const val ORIENTATION_W: String = "ORIENTATION_W"
        const val ORIENTATION_E: String = "ORIENTATION_E"
    }

    /**
     * screenWidth and screenHeight come from the measure specs in onMeasure. viewerWidth is the
     * side of the square image area that positionViews computes from the real display metrics.
     */
    private var screenWidth = 0
    private var viewerWidth = 0
    var screenHeight = 0
    private val renderer: ViewerRenderer

    var layout: Layout = Layout()
    lateinit var touchView: TouchView
    lateinit var glassView: GlassView
    lateinit var controlLayout: LinearLayout

    private var progressTimer: TimerTask? = null
    private lateinit var slider: SeekBar
    private lateinit var table: TableLayout
    private lateinit var scrollLayout: ScrollView
    private lateinit var disclosure: TextView
    private var updateTimer: TimerTask? = null
    /**
     * Read from preferences in init. updateWindowLevel uses it to flip the drag axes.
     */
    private var reverse = DIRECTIONS.DEFAULT
    /**
     * Set by positionViews and reused by fullScreenModeChanged. Full-screen mode extends the touch
     * and glass views by exactly this height.
     */
    private var tableHeight = 0
    /**
     * Set by several callers and consumed by the next updateViewer run on the UI thread, which
     * clears it after refreshing every viewport.
     */
    var forceFullUpdate = false
    /**
     * Holds one row per entry of study.series, in the same order, and each row's tag is its series
     * index. seriesTableChanged rebuilds the list only when its size differs from the series
     * count.
     */
    private val rows = ArrayList<TableRow>()
    /**
     * Thumbnails are keyed by series uid, so each cached thumbnail file is decoded at most once
     * while this map lives.
     */
    private val seriesThumbnailMap: MutableMap<String, Bitmap> = HashMap()
    var showPHI = true
    var linkMode = false
    var isLevelsMode = false
    lateinit var study: Study
    lateinit var session: Session
    /**
     * updateCurrentSeries uses this as a queue of series indices: the requested index is taken out
     * and the previous currentSeries is appended at the back.
     */
    var seriesIndices : MutableList<Int> = mutableListOf()
    var currentSeries = 0
    var isTablet: Boolean = false
    private lateinit var cache: Cache

    var fullScreenMode = false
    /**
     * Pixel height reserved at the top. It is used as the top margin of touchView and glassView
     * and as the base for the slider, disclosure and label sizes.
     */
    var toolbarOffset: Int = 0

    /**
     * The values match the preference strings "0" to "3". fromInt returns null for any other
     * number.
     */
    enum class DIRECTIONS(val value: Int) {
        DEFAULT(0),
        REVERSE_VERTICAL(1),
        REVERSE_HORIZONTAL(2),
        REVERSE_BOTH(3);

        companion object {
            private val map = values().associateBy(DIRECTIONS::value)
            fun fromInt(type: Int) = map[type]
        }
    }

    init {

        // Requests an OpenGL ES 2 context, which the renderer needs to run the vertex and fragment
        // shader sources loaded below.
        setEGLContextClientVersion(2)

        // Set the Renderer for drawing on the GLSurfaceView
        renderer = ViewerRenderer()

        // The shader sources are set before setRenderer, which starts the GL thread, so the
        // renderer already has them when it first runs.
        renderer.vertShaderCode = resources.openRawResource(R.raw.vertex).bufferedReader().use {it.readText()}
        renderer.fragShaderCode = resources.openRawResource(R.raw.frag).bufferedReader().use {it.readText()}
        renderer.viewer = this
        setRenderer(renderer)
        // With this mode, frames are drawn only on requestRender, which updateViewer issues when
        // the selected viewport has pending updates.
        renderMode = RENDERMODE_WHEN_DIRTY

        // The context must be an AbstractActivity, or this cast throws ClassCastException.
        isTablet = (context as AbstractActivity).isTabletScreen()

        // initialize control layout

        controlLayout = LinearLayout(context)
        controlLayout.layoutParams =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM
            )

        // initialize touchview

        touchView = TouchView(context, this)

        // initialize glassview

        glassView = GlassView(context, touchView, this)
        // glassView gets this viewer's own Layout object, so viewport and selection changes made
        // here are seen by both.
        glassView.layout = layout

        // initialize slider

        slider = SeekBar(context)
        slider.layoutParams =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM
            )

        // A negated state in a ColorStateList matches whenever that state is absent, so this
        // single entry tints the slider in practically every state.
        slider.progressTintList = ColorStateList(arrayOf(intArrayOf(-1 * android.R.attr.state_single)), intArrayOf(ContextCompat.getColor(context, R.color.AmbraBlue)))
        slider.progressBackgroundTintList = ColorStateList(arrayOf(intArrayOf(-1 * android.R.attr.state_single)), intArrayOf(Color.WHITE))
        slider.thumbTintList = ColorStateList(arrayOf(intArrayOf(-1 * android.R.attr.state_single)), intArrayOf(Color.WHITE))
        slider.setBackgroundColor(Color.BLACK)

        // Only user drags are handled. Programmatic progress changes, as in incrementImageIndex or
        // updateSelectedViewport, report fromUser = false and do not re-enter selectImageIndex.
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    selectImageIndex(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) { }

            // While dragging, selectImageIndex calls updateLinkedSeries without forcing a refresh.
            // The forced full refresh of linked viewports waits until the finger lifts.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                updateLinkedSeries(true)
            }

        })

        // The slider starts disabled with a transparent thumb until a series with more than one
        // image is selected.
        updateSlider(false)

        controlLayout.addView(slider)

        // initialize table

        table = TableLayout(context)
        table.setBackgroundColor(Color.BLACK)
        table.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // initialize scroll layout

        scrollLayout = ScrollView(context)
        scrollLayout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // The table sits inside a ScrollView so long series lists scroll. The series swipe
        // handlers scroll it to the newly selected row.
        scrollLayout.addView(table)

        controlLayout.addView(scrollLayout)

        // initialize disclosure

        disclosure = TextView(context)
        disclosure.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        disclosure.text = resources.getString(R.string.viewer_disclosure)
        disclosure.setTextColor(ContextCompat.getColor(context, R.color.AmbraLightGray))
        disclosure.setBackgroundColor(ContextCompat.getColor(context, R.color.AmbraDarkGray))

        controlLayout.addView(disclosure)

        // read in preferences

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference is stored as a string, and the default "0" maps to DEFAULT. A non-numeric
        // value throws NumberFormatException, and a number outside 0 to 3 makes fromInt return
        // null, which fails the !! check.
        reverse = DIRECTIONS.fromInt(sharedPreferences.getString(Settings.withPrefix("setting_wl_direction"), "0")!!.toInt())!!

        // The progress timer starts at once, with its first run at zero delay.
        startProgressTimer()
        requestRender()

    }

    /**
     * Gives the renderer the same study and cache references. study and cache are lateinit, so
     * this must run before any table refresh or series handling reads them.
     */
    fun setStudy(study: Study, cache: Cache) {
        this.study = study
        this.cache = cache
        this.renderer.study = study
        this.renderer.cache = cache
    }

    /**
     * Records the measured size, then lays out the child views for the current configuration
     * orientation.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        screenWidth = MeasureSpec.getSize(widthMeasureSpec)
        screenHeight = MeasureSpec.getSize(heightMeasureSpec)
        positionViews(resources.configuration.orientation)
    }

    /**
     * Repositions the views after every layout pass and refreshes the series rows so their texts
     * match the current state.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        positionViews(resources.configuration.orientation)
        seriesTableChanged()
    }

    /**
     * Worked example for a portrait phone measured at 1080x2000 with toolbarOffset 140 and display
     * width 1080: viewerWidth is 1080, the slider is 126, the disclosure is 50, and tableHeight is
     * 2000-1080-126-50-140 = 604. controlLayout is 2000-1080-140 = 780, which equals 604+126+50.
     */
    fun positionViews(orientation: Int) {

        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        viewerWidth = when {
            // On a landscape tablet, the square image side is the display height minus the
            // toolbar.
            isLandscapeTablet() -> displayMetrics.heightPixels - toolbarOffset
            else -> displayMetrics.widthPixels
        }

        val height = (toolbarOffset / DISCLOSURE_HEIGHT_FACTOR).toInt()
        val sliderHeight = (toolbarOffset *  SLIDER_HEIGHT_FACTOR).toInt()
        // Tablets get a disclosure 1.5 times taller, so the base 50 px becomes 75 px.
        val disclosureHeight = if (isTablet) { (height * 1.5).roundToInt() } else { height }

        slider.setPadding(sliderHeight/4, 0, sliderHeight/4, 0)
        slider.layoutParams.width = viewerWidth
        slider.layoutParams.height = sliderHeight
        disclosure.layoutParams.height = disclosureHeight
        disclosure.gravity = Gravity.CENTER
        // The disclosure text auto-sizes in 1 px steps between 8 px and 70% of the disclosure
        // height.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(disclosure, 8, (disclosureHeight * DISCLOSURE_TEXT_HEIGHT_FACTOR).toInt(), 1, TypedValue.COMPLEX_UNIT_PX)

        // The slider is detached so it can be re-added at an orientation-specific index. Adding a
        // view that still has a parent would throw. After removal the children are the scroll view
        // and the disclosure: index 1 puts the slider between them, and index 0 puts it above the
        // table.
        controlLayout.removeView(slider)

        val tableWidth: Int
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, the table fills the height left after the toolbar, slider, disclosure
            // and a 6 px allowance. Its width is what remains beside a square image of side
            // screenHeight - toolbarOffset. For example, at 2000x1200 with offset 140 the width is
            // 2000 - 1060 = 940.
            tableHeight = screenHeight - toolbarOffset - sliderHeight - disclosureHeight - 6
            tableWidth = screenWidth - (screenHeight-toolbarOffset)
            controlLayout.gravity = Gravity.END or Gravity.BOTTOM
            controlLayout.orientation = LinearLayout.VERTICAL
            controlLayout.addView(slider, 1)
        }
        else {
            tableHeight = screenHeight - screenWidth - sliderHeight - disclosureHeight - toolbarOffset
            tableWidth = screenWidth
            controlLayout.gravity = Gravity.BOTTOM
            controlLayout.orientation = LinearLayout.VERTICAL
            controlLayout.addView(slider, 0)
        }

        table.layoutParams.height = tableHeight
        scrollLayout.layoutParams.height = tableHeight
        table.layoutParams.width = tableWidth
        scrollLayout.layoutParams.width = tableWidth
        slider.layoutParams.width = tableWidth
        disclosure.layoutParams.width = tableWidth
        touchView.layoutParams.width = viewerWidth
        when {
            // In full-screen mode, the touch surface also covers the area the hidden table would
            // take.
            fullScreenMode -> touchView.layoutParams.height = viewerWidth + tableHeight
            else -> touchView.layoutParams.height = viewerWidth
        }
        (touchView.layoutParams as FrameLayout.LayoutParams).setMargins(0, toolbarOffset, 0,0)

        glassView.layoutParams.width = viewerWidth
        when {
            fullScreenMode -> glassView.layoutParams.height = viewerWidth + tableHeight
            else -> glassView.layoutParams.height = viewerWidth
        }
        (glassView.layoutParams as FrameLayout.LayoutParams).setMargins(0, toolbarOffset, 0,0)

        // The control layout height is only set on phones. On tablets it keeps the height it
        // already has.
        if (!isTablet) {
            when {
                fullScreenMode -> controlLayout.layoutParams.height = sliderHeight+disclosureHeight
                else -> controlLayout.layoutParams.height = screenHeight - screenWidth - toolbarOffset
            }
        }

        layout.selectedViewport?.let { updateSelectedViewport(it) }

    }

    /**
     * Rebuilds every viewport's web view, loading view and labels. Each logical position is a
     * fraction of glassView's size: for example, [0.5, 0, 0.5, 0.5] on a 1000x1000 view becomes
     * Rect(500, 0, 1000, 500).
     */
    fun updateLayout(study: Study) {

        // Nothing happens if glassView has no layout.
        val layout = glassView.layout ?: return

        val width = glassView.width.toFloat()
        val height = glassView.height.toFloat()

        layout.clearAllViewports()

        for (viewport in layout.allViewports) {
            val positions = layout.getLogicalViewportPosition(viewport)
            val pixelPositions = Rect(
                (positions[0] * width).toInt(),
                (positions[1] * height).toInt(),
                (positions[0] * width + positions[2] * width).toInt(),
                (positions[1] * height + positions[3] * height).toInt()
            )
            // showSeries decides whether this viewport shows a web view or is left to the GL
            // renderer.
            showSeries(study, viewport, pixelPositions)

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The loading indicator is inflated without attaching, positioned with margins to
            // cover the viewport's pixel rect, hidden, and then added to glassView.
            viewport.activityView = inflater.inflate(R.layout.progress_circle, glassView, false) as RelativeLayout

            val params = RelativeLayout.LayoutParams(pixelPositions.right - pixelPositions.left, pixelPositions.bottom - pixelPositions.top)
            params.leftMargin = pixelPositions.left
            params.topMargin = pixelPositions.top

            viewport.activityView?.layoutParams = params
            viewport.hideLoading(context)

            glassView.addView(viewport.activityView)

            // The label height shrinks by 2 px for each extra column. For example, a tablet with
            // offset 140 gets 70 px, or 66 px with three columns.
            var adjustedLabelHeight = (toolbarOffset * (if (isTablet) LABEL_HEIGHT_FACTOR_TABLET else LABEL_HEIGHT_FACTOR)).toInt()
            adjustedLabelHeight -= (this.layout.getCols()-1) * 2

            // Eight text labels are made per viewport: two stacked top-left, three bottom-left
            // (the middle one smaller), two bottom-right and one top-right. Each is registered on
            // the viewport and added to touchView.
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = false, bottomAlign = false, stack = 0, bounds = pixelPositions, smaller = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = false, bottomAlign = false, stack = 1, bounds = pixelPositions, smaller = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = false, bottomAlign = true, stack = 0, bounds = pixelPositions, smaller = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = false, bottomAlign = true, stack = 1, bounds = pixelPositions, smaller = true))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = false, bottomAlign = true, stack = 2, bounds = pixelPositions, smaller = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = true, bottomAlign = true, stack = 0, bounds = pixelPositions, smaller = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = true, bottomAlign = true, stack = 1, bounds = pixelPositions, smaller = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeLabel(adjustedLabelHeight, rightAlign = true, bottomAlign = false, stack = 0, bounds = pixelPositions, smaller = false))
                .label)
            // Four orientation labels follow, one per compass key. Only the N label depends on the
            // layout.
            touchView.addView(viewport.addLabel(glassView.makeOrientationLabel(ORIENTATION_N, adjustedLabelHeight, bounds = pixelPositions, dependsOnLayout = true))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeOrientationLabel(ORIENTATION_S, adjustedLabelHeight, bounds = pixelPositions, dependsOnLayout = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeOrientationLabel(ORIENTATION_W, adjustedLabelHeight, bounds = pixelPositions, dependsOnLayout = false))
                .label)
            touchView.addView(viewport.addLabel(glassView.makeOrientationLabel(ORIENTATION_E, adjustedLabelHeight, bounds = pixelPositions, dependsOnLayout = false))
                .label)
        }

        // Labels are filled only after every viewport has its label views.
        for (viewport in layout.allViewports) {
            glassView.updateLabels(viewport, study)
        }

        // The first argument is the inverse of showPHI, and the second is true only on phones.
        glassView.toggleLabels(!showPHI, !isTablet)

    }

    /**
     * Label text is changed on the UI thread because views may only be touched there, while
     * callers may run on other threads.
     */
    fun updatePHI(viewport: Viewport) {
        (context as Activity).runOnUiThread {
            glassView.updateLabels(viewport, study)
        }
    }

    /**
     * Handles a series dropped on a viewport. seriesNumber indexes study.series, and an index out
     * of range is ignored. Before switching, the old series keeps the viewport's index as its
     * lastIndex so it can be restored later.
     */
    fun droppedSeries(viewport: Viewport, seriesNumber: Int) {

        val selected = study.series.getOrNull(seriesNumber)
        if (selected != null) {
            viewport.series?.lastIndex = viewport.index
            viewport.series = selected

            viewport.reset()
            // Only a single-viewport layout resumes the new series at its remembered lastIndex.
            // With several viewports the index stays where reset left it.
            if (layout.numViewports() == 1) {
                viewport.index = selected.lastIndex
            }

            updateSelectedViewport(viewport, force=true)
            selectSeries(selected)
        }

    }

    /**
     * Runs every 500 ms from the progress timer and after layout and selection changes. Rows are
     * rebuilt only when their count differs from the series count. Otherwise only texts, colours
     * and thumbnails are updated in place.
     */
    fun seriesTableChanged() {

        if (rows.size != study.series.size) {
            table.removeAllViews()
            rows.clear()

            // One listener is shared by all rows. The row tag gives the series index, and the
            // selected viewport switches to that series in the same way droppedSeries does.
            val onClick = View.OnClickListener { v: View ->
                val row = v as TableRow
                val tag = row.tag as Int
                val selected = study.series.getOrNull(tag)
                if (selected != null) {
                    layout.selectedViewport?.let {
                        it.series?.lastIndex = it.index
                        it.series = selected

                        it.reset()
                        if (layout.numViewports() == 1) { it.index = selected.lastIndex }

                        updateSelectedViewport(it, force=true)
                    }
                    selectSeries(selected)
                }
            }

            for (i in study.series.indices) {
                val row = LayoutInflater.from(context).inflate(R.layout.table_row, table, false) as TableRow
                rows.add(row)
                row.tag = i
                row.setOnClickListener(onClick)

                if (isTablet) {
                    val image = row.findViewById<View>(R.id.image) as ImageView
                    // A long press starts a drag only on tablets with more than one viewport. The
                    // clip carries the series index as plain text, which a drop target can read
                    // back. Returning false otherwise leaves the long click unconsumed.
                    row.setOnLongClickListener { v ->
                        when {
                            layout.numViewports() > 1 -> {
                                val item = ClipData.Item(i.toString())
                                v.startDragAndDrop(
                                    ClipData(
                                        i.toString(),
                                        arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                                        item
                                    ),
                                    DragShadowBuilder(image),
                                    null,
                                    0
                                )
                                true
                            }
                            else -> false
                        }
                    }

                    // touchView receives drag events over the rows as well as over the images.
                    row.setOnDragListener(touchView)

                }
                table.addView(row)
            }
        }

        for (i in study.series.indices) {
            val series = study.series[i]
            if (i < rows.size) {
                val row = rows[i]
                val title = row.findViewById<View>(R.id.title) as TextView
                val subtitle = row.findViewById<View>(R.id.subtitle) as TextView
                val thumbnail = row.findViewById<View>(R.id.image) as ImageView

                title.gravity = Gravity.BOTTOM
                subtitle.gravity = Gravity.TOP

                val isCached = cache.isSeriesCached(study, series)

                // The title comes from the middle image (index 4 of 9 images). It falls back to
                // the series description and then to the uid when the earlier value is empty.
                var description = series.images[series.images.size / 2].seriesDescription
                var number = study.series.indexOf(series)

                if (description.isEmpty()) {
                    description = series.description
                }

                if (description.isEmpty()) {
                    description = series.uid
                }

                // A series counts as complete when every image is loaded or it is cached. The
                // plural resource picks its wording from the image count.
                if (series.loadCount == series.images.size || isCached) {
                    val progress: String = if (series.error) {
                        resources.getString(R.string.cannot_display, number + 1, study.series.size)
                    } else {
                        resources.getQuantityString(
                            R.plurals.series_row, series.images.size,
                            number + 1, study.series.size, series.images.size,
                            if (series.isMultiframe() && !series.isVideo()) ", multi-frame" else ""
                        )
                    }
                    subtitle.text = progress
                    subtitle.setTextColor(Color.LTGRAY)
                } else {
                    // While loading, for example with 3 of 10 images loaded in series 2 of 5, the
                    // subtitle reads "2/5 (Loaded 3 of 10 images)".
                    var progress = if (series.images.size > 1) {
                        if (series.loadCount > 1) {
                            "Loaded " + series.loadCount + " of " + series.images.size + " images"
                        } else {
                            "Loading " + series.images.size + " images"
                        }
                    } else {
                        "Loading image"
                    }
                    subtitle.text = (number + 1).toString() + "/" + study.series.size + " (" + progress + ")"
                    subtitle.setTextColor(Color.WHITE)
                }

                // Rows of failed series no longer respond to taps.
                if (series.error) {
                    row.isClickable = false
                    row.isEnabled = false
                }

                title.text = description
                title.ellipsize = TextUtils.TruncateAt.MIDDLE
                title.isSingleLine = true

                // Series shown in the layout are white and others grey. This overrides the
                // subtitle colour set above.
                if (layout.inLayout(series)) {
                    title.setTextColor(Color.WHITE)
                    subtitle.setTextColor(Color.WHITE)
                } else {
                    title.setTextColor(Color.GRAY)
                    subtitle.setTextColor(Color.GRAY)
                }

                val url = cache.seriesCachePath(study, series)

                // The thumbnail is decoded from the cache file without density scaling and then
                // memoized by series uid.
                if (cache.isCached(url)) {
                    var thumb = seriesThumbnailMap[series.uid]
                    if (thumb == null) {
                        val options = BitmapFactory.Options()
                        options.inScaled = false
                        thumb = BitmapFactory.decodeFile(url.toString(), options)
                        seriesThumbnailMap[series.uid] = thumb
                    }
                    thumbnail.setImageBitmap(thumb)
                }

            }
        }
    }

    /**
     * Adds the series to the layout and assigns it to the selected viewport, saving the old
     * series' position. It then refreshes the table, rebuilds the viewports and labels, and
     * updates every viewport.
     */
    fun selectSeries(series: Series) {

        layout.addSeries(series)
        layout.selectedViewport?.let {
            it.series?.lastIndex = it.index
            it.series = series

            it.reset()
            if (layout.numViewports() == 1) { it.index = series.lastIndex }

            updateSelectedViewport(it, force=true)
        }

        seriesTableChanged()
        updateLayout(study)
        glassView.updateGlassView()
        layout.updateAllViewports()

    }

    /**
     * The first matching case wins, so a PDF, video or HL7 series gets its web view even in cine
     * mode. Each web request carries the session id. Any other series hides the web view so the GL
     * image shows.
     */
    private fun showSeries(study: Study, viewport: Viewport, bounds: Rect) {

        val series = viewport.series ?: return

        when {
            series.isPDF() -> {
                val path = Storage.buildImageURL(Storage.API_ENDPOINT_PDF, study, series.images[0])
                val params = mapOf("sid" to session.sid, "phi_namespace" to study.namespacePHI)
                glassView.showWebView(viewport, path, params,true, bounds)
            }
            series.isVideo() -> {
                val path = Storage.buildImageURL(Storage.API_ENDPOINT_VIDEO, study, series.images[0])
                val params = mapOf("sid" to session.sid, "phi_namespace" to study.namespacePHI)
                glassView.showWebView(viewport, path, params, false, bounds)
            }
            series.isHL7() -> {
                val path = "https://" + session.host + "/report.html?"
                val params = mapOf(
                    "sid" to session.sid,
                    "uuid" to series.uid,
                    "study_uuid" to study.uuid
                )
                glassView.showWebView(viewport, path, params, false, bounds)
            }
            viewport.cineMode -> {
                val path = Storage.buildImageURL(Storage.API_ENDPOINT_MULTIFRAME, study, series.images[0])
                val params = mapOf(
                    "sid" to session.sid,
                    "phi_namespace" to study.namespacePHI,
                    "millisPerFrame" to "-1"
                )
                glassView.showWebView(viewport, path, params, false, bounds)
            }
            else -> {
                glassView.hideWebView(viewport)
            }
        }

    }

    /**
     * Indices outside the series' image range are ignored.
     */
    private fun selectImageIndex(index: Int) {
        layout.selectedViewport?.let { selectedViewport ->
            selectedViewport.series?.let {
                if (index in 0 until it.images.size) {
                    layout.setSelectedSeriesImageIndex(index)
                    needsImageUpdate(selectedViewport)
                    updateLinkedSeries()
                }
            }
        }
    }

    fun isLandscapeTablet() : Boolean {
        return isTablet && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun onSwipeRight() : Boolean {
        decrementImageIndex()
        return true
    }

    fun onSwipeLeft() : Boolean {
        incrementImageIndex()
        return true
    }

    fun onSwipeUp() : Boolean {
        incrementSeriesIndex()
        return true
    }

    fun onSwipeDown() : Boolean {
        decrementSeriesIndex()
        return true
    }

    /**
     * Wraps around: with 5 images, index 4 goes to 0.
     */
    private fun incrementImageIndex() {
        layout.selectedViewport?.let { selectedViewport ->
            selectedViewport.series?.let { series ->
                val lastImageIndex = series.images.size - 1

                if (selectedViewport.index < lastImageIndex) {
                    selectedViewport.index += 1
                } else {
                    selectedViewport.index = 0
                }

                updateLinkedSeries()
                needsImageUpdate(selectedViewport)

                // Setting progress here reports fromUser = false, so the slider listener does not
                // react to it.
                slider.progress = selectedViewport.index
            }
        }
    }

    private fun decrementImageIndex() {
        layout.selectedViewport?.let { selectedViewport ->
            selectedViewport.series?.let { series ->
                val lastImageIndex = series.images.size - 1

                if (selectedViewport.index > 0) {
                    selectedViewport.index -= 1
                } else {
                    selectedViewport.index = lastImageIndex
                }

                updateLinkedSeries()
                needsImageUpdate(selectedViewport)

                slider.progress = selectedViewport.index
            }
        }
    }

    /**
     * Moves to the previous series, wrapping to the last, but only if that series has loaded.
     * Otherwise nothing changes. If the current series is not found, indexOf gives -1 and the last
     * series is chosen.
     */
    private fun decrementSeriesIndex() {
        layout.selectedViewport?.let { selectedViewport ->
            selectedViewport.series?.let { currentSeries ->
                val lastSeriesIndex = study.series.size - 1
                val currentSeriesIndex = study.series.indexOf(currentSeries)

                val nextSeriesIndex = if (currentSeriesIndex > 0) {
                    currentSeriesIndex - 1
                } else {
                    lastSeriesIndex
                }

                study.series.getOrNull(nextSeriesIndex)?.takeIf { it.hasLoaded() }?.let {
                    selectSeries(it)
                    seriesTableChanged()

                    // Scrolls the table so the newly selected row is at the top.
                    val pos = table.getChildAt(nextSeriesIndex)
                    scrollLayout.scrollTo(0, pos.top)
                }
            }
        }
    }

    /**
     * Moves to the next series, wrapping to the first, with the same hasLoaded rule. A current
     * series that is not found leads to index 0.
     */
    private fun incrementSeriesIndex() {
        layout.selectedViewport?.let { selectedViewport ->
            selectedViewport.series?.let { currentSeries ->
                val lastSeriesIndex = study.series.size - 1
                val currentSeriesIndex = study.series.indexOf(currentSeries)

                val nextSeriesIndex = if (currentSeriesIndex < lastSeriesIndex) {
                    currentSeriesIndex + 1
                } else {
                    0
                }

                study.series.getOrNull(nextSeriesIndex)?.takeIf { it.hasLoaded() }?.let {
                    selectSeries(it)
                    seriesTableChanged()

                    val pos = table.getChildAt(nextSeriesIndex)
                    scrollLayout.scrollTo(0, pos.top)
                }

            }
        }
    }

    /**
     * x and y are drag offsets from the start of the drag, and nothing changes without a starting
     * window. The vertical speed is center/200, clamped to between 1 and 10. Width is divided by
     * e^(x/100) and kept at least 1. For example, starting at center 400, width 800, a drag of
     * x=100, y=50 gives speed 2, center 500 and width about 294.
     */
    fun updateWindowLevel(x: Float, y: Float, dragStartWindow: WindowLevel?) {

        var wlX = x
        var wlY = y

        // The reverse preference negates the vertical axis, the horizontal axis, or both.
        if (reverse == DIRECTIONS.REVERSE_VERTICAL || reverse == DIRECTIONS.REVERSE_BOTH) {
            wlY *= -1
        }

        if (reverse == DIRECTIONS.REVERSE_HORIZONTAL || reverse == DIRECTIONS.REVERSE_BOTH) {
            wlX *= -1
        }

        if (dragStartWindow != null) {

            var speed = dragStartWindow.center / 200.0
            speed = min(max(1.0, speed), 10.0)

            val center = dragStartWindow.center + wlY * speed
            val width = max(1.0, dragStartWindow.width / exp(wlX / 100.0))

            val windowLevel = WindowLevel(width.toFloat(), center.toFloat())

            layout.selectedViewport?.let {
                it.windowLevel = windowLevel
                needsImageUpdate(it)
            }
        }

    }

    /**
     * Restores the original window level of the current image and the default zoom, then refreshes
     * the toolbar. touchView's drag start zoom is reset even when the viewport has no series.
     */
    fun resetViewer() {

        layout.selectedViewport?.let { selectedViewport ->
            selectedViewport.series?.let { series ->
                selectedViewport.windowLevel = series.images[selectedViewport.index].originalWindowLevel
                selectedViewport.currentZoom = Zoom.makeDefault()
                needsImageUpdate(selectedViewport)
                (context as ViewerActivity).updateToolbar()
            }

            touchView.dragStartZoom = Zoom.makeDefault()
            needsImageUpdate(selectedViewport)
        }
    }

    /**
     * Resets the current and drag start zoom of every viewport, as a grid change requires.
     */
    private fun resetZoom() {
        for (viewport in layout.allViewports) {
            viewport.currentZoom = Zoom.makeDefault()
            viewport.dragStartZoom = Zoom.makeDefault()
        }
    }

    fun updateToolbar() {
        toolbarManager?.updateToolbar()
    }

    /**
     * Renderer cleanup is queued with queueEvent so it runs on the GL thread, which owns the GL
     * resources.
     */
    fun cleanUp() {
        layout.resetAllViewports()
        study.resetStudy()
        stopUpdateTimer()
        stopProgressTimer()
        queueEvent { renderer.cleanupRenderer() }
    }

    /**
     * Reuses viewerWidth and tableHeight from the last positionViews call, so it needs at least
     * one layout pass first. Hiding the scroll view frees the area that the enlarged touch and
     * glass views then cover.
     */
    fun fullScreenModeChanged() {

        val height = (toolbarOffset / DISCLOSURE_HEIGHT_FACTOR).toInt()
        val sliderHeight = (toolbarOffset * SLIDER_HEIGHT_FACTOR).toInt()
        val disclosureHeight = height

        // As in positionViews, the control layout height is not set on tablets.
        if (fullScreenMode) {
            if (!isTablet) controlLayout.layoutParams.height = sliderHeight+disclosureHeight
            touchView.layoutParams.height = viewerWidth + tableHeight
            glassView.layoutParams.height = viewerWidth + tableHeight
            scrollLayout.visibility = View.GONE

        } else {
            if (!isTablet) controlLayout.layoutParams.height = screenHeight - screenWidth - toolbarOffset
            touchView.layoutParams.height = viewerWidth
            glassView.layoutParams.height = viewerWidth
            scrollLayout.visibility = View.VISIBLE
        }

        glassView.updateGlassView()

        // Makes the next updateViewer run refresh every viewport.
        forceFullUpdate = true

    }

    /**
     * The TimerTask runs on the timer's own thread, so the table refresh is posted to the UI
     * thread.
     */
    private fun startProgressTimer() {
        val timer = Timer()
        progressTimer = object: TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread { this@Viewer.seriesTableChanged() }
            }
        }
        // The first run is immediate, then one every 500 ms until stopProgressTimer cancels the
        // task.
        timer.scheduleAtFixedRate(progressTimer, 0, 500)
    }

    fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    /**
     * Acts only in linkMode with more than one viewport. Each viewport with a series, including
     * the selected one, moves to the instance that Geometry.findClosestInstance matches to the
     * selected image. A viewport gets a pending update only when its index actually changes.
     * Passing update = true also forces an immediate full refresh.
     */
    fun updateLinkedSeries(update: Boolean = false) {

        if (layout.numViewports() > 1 && linkMode) {
            layout.selectedViewport?.let { selectedViewport ->
                selectedViewport.series?.let { selectedSeries ->
                    layout.allViewports.forEach { viewport ->
                        viewport.series?.let {
                            val selectedSeriesImage = selectedSeries.images[selectedViewport.index]
                            val imageIndex = Geometry.findClosestInstance(it.images.asList(), selectedSeriesImage)
                            when {
                                imageIndex != null -> {
                                    if (imageIndex != viewport.index) {
                                        viewport.index = imageIndex
                                        viewport.pendingImageUpdates += 1
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (update) {
                forceFullUpdate = true
                updateViewer()
            }
        }

    }

    /**
     * Runs on the UI thread. A pending full refresh is applied first. A render is then requested
     * only if the selected viewport has pending image updates.
     */
    private fun updateViewer() {

        (context as Activity).runOnUiThread {
            when {
                forceFullUpdate -> {
                    forceFullUpdate = false
                    layout.updateAllViewports()
                    glassView.updateGlassView()
                }
            }
            layout.selectedViewport?.let {
                when {
                    it.pendingImageUpdates > 0 -> {
                        requestRender()
                        glassView.updateGlassView()
                    }
                }
            }
        }

    }

    /**
     * Marks the viewport as needing a redraw. updateViewer checks this counter before requesting a
     * render.
     */
    fun needsImageUpdate(viewport: Viewport) { viewport.pendingImageUpdates += 1 }

    /**
     * Lets callers avoid starting a second update timer.
     */
    fun updateTimerStarted(): Boolean { return (updateTimer != null) }

    fun startUpdateTimer() {
        val timer = Timer()
        updateTimer = object: TimerTask() {
            override fun run() { this@Viewer.updateViewer() }
        }
        // Starts after 500 ms and then runs every 50 ms, that is 20 times per second.
        timer.scheduleAtFixedRate(updateTimer, 500, 50)
    }

    private fun stopUpdateTimer() {
        updateTimer?.cancel()
        updateTimer = null
    }

    /**
     * Does nothing when the viewport is already selected, unless force is true. A single-image
     * series gets slider max 0, a disabled slider and a grey thumb. A series other than
     * currentSeries that is not cached is moved to the front of the download order and requested
     * from the activity.
     */
    fun updateSelectedViewport(selected: Viewport, force: Boolean = false) {

        if (layout.selectedViewport != selected || force) {
            layout.selectedViewport = selected

            selected.series?.let {

                updateSlider(it.images.size > 1)
                slider.max = it.images.size - 1
                slider.progress = selected.index

                val hasSeveralImages = it.images.size > 1

                if (hasSeveralImages) {
                    slider.thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
                else {
                    slider.thumb.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
                }

                val seriesIndex = study.series.indexOf(it)
                if (seriesIndex != currentSeries) {
                    if (!it.isCached()) {
                        updateCurrentSeries(seriesIndex)
                        (context as ViewerActivity).downloadSeries(seriesIndex)
                    }
                }

            } ?: run {
                // Without a series, the slider goes back to 0 but stays enabled.
                slider.progress = 0
                updateSlider(true)
            }

            (context as ViewerActivity).updateToolbar()

            forceFullUpdate = true
            glassView.updateGlassView()

        }

    }

    /**
     * seriesIndex must be in seriesIndices, or removeAt(-1) throws. For example, with [2,3,4],
     * current 1 and requested 3: the list becomes [3,2,4], then [3,2,4,1], then current is 3 and
     * the list is [2,4,1]. The lock is the context object, so it is shared with any other code
     * that synchronizes on it.
     */
    private fun updateCurrentSeries(seriesIndex: Int) {
        synchronized(context) {
            seriesIndices.add(0, seriesIndices.removeAt(seriesIndices.indexOf(seriesIndex)))
            seriesIndices.add(currentSeries)
            currentSeries = seriesIndices.removeAt(0)
            (context as ViewerActivity).landed = true
        }
    }

    /**
     * The count of new viewports is taken before setLayout changes it. Going from one viewport to
     * 2x2, for example, gives 3 and triggers filling the empty viewports. The first viewport is
     * selected when no selection is left.
     */
    fun layoutChanged(newCols: Int, newRows: Int) {

        val toDownload = newCols*newRows - layout.numViewports()

        layout.setLayout(newCols, newRows)
        resetZoom()

        if (toDownload > 0) { fillEmptyViewports() }

        if (layout.getSelectedViewportIndex() == -1) { updateSelectedViewport(layout.allViewports[0]) }

        updateLayout(study)
        glassView.updateGlassView()
        seriesTableChanged()

        forceFullUpdate = true

    }

    /**
     * Each empty viewport gets the first series not yet in the layout, by briefly making it the
     * selected viewport and calling selectSeries. The earlier selection is restored afterwards.
     */
    private fun fillEmptyViewports() {
        layout.selectedViewport?.let {oldSelectedViewport ->
            layout.allViewports.forEach { viewport ->
                if (viewport.series == null) {
                    for (series in study.series) {
                        if (!layout.inLayout(series)) {
                            layout.selectedViewport = viewport
                            selectSeries(series)
                            break
                        }
                    }
                }
            }
            updateSelectedViewport(oldSelectedViewport)
        }
    }

    /**
     * mutate gives the thumb its own drawable state, so changing its alpha does not affect other
     * drawables that share that state. Alpha 0 hides the thumb while the slider is disabled.
     */
    private fun updateSlider(enabled: Boolean) {
        if (enabled) {
            slider.isEnabled = true
            slider.thumb.mutate().alpha = 255
            slider.isClickable = true
        } else {
            slider.isEnabled = false
            slider.thumb.mutate().alpha = 0
            slider.isClickable = false
        }
    }

}
