/*
 * Adapts StudyListActivity.onLinkPin to the callback shape that Services.bundle takes in
 * doGeneratePin.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonArray

/**
 * Forwards the link-PIN result to the activity, arguments unchanged and in order.
 */
internal class LinkPinHandler(private val activity: StudyListActivity): (Boolean, JsonArray<*>, String) -> Unit {
    override fun invoke(success: Boolean, message: JsonArray<*>, error: String) { activity.onLinkPin(success, message, error) }
}
