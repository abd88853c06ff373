/*
 * Serializable holder for a mutable uuid string and a canceled flag that starts out false.
 */
package com.mibedor.ambra.base

import java.io.Serializable

class SSO(var uuid: String) : Serializable {
	var canceled = false
}
