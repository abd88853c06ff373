/*
 * Shows a two-by-two grid of square cells and lets the user pick a top-left block of them by
 * touch. The outer view builds the four cells, shares the list with an inner drawing view, and on
 * each touch sets the selected flag of every cell whose column and row do not exceed those of the
 * touched cell. The inner view only paints the current flags, so any change must be followed by
 * its invalidate.
 */
package com.mibedor.ambra.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.mibedor.viewer.R

class LayoutPickerView @JvmOverloads constructor(context: Context, popup: PopupWindow? = null) :
    RelativeLayout(context) {

    // Touch field
    private val rects = mutableListOf<LayoutRectangle>()
    /**
     * Cell most recently under the finger; stays null until a touch lands inside a cell.
     */
    var lastTouched: LayoutRectangle? = null
    var size: Float = 0F
    private var canvas: LayoutCanvas? = null

    companion object {
        const val GAP = 12F
        const val SIZE = 200F
    }

    init {
        setBackgroundResource(R.drawable.dialog_rounded_bg)

        val density = resources.displayMetrics.density
        val gap = GAP * density
        val size = SIZE * density
        // Side of one cell is the full square minus three gaps, halved; at density 1 this is (200
        // - 36) / 2 = 82.
        this.size = (size - gap * 3) / 2f

        // Add rects
        rects.add(LayoutRectangle(RectF(gap, gap, gap + this.size, gap + this.size), 0, 0, false))
        rects.add(
            LayoutRectangle(
                RectF(
                    gap,
                    gap * 2 + this.size,
                    gap + this.size,
                    gap * 2 + this.size * 2
                ), 0, 1, false
            )
        )
        rects.add(
            LayoutRectangle(
                RectF(
                    gap * 2 + this.size,
                    gap,
                    gap * 2 + this.size * 2,
                    gap + this.size
                ), 1, 0, false
            )
        )
        rects.add(
            LayoutRectangle(
                RectF(
                    gap * 2 + this.size,
                    gap * 2 + this.size,
                    gap * 2 + this.size * 2,
                    gap * 2 + this.size * 2
                ), 1, 1, false
            )
        )

        // Add canvas
        canvas = LayoutCanvas(context, size, rects)
        // The canvas was built with the local full square size, not the cell size, so its
        // background spans all four cells and gaps.
        addView(canvas)

        // Handle touch
        setOnTouchListener { v, event ->
            for (r in rects) {
                // This check runs on every event, moves included, so dragging across cells updates
                // the selection, while points in the gaps change nothing.
                if (r.rect.contains(event.x, event.y)) {
                    updateSelected(r)
                }
            }
            if (event.action == MotionEvent.ACTION_UP && popup != null) {
                popup.dismiss()
            }
            return@setOnTouchListener true
        }
    }

    private fun updateSelected(touched: LayoutRectangle) {
        for (r in rects) {
            // Touching column 1, row 0 selects cells (0,0) and (1,0) and clears the rest.
            r.selected = r.col <= touched.col && r.row <= touched.row
        }

        lastTouched = touched
        canvas?.invalidate()
    }

    // Drawing
    class LayoutCanvas(
        context: Context, val size: Float,
        private val rects: MutableList<LayoutRectangle>
    ) :
        View(context) {

        constructor(context: Context) : this(context, 0F, mutableListOf())

        private val brush = Paint()
        /**
         * Background square from the origin to size, drawn beneath the cells.
         */
        private val scene = RectF(0F, 0F, size, size)

        override fun onDraw(canvas: Canvas) {
            brush.setARGB(255, 67, 67, 67)
            canvas.drawRoundRect(scene, GAP, GAP, brush)

            // Selected cells are painted white and the others grey over the dark background.
            for (r in rects) {
                if (r.selected) {
                    brush.setARGB(255, 255, 255, 255)
                } else {
                    brush.setARGB(255, 128, 128, 128)
                }

                canvas.drawRect(r.rect, brush)
            }
        }
    }

    class LayoutRectangle(
        val rect: RectF,
        val col: Int,
        val row: Int,
        var selected: Boolean
    )
}
