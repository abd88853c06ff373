// Stands in for the imaging server's database: users, accounts and namespaces, studies with series and images,
// patient portals and their patients, study links and agreements. Each StubServer gets its own fresh copy.
package stub

import java.security.MessageDigest

fun md5(text: String): String = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The agreement md5s of agreements-md5.js; /system/settings overrides terms, so the current ones are CURRENT_MD5. */
val BASE_MD5 = mapOf("terms" to md5("terms-v1"), "privacy" to md5("privacy-v1"), "indicator" to md5("indicator-v1"))
val CURRENT_MD5 = BASE_MD5 + ("terms" to md5("terms-v2"))
const val PDF_SOP = "1.2.840.10008.5.1.4.1.1.104.1"
const val VIDEO_SOP = "1.2.840.10008.5.1.4.1.1.77.1.4.1"

class User(val uuid: String, val email: String, val password: String, val first: String, val last: String,
           val pin: String? = null, val logins: Map<String, String> = mapOf(), val accounts: List<String> = listOf(),
           val settings: Map<String, String> = mapOf(), termsMd5: String = CURRENT_MD5["terms"]!!) {
    val agreed = mutableMapOf("terms_md5" to termsMd5, "privacy_md5" to CURRENT_MD5["privacy"]!!, "indicator_md5" to CURRENT_MD5["indicator"]!!)
    fun json(): Map<String, Any?> = mapOf("uuid" to uuid, "name" to "$first $last", "first" to first, "last" to last, "email" to email) + agreed
}

class Account(val uuid: String, val name: String, val vanity: String, val namespaceId: String, val roleId: String,
              val uiJson: String, val permissions: Map<String, Int>, val portal: Portal? = null) {
    fun json() = mapOf("uuid" to uuid, "name" to name, "namespace_id" to namespaceId, "role_id" to roleId,
        "settings" to mapOf("ui_json" to uiJson), "permissions" to permissions)
}

class Namespace(val uuid: String, val name: String, val type: String, val account: String, val studyCount: Int,
                val thinCount: Int, val threshold: Int) {
    fun json() = mapOf("uuid" to uuid, "name" to name, "type" to type, "account_id" to account, "study_count" to studyCount,
        "thin_study_count" to thinCount, "search_threshold" to threshold, "permissions" to mapOf("study_browse" to 1, "study_view" to 1))
}

class Img(val id: String, val sop: String, val bits: Int, val frames: Int = 1, val overlay: Boolean = false) {
    val version = "1"
    fun json() = mapOf("id" to id, "version" to version, "sop_class" to sop, "frame_count" to frames)
}

class Series(val uid: String, val modality: String, val description: String, val images: List<Img>) {
    fun json() = mapOf("series_uid" to uid, "modality" to modality, "description" to description, "images" to images.map { it.json() })
}

class Study(val uuid: String, val uid: String, val namespace: String, val storage: String, val patientName: String,
            val patientId: String, val dob: String, val sex: String, val modality: String, val date: String,
            val description: String, val permissions: Map<String, Int>, val series: List<Series>,
            val hl7: List<String> = listOf(), var thin: Boolean = false) {
    var retrieving = false
    fun json(engine: String): Map<String, Any?> = mapOf("uuid" to uuid, "study_uid" to uid, "phi_namespace" to namespace,
        "storage_namespace" to storage, "engine_fqdn" to engine, "patient_name" to patientName, "patientid" to patientId,
        "patient_birth_date" to dob, "patient_sex" to sex, "modality" to modality, "study_date" to date,
        "study_description" to description, "thin" to (if (thin) 1 else 0), "is_being_retrieved" to (if (retrieving) 1 else 0),
        "permissions" to permissions, "hl7" to hl7.map { mapOf("uuid" to it) })
    fun tags() = mapOf("(0010,0010)" to patientName, "(0010,0020)" to patientId, "(0010,0030)" to dob, "(0010,0040)" to sex,
        "(0008,0020)" to date, "(0008,0060)" to modality, "(0008,1030)" to description, "(0020,000D)" to uid)
}

class Patient(val id: String, val first: String, val last: String, val dob: String, val mrn: String,
              val contacts: Map<String, Any?>, val studies: List<String>) {
    fun json() = contacts + mapOf("patient_id" to id, "study_count" to studies.size)
}

class Portal(val vanity: String, val name: String, val mrnRequired: Boolean, val uiJson: String, val patients: List<Patient>)

class Link(val uuid: String, val study: String, var password: String? = null, val key: String? = null)

class StubData {
    val users = mutableListOf(
        User("user-doctor", "doctor@ambra.test", "Passw0rd12", "Dana", "Doctor", logins = mapOf("radiology" to "ddoctor"),
            accounts = listOf("acc-radiology", "acc-clinic"),
            settings = mapOf("user_default_organization" to "acc-radiology", "user_default_worklist_view_ns-acc-radiology" to "ns-main")),
        User("user-pin", "pin@ambra.test", "Passw0rd12", "Pat", "Pinner", pin = "123456", accounts = listOf("acc-radiology")),
        User("user-old", "old@ambra.test", "Passw0rd12", "Olga", "Oldterms", accounts = listOf("acc-radiology"), termsMd5 = md5("terms-v1")),
        User("user-sso", "sso@ambra.test", "Passw0rd12", "Sam", "Single", accounts = listOf("acc-radiology")))

