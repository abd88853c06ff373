/*
 * Forwards account-list responses, with success flag, parsed JSON and raw text, to
 * LoginActivity.onAccountList.
 */
package com.mibedor.ambra.ui

import com.beust.klaxon.JsonObject

internal class AccountListHandler(private val activity: LoginActivity) :
    (Boolean, JsonObject, String) -> Unit {
    override fun invoke(success: Boolean, json: JsonObject, text: String) {
        activity.onAccountList(success, json, text)
    }
}
