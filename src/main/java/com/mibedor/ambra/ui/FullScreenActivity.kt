/*
 * Screens extending it set FLAG_LAYOUT_NO_LIMITS right after the base onCreate, which lets their
 * window extend past the screen edges and system bars.
 */
package com.mibedor.ambra.ui

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: an AppCompatActivity whose content fills the whole screen.
 */
open class FullScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }
}
