// Stand-in for the FingerprintDialog of the me.aflak.libraries FingerprintDialog library, which no registry
// serves: only the members the app calls. A plain dialog shows the title and message while FingerprintManager
// waits for an enrolled finger; a match calls onAuthenticationSucceeded, Cancel or an error onAuthenticationCancel.
package me.aflak.libraries.dialog

import android.app.AlertDialog
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import me.aflak.libraries.callback.FingerprintDialogCallback

class FingerprintDialog private constructor(private val context: Context) {

    companion object {
        fun initialize(context: Context) = FingerprintDialog(context)
    }

    private var title = ""
    private var message = ""
    private var callback: FingerprintDialogCallback? = null

    fun title(title: String) = apply { this.title = title }

    fun message(message: String) = apply { this.message = message }

    fun callback(callback: FingerprintDialogCallback) = apply { this.callback = callback }

    fun show() {
        val cancellationSignal = CancellationSignal()
        var finished = false
        lateinit var dialog: AlertDialog
        fun finish(succeeded: Boolean) {
            if (finished) return
            finished = true
            cancellationSignal.cancel()
            dialog.dismiss()
            if (succeeded) callback?.onAuthenticationSucceeded() else callback?.onAuthenticationCancel()
        }

        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish(false) }
            .create()
        val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        fingerprintManager.authenticate(null, cancellationSignal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) = finish(true)
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = finish(false)
        }, null)
        dialog.show()
    }
}
