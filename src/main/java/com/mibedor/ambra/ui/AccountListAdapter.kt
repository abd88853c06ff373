package com.mibedor.ambra.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mibedor.ambra.R
import com.mibedor.ambra.utils.DarkTheme

/**
 * Keeps its own reference to the given list. getView reads rows from it by position.
 */
// to allow 2 different text colors for the site list we have to
// override the array adapter - this code allows one of the rows a different text color
// it's used to show the currently selected site
class AccountListAdapter(context: Context, resource: Int, list: List<String>) : ArrayAdapter<String>(context, resource, list) {

    // -1 matches no position, so no row is highlighted until this is set.
    var selectedPosition = -1

    private val list = list

    override fun getView(position: Int, v: View?, parent: ViewGroup): View {
        var row: LinearLayout? = null

        // A row is inflated only when there is no recycled view to reuse.
        if (v == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            row = inflater.inflate(R.layout.account_picker_row, parent, false) as LinearLayout
        }
        else row = v as LinearLayout

        val textView = row.findViewById(R.id.row) as TextView
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.isSingleLine = true
        textView.text = list[position]

        // Both branches set color and typeface. A recycled row may still be bold from an earlier
        // selected position.
        if (position == selectedPosition) {
            val color = DarkTheme.resolveColorAttr(context, android.R.attr.textColorPrimary)
            textView.setTextColor(color)
            textView.setTypeface(null, Typeface.BOLD)
        }
        else {
            val color = ContextCompat.getColor(context, R.color.AmbraGrayedTextColor)
            textView.setTextColor(color)
            textView.setTypeface(null, Typeface.NORMAL)
        }

        return row
    }
}
