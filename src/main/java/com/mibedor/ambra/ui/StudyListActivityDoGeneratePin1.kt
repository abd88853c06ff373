package com.mibedor.ambra.ui

import com.beust.klaxon.JsonArray

/**
 * Forwards the link-PIN result to the activity, arguments unchanged and in order.
 */
internal class StudyListActivityDoGeneratePin1(private val receiver: StudyListActivity): (Boolean, JsonArray<*>, String) -> Unit {
    override fun invoke(p1: Boolean, p2: JsonArray<*>, p3: String) { receiver.onLinkPin(p1, p2, p3) }
}
