/*
 * Ties the sex spinner of the required-search dialog to its Search button. A selection re-runs the
 * shared RequiredSearchTextWatcher check over every field, while losing the selection turns Search
 * off at once.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.AdapterView

class RequiredSearchSpinnerListener(private val dialog: AlertDialog, private val textWatcher: RequiredSearchTextWatcher): AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Disables the button outright, without checking the other fields.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
    }
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Uses the text watcher's rule, so spinners and text fields are judged the same way.
        textWatcher.validateFields()
    }
}
