/*
 * Invoked by Services.call with the share-study answer. It ends the activity's progress meter on
 * either outcome, then on success closes the dialog and reports through the activity's alert, or
 * on failure shows the parsed error in the dialog's error line until the next edit hides it.
 */
package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.parseError
import com.beust.klaxon.JsonObject

/**
 * Result handler for the share-email request. Success closes the dialog, and failure keeps it open
 * with the error shown.
 */
internal class ShareEmailHandler(private val activity: StudyListActivity, private val dialog: AlertDialog, private val errorText: TextView): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, message: JsonObject, error: String) {
        activity.stopActivityMeter()
        if (success) {
            dialog.dismiss()
            activity.showError("Shared successfully")
        } else {
            // A null parse result falls back to a fixed message.
            errorText.text = Services.parseError(message, error) ?: "Unknown error"
            errorText.visibility = View.VISIBLE
        }
    }
}
