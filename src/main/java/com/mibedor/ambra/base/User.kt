/*
 * Holds a user's identity and display preferences parsed from JSON; the no-argument constructor
 * gives an empty name and uuid. It supplies the date formatters that Study uses and looks up a
 * default worklist for each account.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

class User(json: JsonObject) : Serializable {

    constructor() : this(JsonObject())

    val name = json["name"] as? String ?: ""
    val uuid = json["uuid"] as? String ?: ""
    var dateFormat = "MM-dd-yyyy"
    var defaultAccount: String? = null
    var defaultWorklistMapping: Map<String, String>? = null

    fun getDefaultWorklist(account: Account): String? {
        val mapping = defaultWorklistMapping
        if (mapping != null) {
            // Looks up "_" plus the namespace id, so id 42 gives the key "_42", and falls back to
            // the "" entry.
            return mapping["_${account.namespaceId}"] ?: defaultWorklistMapping?.get("")
        }
        return null
    }

    val displayDateFormatter: SimpleDateFormat
        get() = SimpleDateFormat(dateFormat, Locale.US)

    companion object {
        val dicomDateFormatter = SimpleDateFormat("yyyyMMdd", Locale.US)
    }
}
