package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

/**
 * Forwards the study-list result to the activity, arguments unchanged and in order.
 */
internal class StudyListActivityDoStudyList116(private val receiver: StudyListActivity): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(p1: Boolean, p2: JsonObject, p3: String) { receiver.onStudyList(p1, p2, p3) }
}
