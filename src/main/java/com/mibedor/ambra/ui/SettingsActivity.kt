/*
 * Shows the settings layout with its toolbar as the action bar, titled "Settings" and with the up
 * arrow enabled. The companion holds the preference key names and a default host value.
 */
package com.mibedor.ambra.ui

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.mibedor.ambra.R

class SettingsActivity : AbstractActivity() {

    companion object {
        const val SETTING_SORT_ORDER = "setting_order"
        const val SETTING_USE_BIOMETRICS = "setting_biometric"
        const val SETTING_USE_SSO = "setting_sso"
        const val SETTING_SHOW_ACCOUNT_PICKER = "setting_show_account_picker"
        const val SETTING_HOST = "setting_host"
        const val SETTING_HOST_DEFAULT = "access.portal-one.example"
        const val SETTING_ORG_LOGIN = "setting_org"
        const val SETTING_PATIENT_PORTAL_VANITY = "setting_patient_portal_vanity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // Installing the toolbar as the action bar is what makes supportActionBar non-null for the
        // title and up-arrow calls below.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setTitle("Settings")
        }
    }

}
