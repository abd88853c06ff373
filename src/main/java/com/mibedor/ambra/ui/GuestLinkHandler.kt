/*
 * Result callback for the guest-link request started from the study list. It ends the progress
 * meter, then on success closes the send dialog and reports through the activity's alert, or on
 * failure writes the parsed error into the dialog's own red error line.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.parseError
import com.beust.klaxon.JsonObject

internal class GuestLinkHandler(private val activity: StudyListActivity, private val dialog: AlertDialog, private val errorText: TextView): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, message: JsonObject, error: String) {
        // Stopped before branching, so the meter ends on both success and failure.
        activity.stopActivityMeter()
        if (success) {
            dialog.dismiss()
            activity.showError("Link sent")
        } else {
            // The dialog stays open on failure, and a null parse result falls back to a fixed
            // message.
            errorText.text = Services.parseError(message, error) ?: "Unknown error"
            errorText.visibility = View.VISIBLE
        }
    }
}
