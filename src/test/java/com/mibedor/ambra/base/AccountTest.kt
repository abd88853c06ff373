/*
 * Unit tests that build Account, Namespace and Study straight from JSON text and check the rules
 * read from it. These cover required search fields, namespace filters and ordering, the All entry,
 * permission flags, study-count thresholds, type labels, and how study dates and patient fields
 * are shown. The helpers fill in every field a case does not vary, so each assertion isolates one
 * input.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of Account, Namespace and Study, read from the server's JSON. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private fun json(text: String) = Parser.default().parse(StringBuilder(text)) as JsonObject
    private fun account(role: String, ui: String, permissions: String = "{}") =
        Account(json("""{"uuid":"a","name":"A","role_id":"$role","permissions":$permissions,"settings":{"ui_json":"${ui.replace("\"", "\\\"")}"}}"""))
    /**
     * The defaults are one study, no thin studies, threshold 0, and browse and view both 1, so a
     * namespace built from a name and type alone is an ordinary permitted one.
     */
    private fun namespace(name: String, type: String, counts: String = "\"study_count\":1,\"thin_study_count\":0,\"search_threshold\":0", browse: String = "1", view: Int = 1) =
        Namespace(json("""{"uuid":"$name","name":"$name","type":"$type",$counts,"permissions":{"study_browse":$browse,"study_view":$view}}"""))
    /**
     * The user's dateFormat is what turns a raw study date into the day.month.year text checked
     * below.
     */
    private fun study(permissions: String, extra: String = "") = Study(json("""{"uuid":"s",$extra"permissions":$permissions}"""),
        User().apply { dateFormat = "dd.MM.yyyy" })

    @Test
    fun accountRequiredFieldsAndNamespaceFilter() {
        // Only the MRN flag is 1, so only mrn becomes a required field, holding an empty value
        // until one is filled in.
        val clinic = account("role-user", "", """{"study_search_require_mrn":1,"study_search_require_patient_name":0,"study_view":1}""")
        assertEquals(mapOf("mrn" to ""), clinic.requiredSearchFields)
        assertEquals(true, clinic.hasMissingRequiredFields())
        clinic.requiredSearchFields["mrn"] = "MRN1"
        assertEquals(false, clinic.hasMissingRequiredFields())
        // An empty permissions object requires nothing.
        assertEquals(false, account("r", "").hasMissingRequiredFields())

        val types = """"view_study_namespace_filter_types":["location_id","group_id"]"""
        // Filter types apply when the role restriction is absent or names the account's role. A
        // different role gets an empty list, as does an account without ui settings.
        assertEquals(listOf("location_id", "group_id"), account("admin", """{$types,"view_study_namespace_filter_types_role_id":"admin"}""").namespaceFilter)
        assertEquals(listOf<String>(), account("user", """{$types,"view_study_namespace_filter_types_role_id":"admin"}""").namespaceFilter)
        assertEquals(listOf("location_id", "group_id"), account("user", "{$types}").namespaceFilter)
        assertEquals(listOf<String>(), account("user", "").namespaceFilter)

        // "All" leads unless hidden, and is permitted only while every namespace is.
        val a = account("r", "")
        // After ordering, All leads and the two added namespaces follow as shown. All three are
        // permitted because both added namespaces have view 1.
        a.addNamespace(namespace("Main", "location_id"))
        a.addNamespace(namespace("Mine", "user_id"))
        a.orderNamespaces()
        assertEquals(listOf("All" to true, "Main" to true, "Mine" to true), a.namespaces.map { it.name to it.permitted })
        // One namespace with view 0 is enough to make All unpermitted, without calling
        // orderNamespaces again.
        a.addNamespace(namespace("Closed", "group_id", view = 0))
        assertEquals(false, a.namespaces[0].permitted)
        val hidden = account("r", """{"study_namespace_dropdown_hide_all":1}""")
        hidden.addNamespace(namespace("Main", "location_id"))
        assertEquals(listOf("Main"), hidden.namespaces.map { it.name })
        assertEquals(true, Account.PHR_ACCOUNT.isPHR())
    }

    @Test
    fun namespacePermissionsAndThresholds() {
        // browse must be the number 1. Both 0 and the string "1" deny, and a namespace with no
        // permissions object is denied too.
        assertEquals(false, namespace("n", "t", browse = "0").permitted)
        assertEquals(false, namespace("n", "t", browse = "\"1\"").permitted)
        assertEquals(false, Namespace(json("""{"name":"n","study_count":1,"thin_study_count":0,"search_threshold":0}""")).permitted)
        // A namespace named All that is read from JSON is not permitted, even with both flags set.
        assertEquals(false, namespace("All", "1").permitted)
        fun tooMany(count: Any, thin: Any, threshold: Any) =
            namespace("n", "t", "\"study_count\":$count,\"thin_study_count\":$thin,\"search_threshold\":$threshold").hasTooManyStudies()
        // At 60 studies against a threshold of 100, the answer turns between thin counts 40 and
        // 50. Quoted numbers are read like plain ones. A threshold of 0, or a study count of -1,
        // gives no "too many" in these cases.
        assertEquals(true, tooMany(60, 50, 100))
        assertEquals(true, tooMany("\"60\"", "\"50\"", "\"100\""))
        assertEquals(false, tooMany(60, 40, 100))
        assertEquals(false, tooMany(5000, 200, 0))
        assertEquals(false, tooMany(-1, 500, 100))
        assertEquals(false, Namespace.ALL.hasTooManyStudies())
        // group_id and user_id get a bracketed label with a leading space; the other type gets
        // none.
        assertEquals(listOf(" ( Group )", " ( User )", ""), listOf("group_id", "user_id", "1").map { namespace("n", it).getTypeLabel() })
    }

    @Test
    fun studyFlagsAndDates() {
        val all = study("""{"link_view":1,"link_edit":1,"link_edit_pin":1,"study_share_email":1}""")
        assertEquals(listOf(true, true, true), listOf(all.canGeneratePin, all.canSendLink, all.canShareEmail))
        // link_edit_pin 0 turns off only the PIN. study_share_email given as the string "1" does
        // not count, while link_view and link_edit still allow sending a link.
        val noPin = study("""{"link_view":1,"link_edit":1,"link_edit_pin":0,"study_share_email":"1"}""")
        assertEquals(listOf(false, true, false), listOf(noPin.canGeneratePin, noPin.canSendLink, noPin.canShareEmail))
        // A study with no permissions, thin or retrieval fields has every flag false.
        val none = Study(json("""{"uuid":"s"}"""), User())
        assertEquals(listOf(false, false, false, false, false), listOf(none.canGeneratePin, none.canSendLink, none.canShareEmail, none.thin, none.isBeingRetrieved))
        // thin and is_being_retrieved set to 1 are true. Only hl7 entries with a non-blank uuid
        // are kept, so the blank one and the one without a uuid are dropped.
        val thin = study("{}", """"thin":1,"is_being_retrieved":1,"hl7":[{"uuid":"r1"},{"uuid":" "},{}],""")
        assertEquals(listOf(true, true, listOf("r1")), listOf(thin.thin, thin.isBeingRetrieved, thin.hl7reports))
        // thin 2 is false, so the flag is not simply "non-zero".
        assertEquals(false, study("{}", """"thin":2,""").thin)

        // study_date 20240312 comes out as 12.03.2024 in the user's format. The birth date is
        // shown as given, Female becomes F, and a missing modality shows as a dash.
        val dated = study("{}", """"study_date":"20240312","patient_birth_date":"1970-01-01","patient_sex":"Female",""")
        assertEquals(listOf("12.03.2024", "1970-01-01", "F", "-"), listOf(dated.studyDateOriginal, dated.patientStudyDOB, dated.patientStudyGender, dated.studyModality))
        // A date that does not parse is shown raw, an empty birth date stays empty, and a missing
        // sex shows as a dash.
        val bad = study("{}", """"study_date":"2024AB12","patient_birth_date":"",""")
        assertEquals(listOf("2024AB12", "", "-"), listOf(bad.studyDateOriginal, bad.patientStudyDOB, bad.patientStudyGender))
    }
}
