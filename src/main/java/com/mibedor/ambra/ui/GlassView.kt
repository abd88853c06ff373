/*
 * Overlay layered over a grid of image viewports that draws viewport decorations, shows
 * per-viewport text labels and hosts web content for viewports that show pages or PDFs. A single
 * BorderCanvas child does the drawing: a border around the selected viewport and reference lines
 * to other orthogonal images when several viewports are shown, or a scale ruler for a single
 * viewport. The caller assigns layout and calls updateGlassView to redraw, since drawing reads the
 * layout's selection and zoom state at draw time. Labels are built by makeLabel and
 * makeOrientationLabel, filled by updateLabels and shown or hidden by toggleLabels. WebViews are
 * taken from a shared cache by URL or created, then inserted beneath the canvas.
 */
package com.mibedor.ambra.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mibedor.ambra.base.Image
import com.mibedor.ambra.base.Matrix
import com.mibedor.ambra.base.Orientation
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.services.Services.Companion.getQueryString
import com.mibedor.ambra.utils.Geometry.Companion.determinant
import com.mibedor.ambra.utils.Geometry.Companion.getIntersection
import com.mibedor.ambra.utils.Geometry.Companion.intersect
import com.mibedor.ambra.utils.Geometry.Companion.isOrthogonal
import com.mibedor.ambra.utils.Geometry.Companion.multiplyM
import com.mibedor.ambra.utils.Geometry.Companion.transformToMatrix
import com.mibedor.ambra.utils.Line
import com.mibedor.ambra.utils.Point
import com.mibedor.viewer.R

import kotlin.math.abs
import kotlin.math.sqrt

@SuppressLint("ViewConstructor")
class GlassView : RelativeLayout {
  /**
   * When null, onDraw and toggleLabels return without doing anything.
   */
  var layout: Layout? = null
  /**
   * Added as the first child; web views are later inserted at its index, so it stays on top of
   * them and its lines draw over web content.
   */
  private var borderCanvas: BorderCanvas

  /**
   * Both are null with the single-argument constructor; web view touches then neither select a
   * viewport nor reach a gesture detector.
   */
  private val viewer: Viewer?
  private val touchView: TouchView?

  private var location: IntArray
  /**
   * Screen-space rectangle of this view, refreshed on every layout pass; the ruler takes its width
   * from here rather than from the canvas.
   */
  var bounds: Rect

  constructor(context: Context, touchView: TouchView?, viewer: Viewer?) : super(context) {
    this.touchView = touchView
    this.viewer = viewer
    borderCanvas = BorderCanvas(context)
    location = IntArray(2)
    bounds = Rect()
    addView(borderCanvas)
  }

  /**
   * Because viewer is null here, the ruler branch of onDraw never runs (viewer?.showPHI is not
   * true).
   */
  constructor(context: Context) : this(context, null, null)

  // events

  override fun onLayout(
    changed: Boolean,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int
  ) {
    super.onLayout(changed, left, top, right, bottom)
    // Fills location with screen x and y, so a view at (0, 120) sized 1080x1800 gets bounds (0,
    // 120, 1080, 1920).
    getLocationOnScreen(location)
    bounds.left = location[0]
    bounds.right = location[0] + width
    bounds.top = location[1]
    bounds.bottom = location[1] + height
  }

  // view updating

  fun updateGlassView() {
    // Only schedules a redraw; BorderCanvas.onDraw then reads the current layout, selection and
    // zoom.
    borderCanvas.invalidate()
  }

