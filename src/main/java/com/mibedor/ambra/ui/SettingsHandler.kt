/*
 * Forwards settings responses, with success flag, parsed JSON and raw text, to
 * LoginActivity.onSettings.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

internal class SettingsHandler(private val activity: LoginActivity) :
    (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, json: JsonObject, text: String) {
        activity.onSettings(success, json, text)
    }
}
