/*
 * Holds one user's session: the sid from JSON (empty if absent), the account list, the current
 * account and the login flags.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import java.io.Serializable

class Session(json: JsonObject, user: User) : Serializable {

    val sid: String = json["sid"] as? String ?: ""
    var accounts: List<Account> = mutableListOf()
    var closed: Boolean = false
    var currentAccount: Account? = null

    var portalLogin: Boolean = false
    var ssoLogin: Boolean = false
    var showAccounts: Boolean = false
    val user: User = user

    var host = "access.imaging.example"

    var sortOrder: Int = 0

    /**
     * Replaces accounts with a new list sorted by name and leaves currentAccount unchanged.
     */
    fun orderAccounts() {
        accounts = accounts
            .sortedBy { it.name }
            .toMutableList()
    }
}
