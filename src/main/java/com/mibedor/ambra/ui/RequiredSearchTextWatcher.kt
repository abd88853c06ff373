/*
 * Decides whether the required-search dialog's Search button is on by finding each required
 * field's view through the activity by its key tag. One instance is attached to every EditText and
 * shared with the spinner listener, so any change re-checks all fields. The dialog must already be
 * shown, because the button and the field views are looked up in its window.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Spinner

/**
 * items are the same entries, in the same order, that the dialog was built from, so each key
 * matches a view's tag.
 */
class RequiredSearchTextWatcher(private val items: List<Map.Entry<String, String>>, private val activity: StudyListActivity, private val dialog: AlertDialog): TextWatcher {
    override fun afterTextChanged(s: Editable) { validateFields() }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    /**
     * Enables the positive button only when every required EditText or Spinner has a value.
     */
    fun validateFields() {
        for (item in items) {
            // Fields of any other type, including null, are skipped and never block the button.
            val field = activity.findRequiredField(dialog, item.key)
            if (field is EditText) {
                when {
                    // Only an empty field blocks the button; spaces alone count as a value.
                    field.text.isNullOrEmpty() -> {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                        // Returns at the first empty field, so later fields are not checked.
                        return
                    }
                }
            } else if (field is Spinner) {
                when {
                    // The sex spinner's first entry is "", so leaving it there turns Search off.
                    field.selectedItem.toString().isEmpty() -> {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                        return
                    }
                }

            }
        }
        // Also reached when items is empty, which leaves the button enabled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
    }
}
