/*
 * Builds an account from a parsed JSON object. It reads required study-search fields from the
 * permissions and reads a namespace filter and an All-entry setting from the UI settings JSON.
 * resetNamespaces clears the list and, if that setting allows, puts Namespace.ALL at index 0.
 * addNamespace then recomputes that first entry's permitted flag after each add.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.Serializable
import java.io.StringReader

class Account(json: JsonObject) : Serializable {
    companion object {
        /**
         * Default account with an empty uuid, which isPHR treats as the PHR account.
         */
        val PHR_ACCOUNT = Account(
            Klaxon().parseJsonObject(
                StringReader(
                    """
                {
                    "name": "Default",
                    "uuid": ""
                }
                """
                )
            )
        )
        const val STUDY_SEARCH_REQUIRE_PREFIX = "study_search_require_"
    }

    val name: String = json["name"] as? String ?: ""
    val uuid: String = json["uuid"] as? String ?: ""
    val namespaceId: String = json["namespace_id"] as? String ?: ""
    private  val roleId: String = json["role_id"] as? String ?: ""
    var namespaces: MutableList<Namespace> = mutableListOf()
    var currentNamespace: Namespace? = null
    /**
     * For example, a permission study_search_require_patient_id with value 1 becomes key
     * patient_id mapped to an empty string, which hasMissingRequiredFields reports until a value
     * is set.
     */
    val requiredSearchFields: MutableMap<String, String> = (json["permissions"] as? JsonObject)
        ?.filter { it.key.startsWith(STUDY_SEARCH_REQUIRE_PREFIX) && it.value as Int > 0 }
        ?.keys
        ?.map { it.substring(STUDY_SEARCH_REQUIRE_PREFIX.length) to "" }
        ?.toMap()  // Create map from field to empty value
        ?.toMutableMap()
        ?: mutableMapOf()
    val namespaceFilter: List<String>
    private val showAllNamespace: Boolean

    init {
        // Read UI settings for account
        val uiSettings = (json["settings"] as? JsonObject)
            ?.get("ui_json")
            ?.let { it as? String }
            ?.takeIf { it.isNotEmpty() }
            ?.let { Klaxon().parseJsonObject(StringReader(it)) }
        // The filter is kept only when its list is non-empty and no role id is configured or the
        // configured one equals roleId; otherwise it is empty.
        namespaceFilter = if (uiSettings == null) {
            listOf()
        } else if (uiSettings.array<String>("view_study_namespace_filter_types").isNullOrEmpty()) {
            listOf()
        } else if (
            !uiSettings.string("view_study_namespace_filter_types_role_id").isNullOrEmpty() &&
            roleId != uiSettings.string("view_study_namespace_filter_types_role_id")
        ) {
            listOf()
        } else {
            uiSettings.array<String>("view_study_namespace_filter_types")!!.toList()
        }

        // Missing settings or any value other than 1 leave the All entry shown.
        showAllNamespace = uiSettings?.int("study_namespace_dropdown_hide_all") != 1
        resetNamespaces()
    }

    fun resetNamespaces() {
        namespaces.clear()
        if (showAllNamespace) {
            namespaces.add(Namespace.ALL)
            // Starts unpermitted until addNamespace recomputes it.
            Namespace.ALL.permitted = false
        }
    }

    fun addNamespace(namespace: Namespace) {
        namespaces.add(namespace)
        if (showAllNamespace) {
            // The first entry is permitted only when every other namespace is; entries named All
            // are skipped.
            namespaces[0].permitted = namespaces.all { it.name == "All" || it.permitted }
        }
    }

    fun isPHR(): Boolean {
        return uuid.isEmpty()
    }

    fun hasMissingRequiredFields(): Boolean {
        return requiredSearchFields.isNotEmpty() && requiredSearchFields.containsValue("")
    }

    fun orderNamespaces() {
        // Sorts by type and then name, replacing the list object rather than sorting in place.
        namespaces = namespaces.sortedWith(compareBy({ it.type }, { it.name })).toMutableList()
    }
}
