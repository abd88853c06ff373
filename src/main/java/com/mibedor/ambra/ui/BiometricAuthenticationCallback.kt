/*
 * Turns system biometric prompt outcomes into the activity's biometricSuccess or biometricFailed
 * calls.
 */
package com.mibedor.ambra.ui

import android.hardware.biometrics.BiometricPrompt

class BiometricAuthenticationCallback(private val activity: LoginActivity) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        activity.biometricSuccess()
    }

    /**
     * Only the error text reaches the activity; errorCode is dropped, so callers cannot tell
     * cancellation from a lockout.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        activity.biometricFailed(errString.toString())
    }
}