    private val jane = Patient("pat-jane", "Jane", "Doe", "19700101", "MRN1001", mapOf("email" to "jane@ambra.test",
        "mobile_phone" to "+15555550101", "other_patients" to listOf(mapOf("patient_id" to "pat-jane-2",
            "email" to "jane@ambra.test", "dup_email" to 1, "alt_email" to "jane.alt@ambra.test"))), listOf("study-ct", "study-mr"))
    private val john = Patient("pat-john", "John", "Nocontact", "19800202", "MRN1002", mapOf("email" to "", "mobile_phone" to ""), listOf("study-thin"))
    private val alex = Patient("pat-alex", "Alex", "Smith", "19900315", "MRN2001", mapOf("mobile_phone" to "+15555550123"), listOf("study-us"))

    val accounts = listOf(
        Account("acc-radiology", "Ambra Radiology", "radiology", "ns-acc-radiology", "role-admin", "", mapOf()),
        Account("acc-clinic", "Clinic Group", "clinic", "ns-acc-clinic", "role-user", "{\"study_namespace_dropdown_hide_all\":1}",
            mapOf("study_search_require_mrn" to 1, "study_search_require_patient_name" to 0),
            Portal("clinic,clinic-portal", "Clinic Portal", true, "{\"default_date_format\":\"dd.MM.yyyy\"}", listOf(alex))),
        Account("acc-demo", "Demo Imaging Center", "demo", "ns-acc-demo", "role-user", "",  mapOf(),
            Portal("demo", "Demo Imaging Center", false, "{\"default_date_format\":\"MM/dd/yyyy\"}", listOf(jane, john))))

    val namespaces = listOf(
        Namespace("ns-main", "Radiology Main", "location_id", "acc-radiology", 3, 1, 0),
        Namespace("ns-user", "Dana Doctor", "user_id", "acc-radiology", 1, 0, 0),
        Namespace("ns-archive", "Archive", "group_id", "acc-radiology", 5000, 200, 1000),
        Namespace("ns-clinic", "Clinic Imaging", "location_id", "acc-clinic", 1, 0, 0),
        Namespace("ns-demo", "Demo Studies", "location_id", "acc-demo", 0, 0, 0))

    private val all = mapOf("link_view" to 1, "link_edit" to 1, "link_edit_pin" to 1, "study_share_email" to 1)
    private fun ct(prefix: String, n: Int) = (1..n).map { Img("$prefix-$it", "1.2.840.10008.5.1.4.1.1.2", 12, overlay = it == 3) }

    val studies = listOf(
        Study("study-ct", "1.2.826.0.1.3680043.10.1001", "ns-main", "st-main", "DOE^JANE", "MRN1001", "19700101", "F", "CT",
            "20240312", "CT CHEST W/O CONTRAST", all, listOf(
                Series("1.2.826.0.1.3680043.10.1001.1", "CT", "Axial 5mm", ct("img-ct", 5)),
                Series("1.2.826.0.1.3680043.10.1001.2", "OT", "Report PDF", listOf(Img("img-pdf", PDF_SOP, 8))),
                Series("1.2.826.0.1.3680043.10.1001.3", "XC", "Endoscopy video", listOf(Img("img-video", VIDEO_SOP, 8)))),
            hl7 = listOf("hl7-report-1")),
        Study("study-thin", "1.2.826.0.1.3680043.10.1002", "ns-main", "st-main", "ROE^RICHARD", "MRN1002", "19800202", "M", "CR",
            "20230105", "XR CHEST 2 VIEWS", mapOf("link_view" to 0, "link_edit" to 0, "link_edit_pin" to 0, "study_share_email" to 1),
            listOf(Series("1.2.826.0.1.3680043.10.1002.1", "CR", "PA and lateral",
                (1..2).map { Img("img-cr-$it", "1.2.840.10008.5.1.4.1.1.1", 8) })), thin = true),
        Study("study-mr", "1.2.826.0.1.3680043.10.1003", "ns-user", "st-main", "DOE^JANE", "MRN1001", "19700101", "F", "MR",
            "20220720", "MR BRAIN", mapOf("link_view" to 1, "link_edit" to 1, "link_edit_pin" to 0, "study_share_email" to 0),
            listOf(Series("1.2.826.0.1.3680043.10.1003.1", "MR", "T1 axial",
                (1..3).map { Img("img-mr-$it", "1.2.840.10008.5.1.4.1.1.4", 12) }))),
        Study("study-us", "1.2.826.0.1.3680043.10.2001", "ns-clinic", "st-clinic", "SMITH^ALEX", "MRN2001", "19900315", "M", "US",
            "20240601", "US ABDOMEN", all, listOf(Series("1.2.826.0.1.3680043.10.2001.1", "US", "Cine loop",
                listOf(Img("img-us", "1.2.840.10008.5.1.4.1.1.3.1", 8, frames = 4))))),
        Study("study-archive", "1.2.826.0.1.3680043.10.3001", "ns-archive", "st-main", "ARCHIVE^OLD", "MRN3001", "19500505", "M", "CT",
            "20100101", "CT HEAD", mapOf(), listOf(Series("1.2.826.0.1.3680043.10.3001.1", "CT", "Head", ct("img-head", 2)))))

    val links = mutableListOf(Link("link-open", "study-ct"), Link("link-secret", "study-mr", "Secret123"),
        Link("ext-link-1", "study-ct", key = "ext-key-1"))

    val hl7Reports = mapOf("hl7-report-1" to "MSH|^~\\&|RIS|AMBRA|||20240312||ORU^R01|1|P|2.3\nOBX|1|TX|IMPRESSION||No acute findings.")

    /** The user that an SSO sign-in ends as. */
    val ssoUser get() = users.first { it.uuid == "user-sso" }

    val portals get() = accounts.mapNotNull { it.portal }
    fun portal(vanity: String) = portals.firstOrNull { vanity in it.vanity.split(",") }
    fun study(uuid: String?) = studies.firstOrNull { it.uuid == uuid }
    fun namespace(uuid: String?) = namespaces.firstOrNull { it.uuid == uuid }
}
