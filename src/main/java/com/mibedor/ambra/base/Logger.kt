/*
 * Sends debug, error, warning and info messages to Android's Log under the tag "AMBRA_LOG". An
 * optional suffix such as TAG_GL is appended to make a per-area tag like "AMBRA_LOG_GL".
 */
package com.mibedor.ambra.base

import android.util.Log

class Logger {
    companion object {
        private const val TAG = "AMBRA_LOG"
        const val TAG_INFO = "_INFO"
        const val TAG_CACHE = "_CACHE"
        const val TAG_SERVICES = "_SERVICES"
        const val TAG_GL = "_GL"

        fun print(sub: String, str: String) {
            Log.d("$TAG$sub", str)
        }
        fun print(str: String) {
            Log.d(TAG, str)
        }

        fun error(sub: String, str: String) {
            Log.e("$TAG$sub", str)
        }
        fun error(str: String) {
            Log.e(TAG, str)
        }

        fun warn(str: String) {
            Log.w(TAG, str)
        }

        /**
         * Always logs under the _INFO suffix.
         */
        fun info(str: String) {
            Log.i("$TAG$TAG_INFO", str)
        }

    }
}
