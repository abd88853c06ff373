package com.mibedor.ambra.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.utils.isTabletScreen
import com.beust.klaxon.JsonObject

/**
 * each activity in the healthviewer should subclass this to get
 * generic behavior
 */
abstract class AbstractActivity : FullScreenActivity() {

    // we use the onStop/onStart checks to see if we've been hidden or not
    private var hasPaused = false

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Phones are locked to portrait. Tablets keep the default orientation handling.
        if (!isTabletScreen())
            @Suppress("SourceLockedOrientationActivity")
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    override fun onStop() {
        super.onStop()
        // Set only here, so the first onStart after creation skips the session check. Only a
        // return from being hidden triggers it.
        hasPaused = true // we've now been hidden
    }

    override fun onStart() {
        super.onStart()

        // since we have been hidden previously, check to make
        // sure our session is still good
        if (hasPaused) {
            hasPaused = false // not hidden any more
            checkForValidSession()
        }
    }

    private fun checkForValidSession() {
        val session = Services.currentSession
        // With no session, or a closed one, nothing is checked and no handler runs.
        if (session != null && !session.closed) {
            val args: MutableMap<String, String> = mutableMapOf()
            args["sid"] = session.sid
            Services.call(Services.API_SESSION_USER, "GET", session.host, args, this, this::onValidSessionCheck)
        }
    }

    internal fun onValidSessionCheck(success: Boolean, message: JsonObject, error: String) {
        if (success)
            Logger.print(message.toString())
        else {
            Logger.print(error)
            // A failed check passes this activity to the unauthorized handler, if one is
            // registered. Otherwise the error is only logged.
            Services.unauthorizedHandler?.invoke(this)
        }
    }
}
