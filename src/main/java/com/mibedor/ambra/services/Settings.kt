/*
 * withPrefix returns the key as it is, so each caller's key is the preference name itself.
 */
package com.mibedor.ambra.services

/**
 * Names of the settings the viewer and the cache read from the default shared preferences.
 */
class Settings {
    companion object {
        /**
         * The key under which res/xml/preferences.xml stores the setting: its plain key.
         */
        fun withPrefix(key: String): String = key
    }
}
