/*
 * Keeps a cols-by-rows grid of viewports plus a selected viewport, and a magnify mode that exposes
 * only the selected one. setLayout grows or trims the list to cols*rows, adding viewports with no
 * series. addSeries then fills the selected slot or appends a new one. getViewportPosition maps
 * each list index to a fractional x, y, width, height box, and findTouchedViewport scales those
 * boxes to window pixels to find which viewport a touch point falls in.
 */
package com.mibedor.ambra.ui

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import com.mibedor.ambra.base.Series

/**
 * @property magnify visibility mode
 */
class Layout {
    private var cols: Int = 1
    private var rows: Int = 1
    var magnify: Boolean = false
    private var viewports: MutableList<Viewport> = mutableListOf()
    var selectedViewport: Viewport? = null


    /**
     * The new viewport replaces the selected one; when both show the same series object, zoom,
     * window level and image index carry over. With no selection it is appended, which can make
     * the list longer than cols*rows until the next setLayout.
     */
    fun addSeries(series: Series) {
        val viewport = Viewport(series)
        val prevViewportIndex = getSelectedViewportIndex()
        if (prevViewportIndex >= 0) {
            if (viewports[prevViewportIndex].series === series) {
                viewport.currentZoom = viewports[prevViewportIndex].currentZoom
                viewport.dragStartZoom = viewports[prevViewportIndex].dragStartZoom
                viewport.windowLevel = viewports[prevViewportIndex].windowLevel
                viewport.index = viewports[prevViewportIndex].index
            }
            viewports[prevViewportIndex].clearLabels()
            viewports[prevViewportIndex].clearWebView()
            viewports[prevViewportIndex] = viewport
        } else {
            viewports.add(viewport)
        }
        selectedViewport = viewport
    }

    fun findFirstEmptyViewport(): Viewport? {
        for (vp in viewports) {
            if (vp.series == null) {
                return vp
            }
        }
        return null
    }

    /**
     * Outside magnify this is the backing list itself, so changes made through it change the
     * layout.
     */
    val allViewports: MutableList<Viewport> get() {
        if (magnify) {
            val vp = selectedViewport
            return if (vp != null) mutableListOf(vp) else mutableListOf()
        }
        return viewports
    }

    /**
     * check whether a particular series is in the layout
     */
    fun inLayout(series: Series): Boolean {
        if (magnify) {
            return selectedViewport?.series === series
        }
        for (viewport in viewports) {
            if (viewport.series === series) {
                return true
            }
        }
        return false
    }

    fun updateAllViewports() {
        for (viewport in viewports) {
            // Counts requested redraws per viewport; resetAllViewports sets the count back to
            // zero.
            viewport.pendingImageUpdates++
        }
    }

    fun resetAllViewports() {
        for (viewport in viewports) {
            viewport.pendingImageUpdates = 0
        }
    }

    fun resetAllViewportTextures() {
        for (viewport in viewports) {
            // -1 marks that no texture index is loaded, so the next load is not skipped as a
            // repeat.
            viewport.lastTextureLoaded = -1
        }
    }


    /**
     * @return viewport index or -1 if no viewport is selected
     */
    fun getSelectedViewportIndex(): Int {
        // Also -1 when the selected viewport is no longer in the list.
        selectedViewport?.let { return getViewportIndex(it) }
        return -1
    }

    private fun getViewportIndex(viewport: Viewport): Int {
        for ((i, vp) in viewports.withIndex()) {
            if (vp === viewport) {
                return i
            }
        }
        return -1
    }

    fun numViewports(): Int {
        return when {
            magnify -> {
                1
            }
            else -> {
                cols * rows
            }
        }
    }

    fun numViewportsInLayout(): Int {
        return  cols * rows
    }

    // remove all the webviews from the viewports
    fun clearAllViewports() {
        for (viewport in viewports) {
            viewport.clearLabels()
            viewport.clearWebView()
        }
    }

