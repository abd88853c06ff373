package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

/**
 * Forwards the namespace-list result to the activity, arguments unchanged and in order.
 */
internal class StudyListActivityDoNamespaceList2(private val receiver: StudyListActivity): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(p1: Boolean, p2: JsonObject, p3: String) { receiver.onNamespaceList(p1, p2, p3) }
}
