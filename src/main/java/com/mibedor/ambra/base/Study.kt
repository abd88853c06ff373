/*
 * Builds a study record from a JSON object, reading each field with an empty-string or false
 * default, so missing or mistyped keys do not stop construction. The init block reduces
 * permissions to three booleans and HL7 entries to a uuid list. Display getters format the stored
 * raw values on demand, using the owning User's date formatters. Attributes and series are filled
 * later and cleared by resetStudy.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import java.io.Serializable
import java.util.Date

class Study(json: JsonObject, private val user: User) : Serializable {

    private val _patientDOB: String
    val canGeneratePin: Boolean
    val canSendLink: Boolean
    val canShareEmail: Boolean
    val engineFQDN: String
    val hl7reports: List<String>
    val isBeingRetrieved: Boolean
    val namespacePHI: String
    val namespaceStorage: String
    val patientId: String
    val patientName: String
    val studyDescription: String

    var studyUID: String
    val thin: Boolean
    val uuid: String

    private val _studyDate: String
    private val gender: String
    private val modality: String

    var attributes = Attributes()

    var series: Array<Series> = arrayOf()

    init {
        _patientDOB = json["patient_birth_date"] as? String ?: ""
        _studyDate = json["study_date"] as? String ?: ""
        gender = json["patient_sex"] as? String ?: ""
        modality = json["modality"] as? String ?: ""
        engineFQDN = json["engine_fqdn"] as? String ?: ""
        namespacePHI = json["phi_namespace"] as? String ?: ""
        namespaceStorage = json["storage_namespace"] as? String ?: ""
        patientId = json["patientid"] as? String ?: ""
        patientName = json["patient_name"] as? String ?: ""
        studyDescription = json["study_description"] as? String ?: ""
        studyUID = json["study_uid"] as? String ?: ""
        // Only the integer 1 counts as true; a missing key, a 0 or a non-Int value all give false.
        thin = (json["thin"] as? Int ?: 0) == 1
        uuid = json["uuid"] as? String ?: ""

        val permissions = (json["permissions"] as? JsonObject)
        // Requires link_view, link_edit and link_edit_pin all equal to 1; a missing permissions
        // object makes this flag and the next two false.
        canGeneratePin = permissions != null &&
                (permissions["link_view"] as? Int) == 1 &&
                (permissions["link_edit"] as? Int) == 1 &&
                (permissions["link_edit_pin"] as? Int) == 1
        canSendLink = permissions != null && (permissions["link_edit"] as? Int) == 1
        canShareEmail = permissions != null && (permissions["study_share_email"] as? Int) == 1

        // Keeps the uuid of each hl7 entry and drops blank ones; a missing array yields an empty
        // list.
        hl7reports = json.array<JsonObject>("hl7")?.mapNotNull { report ->
            val uuid = report["uuid"] as? String ?: ""
            if (uuid.isNotBlank()) {
                uuid
            } else {
                null
            }
        }.orEmpty()

        isBeingRetrieved = (json["is_being_retrieved"] as? Int ?: 0) == 1
    }

    val patientStudyGender: String get() {
        return when (gender.isEmpty()) {
            true -> "-"
            // Only the first character is kept, so "Male" shows as "M".
            false -> gender.first().toString()
        }
    }

    val studyModality: String get() {
        return when (modality.isEmpty()) {
            true -> "-"
            false -> modality
        }
    }

    val patientStudyDOB: String get() {
        return parseDate(_patientDOB)
    }

    val studyDateOriginal: String get() {
        return parseDate(_studyDate)
    }

    /**
     * Reformats an eight-character yyyyMMdd string with the user's display pattern, so "19800315"
     * becomes "03-15-1980" under MM-dd-yyyy; other lengths or parse failures return the input
     * unchanged.
     */
    private fun parseDate(_date: String): String {
        var date = _date
        try {
            if (_date.length == 8) {
                val d = User.dicomDateFormatter.parse(_date)
                if (d != null) {
                    date = user.displayDateFormatter.format(d)
                }
            }
        } catch (e: Exception) {
            Logger.error("Bad date string: $_date")
        }
        return date
    }

    val patientGender: String get() {
        // Reads tag (0010,0040) from attributes, not the JSON gender field, so the result depends
        // on what has been loaded into attributes.
        return attributes.readStringAttribute("(0010,0040)", 0, "")
    }

    fun resetStudy() {
        attributes = Attributes()
        series = arrayOf()
    }

}