  /**
   * Writes labels by fixed index 0 to 11, so a viewport with any labels must have at least twelve;
   * only an empty list and a missing series are guarded.
   */
  fun updateLabels(
        viewport: Viewport,
        study: Study,
    ) {
    val series = viewport.series ?: return
    val labels = viewport.labels
    if (labels.size <= 0) {
      return
    }
    // viewport.index selects the shown image and must be a valid index into series.images.
    val viewportImage = series.images[viewport.index]
    val patientGender = study.patientGender
    val modality = series.modality
    val orientation = viewportImage.orientation
    // A window level set on the viewport takes precedence over the image's original one.
    val windowLevel = viewport.windowLevel ?: viewportImage.originalWindowLevel

    // Empty gender or modality is shown as "-".
    val genderLabel = if (patientGender.isEmpty()) "-" else patientGender
    val modalityLabel = if (modality.isEmpty()) "-" else modality

    labels[0].label.text = resources.getString(R.string.phi_patient_name, study.patientName, genderLabel)
    labels[1].label.text = resources.getString(R.string.phi_patient_dob, study.patientStudyDOB)
    labels[2].label.text = resources.getString(R.string.phi_study_date, study.studyDateOriginal)
    labels[3].label.text = resources.getString(
        R.string.phi_study_series,
        viewportImage.seriesDescription,
        modalityLabel,
      )
    labels[4].label.text = resources.getString(R.string.phi_study_des, study.studyDescription)
    // The shown image number is one-based.
    labels[5].label.text = resources.getString(R.string.phi_image, (viewport.index + 1).toString())
    // Widths under 200 use the wl2 format string, others wl; both receive the center and half the
    // width, e.g. width 400 passes 200.0.
    if (windowLevel.width < 200) {
      labels[6].label.text = resources.getString(R.string.wl2, windowLevel.center, windowLevel.width / 2.0)
    } else {
      labels[6].label.text = resources.getString(R.string.wl, windowLevel.center, windowLevel.width / 2.0)
    }
    // The window level label is hidden while only a thumbnail is shown.
    labels[6].label.visibility = if (viewportImage.quality != Image.QUALITY.THUMBNAIL) {
      VISIBLE
    } else {
      INVISIBLE
    }
    when (viewportImage.quality) {
      Image.QUALITY.THUMBNAIL -> labels[7].label.text = ""
      Image.QUALITY.STANDARD -> labels[7].label.text = resources.getString(R.string.sd)
      Image.QUALITY.DIAGNOSTIC -> labels[7].label.text = resources.getString(R.string.diagnostic)
      else -> labels[7].label.text = ""
    }
    // Labels 8 to 11 show the letters from orientation entries 2, 3, 0 and 1, each only when that
    // entry is on the expected side (top, bottom, left, right), else they are blanked.
    if (orientation[2].side == Orientation.Companion.SIDE.TOP) {
      labels[8].label.text = orientation[2].letter
    } else {
      labels[8].label.text = ""
    }
    if (orientation[3].side == Orientation.Companion.SIDE.BOTTOM) {
      labels[9].label.text = orientation[3].letter
    } else {
      labels[9].label.text = ""
    }
    if (orientation[0].side == Orientation.Companion.SIDE.LEFT) {
      labels[10].label.text = orientation[0].letter
    } else {
      labels[10].label.text = ""
    }
    if (orientation[1].side == Orientation.Companion.SIDE.RIGHT) {
      labels[11].label.text = orientation[1].letter
    } else {
      labels[11].label.text = ""
    }
  }

