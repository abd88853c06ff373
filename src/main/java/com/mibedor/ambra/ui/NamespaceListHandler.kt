/*
 * Adapts StudyListActivity.onNamespaceList to the callback that doNamespaceList passes to
 * Services.call.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

/**
 * Forwards the namespace-list result to the activity, arguments unchanged and in order.
 */
internal class NamespaceListHandler(private val activity: StudyListActivity): (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, message: JsonObject, error: String) { activity.onNamespaceList(success, message, error) }
}
