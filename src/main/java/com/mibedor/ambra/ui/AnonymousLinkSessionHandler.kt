/*
 * Adapts the activity's onLinkSession into a callable that passes success, parsed JSON and raw
 * text unchanged.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

internal class AnonymousLinkSessionHandler(private val activity: LoginActivity) :
    (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, json: JsonObject, text: String) {
        activity.onLinkSession(success, json, text)
    }
}
