/*
 * Holds the display state of one viewport showing a series: image index, zoom, window level,
 * overlay labels, an attached web view and a loading indicator. reset() restores defaults and,
 * when a series is set, sends the web view back to GlassView's shared pool and starts at the
 * middle image. clearLabels() and clearWebView() detach views from their parents. The loading
 * methods need the context to be a ViewerActivity.
 */
package com.mibedor.ambra.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mibedor.ambra.base.Series
import com.mibedor.ambra.base.WindowLevel
import com.mibedor.ambra.base.Zoom

class Viewport constructor(series: Series? = null) {
    class Label(val label: TextView, val dependsOnLayout: Boolean)

    var series: Series? = series
    var cineMode = false
    var index: Int = 0
    private var column: Int = 0
    private var row: Int = 0
    var lastTextureLoaded: Int = -1
    var webView: WebView? = null
    var activityView: RelativeLayout? = null
    var currentZoom = Zoom(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    var dragStartZoom = Zoom(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    var windowLevel: WindowLevel? = null
    var labels: MutableList<Label> = mutableListOf()
    var pendingImageUpdates = 0

    /**
     * Properties are already set here, so webView is null and reset() only picks the starting
     * index.
     */
    init {
        this.reset()
    }

    fun addLabel(label: Label): Label {
        this.labels.add(label)
        return label
    }

    fun reset() {
        cineMode = false
        index = 0
        column = 0
        row = 0
        lastTextureLoaded = -1
        currentZoom = Zoom(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        dragStartZoom = Zoom(1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        windowLevel = null

        if (series != null) {
            this.clearWebView()
            // Starts at the middle image: 7 images give index 3, and an empty list gives 0.
            index = series!!.images.size / 2
        }

        // Set to 1 whether or not a series is present.
        pendingImageUpdates = 1
    }

    fun clearLabels() {
        // Each label must still be attached to a ViewGroup, or this cast throws.
        for (label in labels) {
            (label.label.parent as ViewGroup).removeView(label.label)
        }
        activityView?.let { window ->
            if (window.parent != null) {
                (window.parent as ViewGroup).removeView(window)
            }
        }

        // A new list replaces the old one, so the old list still holds the removed labels.
        labels = mutableListOf()
    }

    fun clearWebView() {
        webView?.let { webView ->
            // Keep the shared pool of reusable web views small
            while (GlassView.webViews.count() > 10) {
                GlassView.webViews.removeAt(0)
            }

            GlassView.webViews.add(webView)

            (webView.parent as ViewGroup).removeView(webView)
            // The view's parent must be a ViewGroup here. Clearing the listener stops the pooled
            // view from keeping this viewport's handler.
            webView.setOnTouchListener(null)

            this.webView = null
        }
    }

    fun showLoading(context: Context) {
        (context as ViewerActivity).runOnUiThread {
            // Uses the safe call, so this does nothing when no activity view is attached.
            activityView?.visibility = View.VISIBLE
        }
    }

    fun hideLoading(context: Context) {
        (context as ViewerActivity).runOnUiThread {
            activityView?.visibility = View.INVISIBLE
        }
    }
}
