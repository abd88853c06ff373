/*
 * Android UI helpers: reading the gold colour, hiding the soft keyboard, showing a parsed service
 * error with a fallback, formatting styled string resources with arguments, and removing link
 * underlines.
 */
package com.mibedor.ambra.utils

import android.app.Activity
import android.content.res.Resources
import android.text.Html
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mibedor.ambra.R
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.parseError
import com.beust.klaxon.JsonObject

fun getColorAmbraGold(activity: Activity): Int
    = ContextCompat.getColor(activity, R.color.AmbraGold)

fun Activity.hideKeyboard() {
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // When nothing has focus, a new View stands in so that a window token can still be read.
    imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
}

fun TextView.setError(message: JsonObject, error: String) {
    val errorText = Services.parseError(message, error)
    // Falls back to the generic error string when parseError yields null.
    text = errorText ?: resources.getString(R.string.error)
}

fun Resources.getFormattedText(id: Int, vararg args: String): CharSequence {
    // The styled resource is turned into HTML before formatting so its markup survives
    // String.format. The args are inserted as they are, so any HTML in them is interpreted too.
    val fmtString = Html.toHtml(SpannedString(this.getText(id)))
    return Html.fromHtml(java.lang.String.format(fmtString, *args))
}

fun TextView.stripUnderlines() {
    val s = SpannableString(text)
    val spans = s.getSpans(0, s.length, URLSpan::class.java)
    for (span in spans) {
        val start = s.getSpanStart(span)
        val end = s.getSpanEnd(span)
        s.removeSpan(span)

        // Each link span is replaced by a URLSpan with the same URL over the same range that turns
        // underlining off when drawn.
        object : URLSpan(span.url) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }.let { s.setSpan(it, start, end, 0) }
    }
    // The spans were changed on a copy, so it must be assigned back to take effect.
    text = s
}
