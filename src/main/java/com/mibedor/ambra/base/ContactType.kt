/*
 * Kinds of contact detail: primary and alternate email and mobile phone.
 */
package com.mibedor.ambra.base

enum class ContactType {
    EMAIL, ALT_EMAIL, MOBILE_PHONE, ALT_MOBILE_PHONE
}
