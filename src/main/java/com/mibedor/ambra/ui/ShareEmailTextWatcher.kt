/*
 * Watches the share dialog's email field. Before each edit it hides the error line left by a
 * failed send, and after each edit it recomputes from the text whether Send is enabled.
 */
package com.mibedor.ambra.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ShareEmailTextWatcher(private val errorText: TextView, private val sendButton: Button, private val emailInput: EditText): TextWatcher {
    override fun afterTextChanged(s: Editable) { validateFields() }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { errorText.visibility = View.GONE }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
    fun validateFields () {
        // Send is enabled as soon as the email field has any character. Its format is not checked.
        sendButton.isEnabled = emailInput.text.isNotEmpty()
    }
}
