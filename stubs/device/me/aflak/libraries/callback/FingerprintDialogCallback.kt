// Stand-in for the FingerprintDialogCallback of the me.aflak.libraries FingerprintDialog library, which no
// registry serves: only the members the app calls.
package me.aflak.libraries.callback

interface FingerprintDialogCallback {
    fun onAuthenticationSucceeded()
    fun onAuthenticationCancel()
}
