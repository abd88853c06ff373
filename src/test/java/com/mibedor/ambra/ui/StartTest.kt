/*
 * Checks start-up: the unauthorized handler must be installed, and the login screen must show the
 * patient portal button once the server's portal list arrives. The wait covers that fetch, which
 * is asynchronous.
 */
package com.mibedor.ambra.ui

import android.view.View
import com.mibedor.ambra.AppTest
import com.mibedor.ambra.R
import com.mibedor.ambra.services.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun startShowsPatientPortalButtonWhenServerListsPortals() {
        assertNotNull(Services.unauthorizedHandler)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("portal list") { login.findViewById<View>(R.id.patientPortal).visibility == View.VISIBLE }
        assertEquals(true, server.requests.any { it.startsWith("GET /api/v3/patient/portal/list") })
    }
}
