/*
 * Adapts StudyListActivity.onLogout to the callback shape that doSignOut passes to Services.call.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

/**
 * Forwards the sign-out result to the activity's onLogout, arguments unchanged and in order.
 */
internal class SignOutHandler(private val activity: StudyListActivity): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, message: JsonObject, error: String) { activity.onLogout(success, message, error) }
}