    fun setLayout(newCols: Int, newRows: Int) {
        // Magnify is cleared first so numViewports returns cols*rows for the trim and fill loops
        // below.
        magnify = false
        cols = newCols
        rows = newRows
        // remove extras
        while (viewports.size > numViewports()) {
            val vp = viewports.last()
            // clear out webviews
            viewports = viewports.dropLast(1).toMutableList()
            vp.clearLabels()
            vp.clearWebView()
        }
        // add in new unassigned viewports as necessary
        while (viewports.size < numViewports()) {
            viewports.add(Viewport())
        }
    }

    fun setSelectedSeriesImageIndex(idx: Int) {
        selectedViewport?.index = idx
    }

    fun isWide(): Boolean {
        if (magnify) return false
        // True only for a non-magnified layout with more rows than columns, such as 1 column by 2
        // rows.
        return rows > cols
    }

    fun getCols(): Int {
        if (magnify) return 1
        return cols
    }

    private fun getRows(): Int {
        if (magnify) return 1
        return rows
    }


    /*
    bounds should be the window bounds - the window we're drawing into
     */
    fun findTouchedViewport(bounds: Rect, pt: PointF): Viewport? {
        if (magnify) {
            // just return selected viewport
            return selectedViewport
        }

        val width = bounds.right - bounds.left
        val height = bounds.bottom - bounds.top
        for (viewport in viewports) {
            val pos = getLogicalViewportPosition(viewport)
            // Fractions are scaled by the window width and height; for example, box (0.5, 0, 0.5,
            // 0.5) in an 800x600 window covers x 400 to 800 and y 0 to 300.
            val viewportRect = RectF(pos[0] * width, pos[1] * height, pos[0] * width + pos[2] * width, pos[1] * height + pos[3] * height)
            if (viewportRect.contains(pt.x, pt.y)) {
                return viewport
            }
        }
        return null // didn't find one
    }

    fun getLogicalViewportPosition(viewport: Viewport): Array<Float> {
        val pos = getViewportPosition(viewport)
        if (getRows() > 1) {
            // getViewportPosition puts index 0 at y 0.5, so y grows upward there; this flips it to
            // grow downward for hit-testing. For example, the lower row's y of 0 becomes 0.5, and
            // the upper row's 0.5 becomes 0.
            pos[1] = 0.5f - pos[1]
        }
        return pos
    }

    fun getViewportPosition(viewport: Viewport): Array<Float> {
        val viewportIndex = viewports.indexOf(viewport)
        // Magnify mode, or a viewport not in the list, gets the whole area.
        if (magnify || viewportIndex == -1) {
            return arrayOf(0f, 0f, 1f, 1f)
        }

        return when (numViewports()) {
            1 -> {
                arrayOf(0f, 0f, 1f, 1f) // just one big one
            }
            2 -> {
                // Two columns place them side by side; otherwise they are stacked, with index 0 in
                // the upper half.
                if (cols == 2) {
                    // 1 on each side
                    if (viewportIndex == 0) arrayOf(0f, 0f, 0.5f, 1f)
                    else arrayOf(0.5f, 0f, 0.5f, 1f)
                }
                else {
                    // 1 on top of each other
                    if (viewportIndex == 0) arrayOf(0f, 0.5f, 1f, 0.5f)
                    else arrayOf(0f, 0f, 1f, 0.5f)
                }
            }
            else -> {
                // Any count above two uses quadrants; index 3 and higher all share the quadrant at
                // x 0.5, y 0.
                when (viewportIndex) {
                    0 -> arrayOf(0f, 0.5f, 0.5f, 0.5f)
                    1 -> arrayOf(0.5f, 0.5f, 0.5f, 0.5f)
                    2 -> arrayOf(0f, 0f, 0.5f, 0.5f)
                    else -> arrayOf(0.5f, 0f, 0.5f, 0.5f)
                }
            }
        }
    }
}
