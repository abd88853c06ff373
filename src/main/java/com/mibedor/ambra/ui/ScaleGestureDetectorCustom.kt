/*
 * Feed it every touch event of a view, and it tracks a two-pointer pinch, calling the listener's
 * begin, scale and end methods. Begin is offered on each event with two or more pointers until the
 * listener accepts it, scale is offered only on moves, and end fires once when fewer than two
 * pointers remain or the gesture is released or cancelled.
 */
package com.mibedor.ambra.ui

import android.content.Context
import android.view.MotionEvent
import kotlin.math.hypot

/**
 * Two-finger pinch detector. The span is the distance between the first two pointers that stay
 * down and the focus is their mid-point. scaleFactor is the span over the span at the last
 * onScale that returned true.
 */
class ScaleGestureDetectorCustom(context: Context, private val listener: OnScaleGestureListener) {

    interface OnScaleGestureListener {
        fun onScale(detector: ScaleGestureDetectorCustom): Boolean
        fun onScaleBegin(detector: ScaleGestureDetectorCustom): Boolean
        fun onScaleEnd(detector: ScaleGestureDetectorCustom)
    }

    var focusX = 0f
        private set
    var focusY = 0f
        private set
    private var currentSpan = 0f
    private var previousSpan = 0f
    private var inProgress = false

    /**
     * Pointers 300 and 400 px apart on x and y give a span of 500; against a previous span of 250
     * that is a factor of 2.
     */
    val scaleFactor: Float
        get() = if (previousSpan > 0f) currentSpan / previousSpan else 1f

    fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        // onTouchEvent returns true for every event, so the view keeps receiving the whole
        // gesture.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            end()
            return true
        }
        // On ACTION_POINTER_UP the lifted pointer is still in the event but no longer counts.
        val lifted = if (action == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        val pointers = (0 until event.pointerCount).filter { it != lifted }
        // With fewer than two pointers there is no span; end() only reports to the listener if a
        // gesture had begun.
        if (pointers.size < 2) {
            end()
            return true
        }
        val x1 = event.getX(pointers[0])
        val y1 = event.getY(pointers[0])
        val x2 = event.getX(pointers[1])
        val y2 = event.getY(pointers[1])
        focusX = (x1 + x2) / 2f
        focusY = (y1 + y2) / 2f
        currentSpan = hypot(x2 - x1, y2 - y1)
        if (!inProgress) {
            // Begin starts from a factor of 1. If onScaleBegin returns false, inProgress stays
            // false and the next event offers begin again.
            previousSpan = currentSpan
            inProgress = listener.onScaleBegin(this)
        } else if (action == MotionEvent.ACTION_MOVE) {
            // When onScale returns false, previousSpan is kept, so the next factor is measured
            // from the last accepted span and the change accumulates.
            if (listener.onScale(this)) {
                previousSpan = currentSpan
            }
        } else {
            // A finger was added or lifted, so the pair may have changed; measure from the new pair.
            previousSpan = currentSpan
        }
        return true
    }

    private fun end() {
        if (inProgress) {
            inProgress = false
            listener.onScaleEnd(this)
        }
    }
}