  /**
   * Lines are stacked from the top or bottom of bounds by stack. With height 30 and density 2
   * (padding 20), bounds 0..600, bottomAlign and stack 1 give topMargin 600 - 60 - 20 = 520;
   * top-aligned stack 2 gives 60.
   */
  fun makeLabel(
        height: Int,
        rightAlign: Boolean,
        bottomAlign: Boolean,
        stack: Int,
        bounds: Rect,
        smaller: Boolean,
    ): Viewport.Label {
    val label = TextView(context)
    label.setTextColor(Color.WHITE)
    label.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL))
    // Text size is three quarters of the line height, in pixels.
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.75f)
    // PHI_PADDING is scaled by display density to pixels.
    val padding = (PHI_PADDING * resources.displayMetrics.density).toInt()
    val boundsHeight = bounds.bottom - bounds.top
    val layoutParams: RelativeLayout.LayoutParams
    // Smaller labels span 65% of the bounds width instead of the full width.
    if (smaller) {
      layoutParams = RelativeLayout.LayoutParams(((bounds.right - bounds.left) * 0.65).toInt(), height + padding)
    } else {
      layoutParams = RelativeLayout.LayoutParams(bounds.right - bounds.left, height + padding)
    }
    if (bottomAlign) {
      layoutParams.topMargin = bounds.top + boundsHeight - height * (stack + 1) - padding
    } else {
      layoutParams.topMargin = bounds.top + height * stack
    }
    label.layoutParams = layoutParams
    // Padding goes only on the sides facing the outer edges of bounds, so top-left labels pad left
    // and top and bottom-right labels pad right and bottom.
    label.setPadding(
      if (rightAlign) 0 else padding,
      if (bottomAlign) 0 else padding,
      if (rightAlign) padding else 0,
      if (bottomAlign) padding else 0,
    )
    layoutParams.leftMargin = bounds.left
    if (rightAlign) {
      label.gravity = Gravity.TOP or Gravity.END
    } else {
      label.gravity = Gravity.TOP
    }
    // Created with dependsOnLayout false, so toggleLabels only follows the hide flag for it.
    return Viewport.Label(label, false)
  }

    /**
     * @param dependsOnLayout If true, the label is only shown when the layout has a single column
     * and labels aren't hidden. Otherwise, it is visible whenever labels aren't hidden.
     */
    fun makeOrientationLabel(tag: String, height: Int, bounds: Rect, dependsOnLayout: Boolean = false): Viewport.Label {
        // Builds an edge-centered orientation label whose position inside bounds is chosen by tag.
        val label = TextView(context)
        label.setTextColor(ContextCompat.getColor(context, R.color.AmbraBlue))
        label.setTypeface(Typeface.create("sans-serif-normal", Typeface.BOLD))
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.85f)

        val padding = (PHI_PADDING * resources.displayMetrics.density).toInt()
        val layoutParams = RelativeLayout.LayoutParams(bounds.right - bounds.left, height + padding)
        label.layoutParams = layoutParams

        label.tag = tag

        // A tag matching none of the four cases leaves both margins at zero, so the label sits at
        // the parent's top-left.
        when (tag) {
            Viewer.ORIENTATION_N -> {
                layoutParams.topMargin = bounds.top
                layoutParams.leftMargin = bounds.left
                label.gravity = Gravity.CENTER_HORIZONTAL.or(Gravity.TOP)
                label.setPadding(0, 2, 0, 0)
            }
            Viewer.ORIENTATION_E -> {
                // Centers vertically by subtracting one line height from the middle, e.g. bounds
                // 0..600 with height 30 gives 270.
                layoutParams.topMargin = bounds.top + (bounds.bottom - bounds.top) / 2 - height
                layoutParams.leftMargin = bounds.left
                label.gravity = Gravity.CENTER_VERTICAL.or(Gravity.END)
                label.setPadding(0, 0, padding, 0)
            }
            Viewer.ORIENTATION_S -> {
                // Placed so its bottom edge, including padding, meets the bottom of bounds.
                layoutParams.topMargin = bounds.bottom - (height + padding)
                layoutParams.leftMargin = bounds.left
                label.gravity = Gravity.CENTER_HORIZONTAL.or(Gravity.BOTTOM)
                label.setPadding(0, 0, 0, 2)
            }
            Viewer.ORIENTATION_W -> {
                layoutParams.topMargin = bounds.top + (bounds.bottom - bounds.top) / 2 - height
                layoutParams.leftMargin = bounds.left
                label.gravity = Gravity.CENTER_VERTICAL.or(Gravity.START)
                label.setPadding(padding, 0, 0, 0)
            }
        }

        return Viewport.Label(label, dependsOnLayout)
    }

    /**
     * Layout-dependent labels are hidden with more than one column, on phones, or when hide is
     * set; all other labels follow hide only.
     */
    fun toggleLabels(
        hide: Boolean,
        isPhone: Boolean,
    ) {
    val layout = layout ?: return
    for (viewport in layout.allViewports) {
      for (viewportLabel in viewport.labels) {
        if (viewportLabel.dependsOnLayout) {
          viewportLabel.label.visibility = if (layout.getCols() > 1 || isPhone || hide) INVISIBLE else VISIBLE
        } else {
          viewportLabel.label.visibility = if (hide) INVISIBLE else VISIBLE
        }
      }
    }
  }

  fun showWebView(
    viewport: Viewport,
    path: String,
    urlParams: Map<String, String>,
    isPDF: Boolean,
    bounds: Rect,
  ) {
      // The query string is appended to path unchanged.
      val queryString = urlParams.getQueryString()
      // For PDFs the path and query follow a document viewer prefix instead of being loaded
      // directly.
      val url = "${if (isPDF) "https://docs.google.com/viewer?url=" else ""}${path}$queryString"
      // A cached WebView whose current URL equals the requested one is reused and taken out of the
      // cache, so no two viewports share one instance.
      val view = webViews.firstOrNull { it.url == url }?.also {
        webViews.remove(it)
      } ?: WebView(context).apply {
          settings.javaScriptEnabled = true
          settings.mediaPlaybackRequiresUserGesture = false
          settings.allowContentAccess = true
          settings.loadWithOverviewMode = true
          settings.useWideViewPort = true
          settings.setSupportZoom(true)
          settings.builtInZoomControls = true
          settings.displayZoomControls = false
          webChromeClient = WebChromeClient()
          // Setting a WebViewClient keeps navigation inside this WebView instead of handing links
          // to another app.
          webViewClient = object : WebViewClient() {}
          loadUrl(url)
      }
    viewport.webView = view
    viewport.webView?.let {
      // Inserting at the canvas index places the web view below the canvas in drawing order.
      addView(it, indexOfChild(borderCanvas))
      // Only single-pointer touches select the viewport (on ACTION_DOWN) and go to the gesture
      // detector; if it does not consume the event, GlassView's own onTouchEvent decides, and
      // returning false lets the WebView handle the touch itself.
      it.setOnTouchListener { _, event ->
        var gestureProcessed = false

        if (event.pointerCount == 1) {
          if (event.action == MotionEvent.ACTION_DOWN) {
            viewer?.updateSelectedViewport(viewport)
          }
          gestureProcessed = touchView?.gestureDetector?.onTouchEvent(event) ?: gestureProcessed
        }

        if (gestureProcessed) {
          true
        } else {
          super@GlassView.onTouchEvent(event)
        }
      }
      // The web view fills the given bounds exactly via size and margins.
      val layoutParams = RelativeLayout.LayoutParams(bounds.right - bounds.left, bounds.bottom - bounds.top)
      layoutParams.leftMargin = bounds.left
      layoutParams.topMargin = bounds.top
      it.layoutParams = layoutParams
    }
  }

  /**
   * Delegates cleanup to the viewport.
   */
  fun hideWebView(viewport: Viewport) {
    viewport.clearWebView()
  }

  // drawing

  @SuppressLint("ViewConstructor")
  inner class BorderCanvas(context: Context) : View(context) {
    /**
     * One Paint reused for every shape; each branch sets color, style and width before drawing.
     */
    private val brush: Paint = Paint()
    private val rect: RectF = RectF()

    override fun onDraw(canvas: Canvas) {
      val layout = this@GlassView.layout ?: return
      // With several viewports the border and reference lines are drawn; otherwise a ruler is
      // drawn only on tablets with PHI shown.
      if (layout.numViewports() > 1) {
        // draw border around the selected viewport
        for (viewport in layout.allViewports) {
          if (viewport === layout.selectedViewport) {
            // The four pos entries are multiplied by the view width on both axes. Width 1000 and
            // pos (0.5, 0, 0.5, 0.5) give the rectangle (500.5, 0.5, 999.5, 499.5); the half-pixel
            // inset keeps the stroke inside the viewport.
            val size = width
            val pos = layout.getLogicalViewportPosition(viewport)
            brush.color = ContextCompat.getColor(context, R.color.AmbraBlue)
            brush.style = Paint.Style.STROKE
            brush.strokeWidth = 2f
            rect.set(
              size * pos[0] + 0.5f,
              size * pos[1] + 0.5f,
              size * pos[0] + pos[2] * size - 0.5f,
              size * pos[1] + pos[3] * size - 0.5f,
            )
            canvas.drawRect(rect, brush)
          } else if (viewport.webView == null && layout.selectedViewport?.series != null && viewport.series != null) {
            // draw line between selected viewport and other loaded orthogonal ones
            val img1 = layout.selectedViewport!!.series!!.images[layout.selectedViewport!!.index]
            val img2 = viewport.series!!.images[viewport.index]
            // Pairs that are not orthogonal, or have no intersection, are skipped.
            if (!isOrthogonal(img2, img1)) continue
            val intersection = getIntersection(img2, img1) ?: continue

            val size = width
            val pos = layout.getLogicalViewportPosition(viewport)
            // t1 starts at the viewport's top-left in canvas pixels; t2 adds the zoom, viewport
            // size and image dimensions to map intersection points onto the canvas.
            val t1 = Matrix(size * pos[0], size * pos[1])

            val t2 = transformToMatrix(t1, viewport.currentZoom, pos[2] * size, pos[3] * size, img2.imageCols, img2.imageRows)
            val p1 = multiplyM(t2, intersection[0])
            val p2 = multiplyM(t2, intersection[1])
            // The zoom offset shifts each end by rawX * (1 - scale) and rawY * (1 - scale); rawX
            // 40 at scale 0.5 moves x by +20.
            var p3 =
              Point(
                p1.x - viewport.currentZoom.rawX * -1f * (1f - viewport.currentZoom.scale),
                p1.y - viewport.currentZoom.rawY * -1f * (1f - viewport.currentZoom.scale),
              )
            var p4 =
              Point(
                p2.x - viewport.currentZoom.rawX * -1f * (1f - viewport.currentZoom.scale),
                p2.y - viewport.currentZoom.rawY * -1f * (1f - viewport.currentZoom.scale),
              )
            // The midpoint test lets a line whose ends both fall outside but which crosses the
            // viewport still be drawn.
            val midpoint = Point((p3.x + p4.x) / 2f, (p3.y + p4.y) / 2f)

            val rec =
              RectF(
                size * pos[0],
                size * pos[1],
                size * pos[0] + pos[2] * size,
                size * pos[1] + pos[3] * size,
              )
            val p3in = rec.contains(p3.x, p3.y)
            val p4in = rec.contains(p4.x, p4.y)
            val midin = rec.contains(midpoint.x, midpoint.y)

            if (p3in || p4in || midin) {
              val leftTop = Point(size * pos[0], size * pos[1])
              val rightTop = Point(size * pos[0] + pos[2] * size, size * pos[1])
              val leftBottom = Point(size * pos[0], size * pos[1] + pos[3] * size)
              val rightBottom = Point(size * pos[0] + pos[2] * size, size * pos[1] + pos[3] * size)
              // The viewport's four edges, in order top, right, bottom, left.
              val lines = listOf<Line>(Line(leftTop, rightTop), Line(rightTop, rightBottom), Line(rightBottom, leftBottom), Line(leftBottom, leftTop))

              val ip: MutableList<Point?> = ArrayList()
              for (line in lines) {
                // Collects every non-null crossing of the segment p3-p4 with an edge.
                val p = intersect(p3, p4, line.p1, line.p2)
                if (p != null) ip.add(p)
              }

              // With one end inside and one crossing, the outside end is moved to the crossing;
              // with both ends outside and two crossings, both ends become the crossings. Any
              // other case draws the segment unchanged.
              if (p3in && !p4in && ip.size == 1) {
                p4 = ip[0]!!
              } else if (p4in && !p3in && ip.size == 1) {
                p3 = ip[0]!!
              } else if (midin && !p3in && !p4in && ip.size == 2) {
                p3 = ip[0]!!
                p4 = ip[1]!!
              }

              // Opaque color for reference lines.
              brush.setARGB(255, 239, 239, 67)
              brush.style = Paint.Style.STROKE
              brush.strokeWidth = 2f
              canvas.drawLine(p3.x, p3.y, p4.x, p4.y, brush)
            }
          }
        }
      } else if (viewer?.showPHI == true && viewer.isTablet) {
        // draw ruler near the top of single viewport
        val viewport = layout.selectedViewport ?: return
        val series = viewport.series ?: return
        // Uses the screen bounds width, not the canvas width, as the scale for pos.
        val size = bounds.width()
        val pos = layout.getLogicalViewportPosition(viewport)
        val image = series.images[viewport.index]
        // Without pixel spacing or with non-positive image dimensions no ruler is drawn.
        if (!image.hasPixelSpacing() || image.imageCols <= 0 || image.imageRows <= 0) return

        // The square root of the absolute determinant of t2 is used as the per-axis scale from
        // image pixels to screen pixels; a determinant of 4 gives 2.
        val t2 = transformToMatrix(Matrix(), viewport.currentZoom, pos[2] * size, pos[3] * size, image.imageCols, image.imageRows)
        val imageSizeM = sqrt(abs(determinant(t2).toDouble()))

        // Pixel spacing 0.5 and scale 2 give 10 / 0.25 = 40 screen pixels per unit.
        val mm = 10.0 / (image.pixelSpacing[0] / imageSizeM)

        var xStart = size / 3f
        val unitSize = mm.toFloat()
        // When a unit is longer than half of xStart, ticks are spaced at a tenth of it; with width
        // 1200 the threshold is 200, so a 300 unit gives ticks every 30.
        val unitLength = if (unitSize > xStart / 2f) (unitSize / 10) else unitSize
        val xEnd = size * 2 / 3f
        val yPos = size * 0.1f
        val unitHeight = 20f

        brush.setARGB(255, 255, 255, 255)
        brush.style = Paint.Style.STROKE
        brush.strokeWidth = 3f

        // End caps reach higher than the intermediate ticks drawn below.
        canvas.drawLine(xStart, yPos - unitHeight / 2, xStart, yPos + 10, brush)
        canvas.drawLine(xEnd, yPos - unitHeight / 2, xEnd, yPos + 10, brush)
        canvas.drawLine(xStart, yPos, xEnd, yPos, brush)

        // Ticks run from one third to two thirds of the width, starting at xStart.
        while (xStart < xEnd) {
          canvas.drawLine(xStart, yPos - unitHeight / 3, xStart, yPos + 6, brush)
          xStart += unitLength
        }
      }
    }
  }

  companion object {
    /**
     * Density-independent padding for labels, converted to pixels where used.
     */
    const val PHI_PADDING = 10

    /**
     * Shared by every GlassView instance; showWebView removes a WebView from here when it reuses
     * it.
     */
    val webViews: MutableList<WebView> = ArrayList()
  }
}
