package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

/**
 * Forwards the sign-out result to the activity's onLogout, arguments unchanged and in order.
 */
internal class StudyListActivityDoSignOut1(private val receiver: StudyListActivity): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(p1: Boolean, p2: JsonObject, p3: String) { receiver.onLogout(p1, p2, p3) }
}
