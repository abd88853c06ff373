/*
 * Reads the install referrer once setup finishes and saves its vanity query parameter into the
 * patient portal vanity setting. Disconnected or unavailable services save nothing, while other
 * non-OK codes save an empty string.
 */
package com.mibedor.ambra.ui

import android.content.SharedPreferences
import android.net.UrlQuerySanitizer
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

class InstallReferrerListener(private val referrerClient: InstallReferrerClient, private val preferences: SharedPreferences) :
    InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        val response = when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    val response = referrerClient.installReferrer
                    val value = response.installReferrer?.let {
                        // The leading "?" lets the sanitizer parse the raw referrer as a URL
                        // query. For example, "vanity=clinic&x=1" yields "clinic".
                        val sanitizer = UrlQuerySanitizer("?$it")
                        sanitizer.getValue("vanity")
                    }?.takeUnless {
                        it?.isBlank() ?: false
                    } ?: ""
                    // An empty value is stored when no usable vanity parameter is present.
                    value
                } catch (e: RemoteException) {
                    // A RemoteException yields null, so the stored preference is left unchanged.
                    Log.d("AMBRADEBUG", responseCode.toString(), e)
                    null
                }
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> null
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> null
            else -> ""
        }
        // The connection is closed before writing, whatever response code arrived.
        referrerClient.endConnection()
        response?.let { value ->
            val editor = preferences.edit()
            editor.putString(SettingsActivity.SETTING_PATIENT_PORTAL_VANITY, value)
            // commit writes synchronously, so the value is saved before this method returns.
            editor.commit()
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
    }
}
