/*
 * Keeps an activity's content as tall as the visible part of its window, so the soft keyboard does
 * not hide it. assistActivity is the only way in. The constructor registers a global-layout
 * listener on the content's first child, and that listener, not a returned reference, keeps the
 * instance alive. Each pass acts only when the visible height differs from the last one seen.
 */
package com.mibedor.ambra.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * A full-screen window does not resize for the soft keyboard (Android issue 5497): this sets the
 * height of the content view's child to the visible frame while the keyboard covers part of it.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {

    companion object {
        fun assistActivity(activity: Activity) {
            AndroidBug5497Workaround(activity)
        }
    }

    private val childOfContent: View =
        activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val frame = Rect()
        childOfContent.getWindowVisibleDisplayFrame(frame)
        val usableHeightNow = frame.bottom - frame.top
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard = childOfContent.rootView.height
            // Example: with a root of 2000 px and 1200 px visible, the difference is 800, over
            // 500, so the child takes 1200. With 1900 px visible the difference is 100, so it
            // takes 2000.
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            // a difference over a quarter of the screen is taken to be the keyboard
            childOfContent.layoutParams.height = if (heightDifference > usableHeightSansKeyboard / 4)
                usableHeightNow else usableHeightSansKeyboard
            childOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }
}
