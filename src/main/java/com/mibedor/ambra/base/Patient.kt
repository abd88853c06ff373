/*
 * Builds a serializable patient whose contact list comes from a JSON object and from each entry of
 * its optional "other_patients" array, in that order. For each object, parseContacts appends up to
 * four contacts in a fixed order: email, alternate email, mobile phone, alternate mobile phone.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import java.io.Serializable

class Patient(val firstName: String, val lastName: String, val birthDate: String, patients: JsonObject) : Serializable {

	val contacts: List<PatientContact>

	init {
		val allContacts = mutableListOf<PatientContact>()
		parseContacts(patients, allContacts)
		// When "other_patients" is absent, only the top-level object's contacts are collected.
		patients.array<JsonObject>("other_patients")?.forEach { otherPatient ->
			parseContacts(otherPatient, allContacts)
		}
		this.contacts = allContacts
	}

	private fun parseContacts(patient: JsonObject, contacts: MutableList<PatientContact>) {

		// An object without a string patient_id adds nothing, and this holds for nested entries
		// too.
		val id = patient["patient_id"] as? String ?: return

		(patient["dup_email"] as? Int).let {dup ->
			if (dup != 1) {
				// A dup flag that is missing or not an Int counts as not 1, so the value is kept;
				// an empty string is treated as absent.
				val email = (patient["email"] as? String)?.let {email ->
					if (email.isEmpty()) null else email
				}
				if (email != null) {
					contacts.add(PatientContact(id, ContactType.EMAIL, email))
				}
			}
		}

		(patient["dup_alt_email"] as? Int).let {dup ->
			if (dup != 1) {
				val email = (patient["alt_email"] as? String)?.let {email ->
					if (email.isEmpty()) null else email
				}
				if (email != null) {
					contacts.add(PatientContact(id, ContactType.ALT_EMAIL, email))
				}
			}
		}

		(patient["dup_mobile_phone"] as? Int).let {dup ->
			if (dup != 1) {
				val phone = (patient["mobile_phone"] as? String)?.let {phone ->
					if (phone.isEmpty()) null else phone
				}
				if (phone != null) {
					contacts.add(PatientContact(id, ContactType.MOBILE_PHONE, phone))
				}
			}
		}

		(patient["dup_alt_mobile_phone"] as? Int).let {dup ->
			if (dup != 1) {
				val phone = (patient["alt_mobile_phone"] as? String)?.let {phone ->
					if (phone.isEmpty()) null else phone
				}
				if (phone != null) {
					contacts.add(PatientContact(id, ContactType.ALT_MOBILE_PHONE, phone))
				}
			}
		}

	}
}
