/*
 * Image button that logs a message on each performClick, then returns the base class's result
 * unchanged.
 */
package com.mibedor.ambra.ui

import android.content.Context
import androidx.appcompat.widget.AppCompatImageButton
import com.mibedor.ambra.base.Logger

// custom button to log click events

class CustomButton(context: Context) : AppCompatImageButton(context) {

    override fun performClick(): Boolean {
        Logger.print("performClick")
        return super.performClick()
    }
}
