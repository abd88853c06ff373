/*
 * Application start-up hook that passes any value handed to the Services unauthorized handler to
 * LoginActivity.expired, stores itself in instance and enables the dark theme.
 */
package com.mibedor.ambra

import android.app.Application
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.ui.LoginActivity
import com.mibedor.ambra.utils.DarkTheme

class AmbraApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        Services.unauthorizedHandler = {
            LoginActivity.expired(it)
        }

        instance = this

        // Enable dark theme
        DarkTheme.enable()
    }

    companion object {
        /**
         * Assigned in onCreate and null before that.
         */
        var instance: AmbraApplication? = null
    }
}
