/*
 * Holds one contact value with its patient id and type; toString shows a readable type name before
 * the value, so MOBILE_PHONE with "x" gives "SMS: x".
 */
package com.mibedor.ambra.base

import java.io.Serializable

class PatientContact(val patientId: String, val contactType: ContactType, private val displayValue: String) : Serializable {
	override fun toString(): String {
		val typeName = when (contactType) {
			ContactType.EMAIL -> "Email"
			ContactType.ALT_EMAIL -> "Alternate email"
			ContactType.MOBILE_PHONE -> "SMS"
			ContactType.ALT_MOBILE_PHONE -> "Alternate SMS"
		}
		return "${typeName}: ${displayValue}"
	}
}
