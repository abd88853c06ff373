/*
 * Activity helpers: one finds the physical screen diagonal in inches to spot tablets, the other
 * builds a progress dialog that can't be cancelled.
 */
package com.mibedor.ambra.utils

import android.app.Activity
import android.app.AlertDialog
import android.util.DisplayMetrics
import com.mibedor.viewer.R
import kotlin.math.sqrt

private const val MAX_PHONE_SIZE = 6.5
fun Activity.isTabletScreen() : Boolean {
    val metrics = DisplayMetrics()
    this.windowManager.defaultDisplay.getRealMetrics(metrics)

    val yInches : Float= metrics.heightPixels/metrics.ydpi
    val xInches : Double = (metrics.widthPixels/metrics.xdpi).toDouble()
    // A 3 by 6 inch screen gives about 6.71 inches, which is at least 6.5, so it counts as a
    // tablet.
    val diagonalInches = sqrt(xInches * xInches + yInches * yInches)
    return diagonalInches >= MAX_PHONE_SIZE
}

fun Activity.buildActivityMeter(): AlertDialog {
    val builder = AlertDialog.Builder(this)
    builder.setView(R.layout.progress)
    val dialog = builder.create()
    // Back presses and outside taps can't dismiss it, so the caller must dismiss it.
    dialog.setCancelable(false)
    return dialog
}
