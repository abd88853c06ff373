package com.mibedor.ambra.utils

import android.content.Context
import android.os.Build
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

class DarkTheme {
    companion object {
        /**
         * Makes the app's night mode follow the system setting on Android 10 and later.
         */
        fun enable() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Dark mode - follow system setting
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }

        fun resolveColorAttr(context: Context, @AttrRes colorAttr: Int): Int {
            val resolvedAttr = resolveThemeAttr(context, colorAttr)
            // resourceId is set for color resources, data holds a literal hex color
            val colorRes = if (resolvedAttr.resourceId != 0) resolvedAttr.resourceId else resolvedAttr.data
            // An unresolved attribute leaves both fields 0, so the result is 0. A resource color
            // is looked up through the context rather than returned as an id.
            return if (resolvedAttr.resourceId != 0) ContextCompat.getColor(context, colorRes) else colorRes
        }

        private fun resolveThemeAttr(context: Context, @AttrRes attrRes: Int): TypedValue {
            val theme = context.theme
            val typedValue = TypedValue()
            // Passing true follows attribute references to the final value, so resourceId names
            // the color resource itself; the Boolean result is ignored.
            theme.resolveAttribute(attrRes, typedValue, true)
            return typedValue
        }
    }
}
