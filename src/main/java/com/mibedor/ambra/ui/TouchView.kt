/*
 * Turns touch, pinch, double-tap and drag-and-drop events over the viewer's viewports into viewer
 * actions. onTouchEvent picks a viewport (the one being pinched, else the one under the finger),
 * sends multi-pointer events to the scale detector, and sends single-pointer events to the gesture
 * detector and to swipe, pan or window-level handling. In seek mode (not leveling and not zoomed
 * in), a drag past the swipe threshold becomes a swipe; otherwise moves pan the zoomed image or
 * change the window level, measured from the state captured at ACTION_DOWN. The scaling, touchDown
 * and scalingViewport fields are shared by onTouchEvent and ScaleListener and are reset on
 * ACTION_UP or ACTION_CANCEL. The swipe threshold stays 0 until onLayout has run.
 */
package com.mibedor.ambra.ui

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.os.Handler
import android.view.DragEvent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import com.mibedor.ambra.base.WindowLevel
import com.mibedor.ambra.base.Zoom
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Both constructors accept a null viewer. Without one, touch events go to RelativeLayout and drops
 * are refused.
 */
class TouchView
    (context: Context, private val viewer: Viewer?) : RelativeLayout(context), View.OnDragListener {

    // Receives only the multi-pointer events from onTouchEvent; its ScaleListener writes the new
    // Zoom into the pinched viewport.
    private val scaleGestureDetector: ScaleGestureDetectorCustom
    val gestureDetector: GestureDetector
    // Set to 1 in init, so every division by density leaves coordinates unchanged.
    private val density: Float

    // True from onScaleBegin until that gesture's ACTION_UP or ACTION_CANCEL; while it is set,
    // single-finger events neither pan nor swipe.
    private var scaling: Boolean = false
    // Set on ACTION_DOWN and cleared on release; onScaleEnd copies it into scaling, so scaling
    // stays on while a finger is still down after a pinch.
    private var touchDown: Boolean = false
    // Point of the last ACTION_DOWN; swipe distance, pan distance and window-level deltas are all
    // measured from it.
    private var dragStart = PointF()
    // Zoom the current gesture starts from. It is reset to default on a down at scale 1 and set to
    // the viewport's zoom in touchesBegan. onScale reads it as the base scale and touchesMoved as
    // the base pan.
    var dragStartZoom = Zoom.makeDefault()
    // Window level captured by touchesBegan and passed to updateWindowLevel, so leveling is
    // relative to the start of the drag.
    private var dragStartWindow: WindowLevel? = null

    private var location: IntArray
    // Armed on a seek-mode ACTION_DOWN and disarmed once a swipe fires, so one drag triggers at
    // most one swipe.
    private var swipePrimed: Boolean = false
    // A horizontal swipe must move farther than this; a vertical swipe must move more than twice
    // this.
    private var swipeThreshold: Int = 0
    // The view's rectangle in screen coordinates, refreshed on every layout; onScale multiplies
    // its size by the logical viewport fractions.
    var bounds = Rect()

    // Viewport under the pinch, kept from the first multi-pointer event until release, so later
    // events and onScale stay on it even if the fingers leave it.
    private var scalingViewport: Viewport? = null

    constructor(context: Context) : this(context, null)

    init {
        this.density = 1f
        this.scaleGestureDetector = ScaleGestureDetectorCustom(context, ScaleListener())
        location = IntArray(2)

        gestureDetector = GestureDetector(context, GestureListener())
        setOnDragListener(this)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        this.getLocationOnScreen(this.location)
        this.bounds.left = this.location[0]
        this.bounds.right = this.location[0] + this.width
        this.bounds.top = this.location[1]
        this.bounds.bottom = this.location[1] + this.height

        // Example: a view 1000 px wide gives a threshold of 100 px.
        swipeThreshold = (bounds.width() * SWIPE_THRESHOLD_RATIO).roundToInt()
    }

    // Converts event coordinates into the units used by findTouchedViewport and the pan math.
    private fun eventPoint(event: MotionEvent): PointF{
        return PointF(event.x / density, event.y / density)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val pointerCount = event.pointerCount

        val action = event.actionMasked

        if (this.viewer == null) {
            return super.onTouchEvent(event)
        }

        // During a pinch the stored viewport is used instead of a hit test.
        var viewport: Viewport? = this.scalingViewport
        if (viewport == null) {
            viewport = viewer.layout.findTouchedViewport(this.viewer.glassView.bounds,
                    eventPoint(event))
        }

        if (viewport != null) {
            // Only the first finger selects a viewport; moves and releases leave the selection as
            // it is.
            if (action == MotionEvent.ACTION_DOWN) {
                this.viewer.updateSelectedViewport(viewport)
            }
        } else {
            return super.onTouchEvent(event)
        }

        // swiping between images is only possible when neither leveling nor zoomed in
        val seekMode = !this.viewer.isLevelsMode && !(viewport.currentZoom.scale > 1f)

        // Viewports with no series ignore gestures and pass them to the base class.
        if (viewport.series == null) {
            return super.onTouchEvent(event)
        }

        // Multi-pointer events go only to the scale detector, so the gesture detector and the
        // pan/swipe logic never see them. A cancel also ends the gesture below.
        if (pointerCount > 1) {
            this.scalingViewport = viewport
            this.scaleGestureDetector.onTouchEvent(event)
            if (action != MotionEvent.ACTION_CANCEL) return true
        }
        // After a pinch, the remaining finger's events are ignored until ACTION_UP or
        // ACTION_CANCEL, so lifting one finger does not start a pan from a stale dragStart.
        if (this.scaling) {
            //drag has no effect right after scaling ends
            var result = true
            when (action) {
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    this.viewer.updateToolbar()
                    this.scaling = false
                    this.scalingViewport = null
                    this.touchDown = false
                }
                else -> result = super.onTouchEvent(event)
            }
            return result
        }

        // Sees every single-pointer event outside the post-pinch phase, so double taps are
        // detected alongside pans and swipes.
        this.gestureDetector.onTouchEvent(event)
        var result = true
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // At scale 1, the next pinch starts from the default zoom rather than an earlier
                // gesture's zoom. When zoomed in, touchesBegan captures the current zoom instead.
                if (viewport.currentZoom.scale == 1f) {
                    dragStartZoom = Zoom.makeDefault()
                }
                this.touchDown = true
                dragStart = eventPoint(event)
                // In seek mode the drag is only watched for a swipe; otherwise the starting zoom
                // and window level are captured for panning or leveling.
                if (seekMode) {
                    this.swipePrimed = true
                } else {
                    this.touchesBegan(viewport)
                }
            }

            MotionEvent.ACTION_MOVE -> if (seekMode) {
                // A swipe fires as soon as a move passes the threshold, not on release.
                if (this.swipePrimed && this.checkForSwipe(eventPoint(event), swipeThreshold)) {
                    this.swipePrimed = false
                }
            } else {
                this.touchesMoved(viewport, eventPoint(event))
            }

            MotionEvent.ACTION_UP -> {
                // Catches a fast fling whose ACTION_MOVE events never crossed the threshold;
                // swipePrimed prevents a second swipe when a move already fired one.
                if (seekMode && this.swipePrimed) {
                    if (this.checkForSwipe(eventPoint(event), swipeThreshold)) {
                        this.swipePrimed = false
                    }
                }

                this.viewer.updateToolbar()
                this.scaling = false
                this.scalingViewport = null
                this.touchDown = false
            }

            else -> result = super.onTouchEvent(event)
        }

        return result
    }

    // Deltas are start minus current, so a finger moving right gives a negative deltaX and calls
    // onSwipeRight. Horizontal is checked first. With threshold 100, moving 150 px right and 250
    // px down is a right swipe; moving 50 px right and 250 px up gives deltaY 250 > 200 and calls
    // onSwipeUp.
    private fun checkForSwipe(current: PointF, threshold: Int): Boolean {
        val deltaX = this.dragStart.x - current.x
        val deltaY = this.dragStart.y - current.y
        var handled = false

        if (Math.abs(deltaX) > threshold) {
            handled = true
            if (deltaX < 0) {
                this.onSwipeRight()
            } else {
                this.onSwipeLeft()
            }
        } else if (Math.abs(deltaY) > threshold * 2) {
            handled = true
            if (deltaY < 0) {
                this.onSwipeDown()
            } else if (deltaY > 0) {
                this.onSwipeUp()
            }
        }

        return handled
    }

    // Each swipe handler forwards to the viewer only when no pinch is active; checkForSwipe
    // ignores the Boolean result.
    private fun onSwipeRight(): Boolean {
        if (!this.scaling) {
            if (this.viewer != null) {
                this.viewer.onSwipeRight()
            }
            return true
        }
        return false
    }

    private fun onSwipeLeft(): Boolean {
        if (!this.scaling) {
            if (this.viewer != null) {
                this.viewer.onSwipeLeft()
            }
            return true
        }
        return false
    }

    private fun onSwipeUp(): Boolean {
        if (!this.scaling) {
            // On a tablet, vertical swipes reach the viewer only when the layout has a single
            // viewport; on a phone they always do.
            if (this.viewer != null && (!this.viewer.isTablet || viewer.layout.numViewports() == 1)) {
                this.viewer.onSwipeUp()
            }
            return true
        }
        return false
    }

    private fun onSwipeDown(): Boolean {
        if (!this.scaling) {
            if (this.viewer != null && (!this.viewer.isTablet || viewer.layout.numViewports() == 1)) {
                this.viewer.onSwipeDown()
            }
            return true
        }
        return false
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * On a tablet with several viewports in the layout, a double tap toggles magnify and
         * rebuilds the layout, and any tablet refreshes the series table. On a phone it toggles
         * full-screen mode and rebuilds the layout 100 ms later, posted through a Handler on the
         * calling thread's looper.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (viewer != null) {
                if (viewer.isTablet) {
                    if (viewer.layout.numViewportsInLayout() > 1) {
                        viewer.layout.magnify = !viewer.layout.magnify
                        viewer.layout.resetAllViewportTextures()
                        viewer.forceFullUpdate = true
                        viewer.updateLayout(viewer.study)
                        viewer.glassView.updateGlassView()
                    }
                    viewer.seriesTableChanged()
                } else {
                    viewer.fullScreenMode = !viewer.fullScreenMode
                    viewer.fullScreenModeChanged()
                    Handler().postDelayed({
                        viewer.forceFullUpdate = true
                        viewer.updateLayout(viewer.study)
                        viewer.glassView.updateGlassView()
                    }, 100)
                }
            }
            return true
        }
    }

    private inner class ScaleListener : ScaleGestureDetectorCustom.OnScaleGestureListener {
        /**
         * Pinch focus captured in onScaleBegin; onScale changes no zoom while it is null.
         */
        private var scaleStartPoint: PointF? = null

        /**
         * Product of the detector's scale factors since onScaleBegin. It is applied to the zoom
         * the gesture started from, not compounded onto the current zoom.
         */
        private var totalGestureScale = 1f

        override fun onScale(scaleGestureDetector: ScaleGestureDetectorCustom): Boolean {
            val vc = ViewConfiguration.get(context)
            val edgeSlop = vc.scaledEdgeSlop

            val viewer = this@TouchView.viewer
            if (viewer == null) {
                return true
            } else {
                // Falls back to a hit test at the focus point when no viewport was stored.
                val viewport = scalingViewport ?: viewer.layout.findTouchedViewport(viewer.glassView.bounds,
                        PointF(scaleGestureDetector.focusX / density,
                                scaleGestureDetector.focusY / density))

                if (viewport != null) {
                    viewer.updateSelectedViewport(viewport)
                } else {
                    return true
                }

                if (viewport.series == null) {
                    return true
                }

                if (scaleStartPoint != null) {
                    val touchPoint = PointF(scaleStartPoint!!.x, scaleStartPoint!!.y)
                    val oldSelectedScale = dragStartZoom.scale
                    var rawX = 0f
                    var rawY = 0f
                    // On a tablet the focus is mapped out of its viewport, using position
                    // fractions as left, top, width and height. rawX and rawY become the offset
                    // from the viewport centre, with rawY divided by the viewport's
                    // height-to-width ratio. texX and texY give the focus position inside the
                    // viewport, clamped to 0..1.
                    if (viewer.isTablet) {
                        val pos = viewer.layout.getLogicalViewportPosition(viewport)
                        val viewportWidth = bounds.width() * pos[2]
                        val viewportHeight = bounds.height() * pos[3]
                        val viewportRect = Rect((width * pos[0]).toInt(), (height * pos[1]).toInt(), (viewportWidth.toInt() + (width * pos[0]).toInt()), (viewportHeight.toInt() + (height * pos[1]).toInt()))

                        rawX = touchPoint.x - viewportRect.exactCenterX()
                        rawY = touchPoint.y - viewportRect.exactCenterY()
                        rawY /= viewportHeight / viewportWidth
                        val texX = Math.min(1.0f, Math.max(0.0f, (touchPoint.x - viewportRect.left) / viewportRect.width()))
                        val texY = Math.min(1.0f, Math.max(0.0f, (touchPoint.y - viewportRect.top) / viewportRect.height()))
                        // Example: a focus three quarters across its viewport maps to x = 0.75 ×
                        // width.
                        touchPoint.x = width * texX
                        touchPoint.y = height * texY
                    }
                    val viewerHeight = height
                    val viewerWidth = width
                    val ratio = viewerHeight.toFloat() / viewerWidth.toFloat()
                    // Half the amount by which the view is taller than it is wide; for a 1000×1500
                    // view this is 250.
                    val panOffsetY = (viewerHeight - viewerWidth) / 2.0f
                    // Anchor and texture coordinates come from the focus only when the gesture
                    // started at scale 1; once zoomed, the current zoom's values are kept so a
                    // second pinch does not jump. For a 1000×1500 view, focus (250, 750) gives
                    // textureX 250/1000×2−1 = −0.5 and textureY (750−250)/1500×2×1.5−1 = 0.
                    val textureX = if (oldSelectedScale == 1.0f) touchPoint.x / viewerWidth.toFloat() * 2.0f - 1.0f else viewport.currentZoom.textureX
                    val textureY = if (oldSelectedScale == 1.0f) (touchPoint.y - panOffsetY) / viewerHeight.toFloat() * 2.0f * ratio - 1.0f else viewport.currentZoom.textureY
                    val panX = if (oldSelectedScale == 1.0f) touchPoint.x else viewport.currentZoom.x
                    val panY = if (oldSelectedScale == 1.0f) touchPoint.y else viewport.currentZoom.y
                    totalGestureScale = totalGestureScale * scaleGestureDetector.scaleFactor
                    // Clamped to 1..10. Example: a start scale of 2 with an accumulated factor of
                    // 6 gives 12, which is stored as 10.
                    val scale = min(max(oldSelectedScale * totalGestureScale, 1.0f), 10.0f)
                    val zoomRawX = if (oldSelectedScale != 1.0f) viewport.currentZoom.rawX else rawX
                    val zoomRawY = if (oldSelectedScale != 1.0f) viewport.currentZoom.rawY else rawY
                    val rawStartX = zoomRawX
                    val rawStartY = zoomRawY
                    val z = Zoom(scale, panX, panY, textureX, textureY, panOffsetY, zoomRawX, zoomRawY, rawStartX, rawStartY)
                    viewport.currentZoom = z
                    viewer.needsImageUpdate(viewport)
                }
            }

            return true
        }

        /**
         * Resets the accumulated factor for the new pinch and sets scaling, which blocks panning
         * and swiping until release.
         */
        override fun onScaleBegin(detector: ScaleGestureDetectorCustom): Boolean {
            totalGestureScale = 1f
            scaling = true
            // Focus at the start of the pinch, used as the zoom anchor by every following onScale.
            scaleStartPoint = PointF(scaleGestureDetector.focusX,
                    scaleGestureDetector.focusY)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetectorCustom) {
            // scaling stays true while a finger is still down; onTouchEvent clears it on
            // ACTION_UP or ACTION_CANCEL.
            scaling = touchDown
            if (viewer != null) {
                viewer.updateToolbar()
            }
        }
    }

    // Runs on ACTION_DOWN outside seek mode. It captures the current zoom and window level as the
    // drag's baseline, first filling a missing window level from the current image's original
    // level.
    private fun touchesBegan(viewport: Viewport) {
        this.dragStartZoom = viewport.currentZoom
        if (viewport.windowLevel == null) {
            if (viewport.series != null) {
                viewport.windowLevel = viewport.series!!.images[viewport.index].originalWindowLevel
            }
        }
        // Rebuilds the zoom with its last two values set to its raw values, giving the drag a
        // fresh baseline.
        viewport.currentZoom = Zoom(viewport.currentZoom.scale, viewport.currentZoom.x, viewport.currentZoom.y, viewport.currentZoom.textureX, viewport.currentZoom.textureY, viewport.currentZoom.offset, viewport.currentZoom.rawX, viewport.currentZoom.rawY, viewport.currentZoom.rawX, viewport.currentZoom.rawY)
        this.dragStartWindow = viewport.windowLevel
    }

    // In levels mode, the drag distance from dragStart is sent along with the starting window
    // level; when zoomed in, the drag pans. At scale 1 outside levels mode a move does nothing
    // here.
    private fun touchesMoved(viewport: Viewport, current: PointF) {
        if (this.scaling) {
            return
        }
        val viewer = this.viewer
        if (viewer != null && viewport.series != null) {
            //intent is window center and level
            if (viewer.isLevelsMode) {
                viewer.updateWindowLevel(dragStart.x - current.x,
                        dragStart.y - current.y,
                        this.dragStartWindow)
            } else if (viewport.currentZoom.scale > 1.0f) {
                val viewerHeight = this.height
                val viewerWidth = this.width
                // the drag registers in lockstep with the scale;
                // multi-viewport layouts that are not wide pan at double rate
                val multiplier = if (viewer.layout.numViewports() == 1 || viewer.layout.isWide()) {
                    1.0f
                } else {
                    2.0f
                }
                val panOffsetY = viewport.currentZoom.offset
                // Dividing by scale − 1 slows the pan as zoom grows. Example: at scale 3, a 100 px
                // leftward drag gives deltaX 50, so x rises by 50 in a single-viewport or wide
                // layout and by 100 otherwise.
                val deltaX = (dragStart.x - current.x) / (viewport.currentZoom.scale - 1.0f)
                val deltaY = (dragStart.y - current.y) / (viewport.currentZoom.scale - 1.0f)
                val x = dragStartZoom.x + deltaX * multiplier
                val y = dragStartZoom.y + deltaY * multiplier
                // Uses the same texture mapping as onScale, so zoom and pan agree on where the
                // anchor lies.
                val textureX = x / viewerWidth.toFloat() * 2.0f - 1.0f
                val textureY = (y - panOffsetY) / viewerHeight.toFloat() * 2.0f * (viewerHeight.toFloat() / viewerWidth.toFloat()) - 1.0f
                viewport.currentZoom = Zoom(viewport.currentZoom.scale, x, y, textureX, textureY, panOffsetY, viewport.currentZoom.startX, viewport.currentZoom.startY, viewport.currentZoom.startX + deltaX,
                        viewport.currentZoom.startY + deltaY)
                viewer.needsImageUpdate(viewport)
            }
        }
    }

    // Accepts every drag event so the view keeps receiving them; only a drop onto a viewport has
    // an effect.
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        return if (this.viewer == null || event == null) false
        else
            when (event.action) {
                DragEvent.ACTION_DRAG_STARTED -> {
                    true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    true
                }
                DragEvent.ACTION_DRAG_ENTERED -> {
                    true
                }
                DragEvent.ACTION_DRAG_EXITED -> {
                    true
                }
                DragEvent.ACTION_DROP -> {
                    // Gets the item containing the dragged data
                    val viewport = viewer.layout.findTouchedViewport(viewer.glassView.bounds, PointF(event.x / density, event.y / density))
                    if (viewport != null) {
                        // The first clip item's text is parsed as an integer and passed to
                        // droppedSeries with the target viewport; Integer.parseInt throws
                        // NumberFormatException if the text is not a number.
                        val item = event.clipData.getItemAt(0)
                        viewer.droppedSeries(viewport, Integer.parseInt(item.text.toString()))
                    }
                    true
                }
                else -> false
            }
    }

    companion object {
        /**
         * Fraction of the view width used as the swipe threshold.
         */
        const val SWIPE_THRESHOLD_RATIO = 0.1f
    }
}
