/*
 * Wraps one namespace entry read from JSON: its name, type and uuid, whether the user may browse
 * and view its studies, and its study counts against a search threshold. getTypeLabel turns the
 * type into a display suffix, and hasTooManyStudies compares the counts. ALL is a fixed "All"
 * entry built from an inline JSON string.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.Serializable
import java.io.StringReader

class Namespace(json: JsonObject) : Serializable {
    private val searchThreshold : Int
    private val studyCount : Int
    private val thinStudyCount : Int
    val name : String
    val type : String
    val uuid : String
    var permitted = false

    init {
        // Formatting the value and then parsing it accepts a count given either as a JSON number
        // or as a numeric string, as in ALL; a missing key becomes "null", and toInt then throws.
        searchThreshold = "${json["search_threshold"]}".toInt()
        studyCount = "${json["study_count"]}".toInt()
        thinStudyCount = "${json["thin_study_count"]}".toInt()
        name = json["name"] as? String ?: ""
        type = json["type"] as? String ?: ""
        uuid = json["uuid"] as? String ?: ""
        // The All entry is never marked permitted; any other namespace needs both permission
        // values to be Ints above zero.
        if (name != "All") {
            val permissions = json["permissions"] as? JsonObject
            if (permissions != null) {
                if (permissions["study_browse"] is Int && permissions["study_view"] is Int) {
                    permitted =
                        ((permissions["study_browse"]) as Int) > 0 &&
                                ((permissions["study_view"]) as Int) > 0
                }
            }
        }
    }

    /**
     * For example, type "group_id" gives " ( Group )", and types not in LABELS give an empty
     * string.
     */
    fun getTypeLabel() : String {
        val label = LABELS[type]
        if (label != null) {
            return " ( $label )"
        }
        return ""
    }

    /**
     * A negative count or a non-positive threshold turns the check off. For example, 80 + 30
     * studies against a threshold of 100 gives true.
     */
    fun hasTooManyStudies() : Boolean {
        return studyCount >= 0 && thinStudyCount >= 0 && searchThreshold > 0 && studyCount + thinStudyCount > searchThreshold
    }
    
    companion object {
        const val ALL_TYPE = "1"
        /**
         * Its -1 counts and threshold make hasTooManyStudies false, and its name leaves permitted
         * false.
         */
        val ALL = Namespace(Klaxon().parseJsonObject(StringReader("""
                {
                    "name": "All",
                    "uuid": "0",
                    "type": "1",
                    "study_count": "-1",
                    "thin_study_count" : "-1",
                    "search_threshold" : "-1"
                }
                """)))
        val LABELS = mapOf("user_id" to "User", "location_id" to "Location", "group_id" to "Group")
    }
}
