/*
 * Keeps the guest-link dialog's Send button in step with its email and phone fields. One instance
 * watches both fields, so an edit to either re-runs the same check over both, and the error line
 * from a failed send is hidden by the next edit.
 */
package com.mibedor.ambra.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class GuestLinkTextWatcher(private val errorText: TextView, private val sendButton: Button, private val emailInput: EditText, private val phoneInput: EditText): TextWatcher {
    /**
     * Runs after the edit is applied, so the check sees the new text.
     */
    override fun afterTextChanged(s: Editable) { validateFields() }
    /**
     * Any edit hides the previous error before the text changes.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { errorText.visibility = View.GONE }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
    fun validateFields () {
        // Send is enabled by any email character, or by a phone value with a non-whitespace
        // character.
        sendButton.isEnabled = emailInput.text.isNotEmpty() || phoneInput.text.isNotBlank()
    }
}
