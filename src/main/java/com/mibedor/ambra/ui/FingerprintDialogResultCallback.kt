/*
 * Maps fingerprint dialog results onto the activity's biometric success and failure paths.
 */
package com.mibedor.ambra.ui

import me.aflak.libraries.callback.FingerprintDialogCallback

class FingerprintDialogResultCallback(private val activity: LoginActivity) : FingerprintDialogCallback {
    override fun onAuthenticationCancel() {
        // A cancel counts as a failure and carries an empty message.
        activity.biometricFailed("")
    }

    override fun onAuthenticationSucceeded() {
        activity.biometricSuccess()
    }
}
