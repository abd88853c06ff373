/*
 * Adapts the activity's onLinkStatus into a callable that passes success, parsed JSON and raw text
 * unchanged.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

internal class AnonymousLinkStatusHandler(private val activity: LoginActivity) :
    (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, json: JsonObject, text: String) {
        activity.onLinkStatus(success, json, text)
    }
}
