/*
 * Adapts StudyListActivity.onStudyAudit to the callback that doStudyAudit passes to Services.call.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

/**
 * Forwards the study-audit result to the activity, arguments unchanged and in order.
 */
internal class StudyAuditHandler(private val activity: StudyListActivity): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, message: JsonObject, error: String) { activity.onStudyAudit(success, message, error) }
}
