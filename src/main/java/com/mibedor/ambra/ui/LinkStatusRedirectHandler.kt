/*
 * Forwards redirect results to LoginActivity.onRedirect, passing success, url and value unchanged.
 */
package com.mibedor.ambra.ui

internal class LinkStatusRedirectHandler(private val activity: LoginActivity) :
    (Boolean, String, String) -> Unit {
    override fun invoke(success: Boolean, url: String, value: String) {
        activity.onRedirect(success, url, value)
    }
}
