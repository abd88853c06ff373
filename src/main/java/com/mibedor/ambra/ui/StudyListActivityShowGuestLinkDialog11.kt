package com.mibedor.ambra.ui

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.parseError
import com.beust.klaxon.JsonObject

internal class StudyListActivityShowGuestLinkDialog11(private val activity: StudyListActivity, private val dialog: AlertDialog, private val errorText: TextView): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(p1: Boolean, p2: JsonObject, p3: String) {
        // Stopped before branching, so the meter ends on both success and failure.
        activity.stopActivityMeter()
        if (p1) {
            dialog.dismiss()
            activity.showError("Link sent")
        } else {
            // The dialog stays open on failure, and a null parse result falls back to a fixed
            // message.
            errorText.text = Services.parseError(p2, p3) ?: "Unknown error"
            errorText.visibility = View.VISIBLE
        }
    }
}
