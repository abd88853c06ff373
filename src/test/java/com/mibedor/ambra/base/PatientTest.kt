/*
 * Unit tests for the contacts a Patient offers, each rendered as its patient id followed by its
 * text. They check the fixed order of email, alternate email, SMS and alternate SMS, whatever the
 * key order. They also check that other patients' contacts follow the patient's own, and which
 * entries are dropped.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.junit.Assert.assertEquals
import org.junit.Test

class PatientTest {
    private fun contacts(json: String) =
        Patient("Jane", "Doe", "01/01/1970", Parser.default().parse(StringBuilder(json)) as JsonObject).contacts.map { "${it.patientId} $it" }

    @Test
    fun offersEveryNonEmptyUniqueContactInOrder() {
        assertEquals(listOf("p1 Email: a@x", "p1 Alternate email: b@x", "p1 SMS: 1", "p1 Alternate SMS: 2"),
            contacts("""{"patient_id":"p1","alt_mobile_phone":"2","mobile_phone":"1","alt_email":"b@x","email":"a@x"}"""))
        // other patients follow the patient's own contacts, each under its own id
        assertEquals(listOf("p1 Email: a@x", "p2 SMS: 3", "p3 Alternate email: c@x"),
            contacts("""{"patient_id":"p1","email":"a@x","other_patients":[{"patient_id":"p2","mobile_phone":"3"},{"patient_id":"p3","alt_email":"c@x"}]}"""))
    }

    @Test
    fun leavesOutDuplicateEmptyAndUnidentifiedContacts() {
        // A dup flag of 1 drops that contact and 0 keeps it, so only the SMS number survives.
        assertEquals(listOf("p1 SMS: 1"), contacts("""{"patient_id":"p1","email":"a@x","dup_email":1,"alt_email":"b@x","dup_alt_email":1,
            "mobile_phone":"1","dup_mobile_phone":0,"alt_mobile_phone":"2","dup_alt_mobile_phone":1}"""))
        // Empty values are dropped, as is another patient with no patient_id.
        assertEquals(listOf<String>(), contacts("""{"patient_id":"p1","email":"","mobile_phone":"","other_patients":[{"email":"a@x"}]}"""))
        // Without a patient_id, the patient's own contacts are dropped as well.
        assertEquals(listOf<String>(), contacts("""{"email":"a@x","mobile_phone":"1"}"""))
    }
}
