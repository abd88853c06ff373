/*
 * Runs a single sign-on login, or a logout, inside a WebView. With an SSO extra it loads the SSO
 * start page for that SSO's uuid and watches navigations for a URL that contains a success
 * pattern. It then hides the page and polls the token service, retrying on a delay until it gets a
 * session or runs out of attempts. With only a logoutUrl extra it just loads that page behind a
 * Close button. The caller gets RESULT_OK either way, with a "session" extra only after a
 * successful poll, and sso.canceled stops further retries.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mibedor.ambra.R
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.SSO
import com.mibedor.ambra.base.Session
import com.mibedor.ambra.base.User
import com.mibedor.ambra.services.Services
import com.mibedor.ambra.services.getServer
import com.mibedor.ambra.services.getServerSSO
import com.mibedor.ambra.utils.buildActivityMeter
import com.beust.klaxon.JsonObject

class SSOActivity : AppCompatActivity() {

    companion object {
        /**
         * The SSO uuid is appended straight after this query prefix to form the start URL.
         */
        var ENDPOINT: String = "/session/sso/start?windows_sso="
        /**
         * Each URL navigated after the first page has finished is checked by substring against
         * these, and any match counts as a completed login.
         */
        var SUCCESS_PATTERNS: Array<String> = arrayOf(
            "portal-one.example/worklist", "portal-two.example/worklist",
            "portal-one.example/cases", "portal-two.example/cases",
            "portal-one.example/patients", "portal-two.example/patients",
            "portal-one.example/activities", "portal-two.example/activities")
        /**
         * Polls carry tries 0 through 20, so there are at most 21 token requests before the
         * activity gives up.
         */
        var MAX_SSO_ATTEMPTS: Int = 20
    }

    // UI elements
    private lateinit var webView: WebView
    private lateinit var cancelButton: TextView
    private lateinit var activityMeter: AlertDialog

    /**
     * Set on the first onPageFinished, so the meter is stopped once and earlier navigations are
     * not checked for success.
     */
    private var finishedLoadingNav: Boolean = false
    private var sso: SSO? = null
    private var attempts: Int = 0
    /**
     * Guards doSuccess so that several matching URLs start only one polling chain.
     */
    private var success: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso)

        // Clear web cache and set up the web view
        webView = findViewById(R.id.webView)
        webView.clearCache(true)
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        // The meter shows from creation until the first page finishes loading.
        activityMeter = buildActivityMeter()
        startActivityMeter()

        // Cancel button
        cancelButton = findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener {
            // Marking the SSO canceled makes onSSO schedule no further retry after this screen
            // closes.
            sso?.canceled = true
            activityMeter.dismiss()
            finish()
        }

        // Are we logging in or out?
        sso = intent.getSerializableExtra("sso") as? SSO
        if (sso != null) {

            // Login - use SSO
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView,request: WebResourceRequest): Boolean {
                    // URLs navigated while the first page is still loading are never matched
                    // against the patterns.
                    if (finishedLoadingNav) {
                        val url = request.url.toString()
                        for (p in SUCCESS_PATTERNS) {
                            if (url.contains(p)) {
                                doSuccess()
                                break
                            }
                        }
                        // Returning false lets the WebView load every URL itself, whether or not
                        // it matched.
                        return false
                    }
                    return false
                }
                override fun onPageFinished(view: WebView, newUrl: String) {
                    if (!finishedLoadingNav) {
                        finishedLoadingNav = true
                        stopActivityMeter()
                    }
                }
            }
            // The start URL is the protocol, the SSO server, the API base, ENDPOINT and then the
            // uuid.
            val endpoint = Services.API_PROTOCOL + Services.getServerSSO(this@SSOActivity) + Services.API_BASE + ENDPOINT + sso?.uuid
            webView.loadUrl(endpoint)

        } else {

            // Logout
            val logoutUrl = intent.getSerializableExtra("logoutUrl") as? String
            // With neither extra nothing is loaded, and the meter stays up until Cancel is
            // pressed.
            if (logoutUrl != null) {
                cancelButton.text = resources.getString(R.string.close)
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, newUrl: String) {
                        if (!finishedLoadingNav) {
                            finishedLoadingNav = true
                            stopActivityMeter()
                        }
                    }
                }
                webView.loadUrl(logoutUrl)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The shown dialog is dismissed and replaced by a fresh hidden one, so after resuming no
        // progress shows until startActivityMeter is called again.
        activityMeter.dismiss()
        activityMeter = buildActivityMeter()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the screen, by the back key too, stops onSSO from scheduling further retries.
        if (isFinishing) sso?.canceled = true
    }

    private fun startActivityMeter() {
        activityMeter.show()
    }

    private fun stopActivityMeter() {
        // hide keeps the dialog for reuse, whereas cancel and onPause dismiss it.
        activityMeter.hide()
    }

    private fun doSuccess() {
        if (!success) {

            // Hide the web view and show progress
            success = true
            // The page is hidden so that only the meter shows while the token service is polled.
            webView.visibility = View.INVISIBLE
            startActivityMeter()

            // Login
            runOnUiThread {
                trySSOLogin()
            }
        }
    }

    private fun trySSOLogin() {
        val params = mutableMapOf<String, String>()
        sso?.let {
            params.put("token", it.uuid)
            // tries reports how many retries came before this request, 0 on the first.
            params.put("tries", attempts.toString())
            Services.call(Services.API_SSO_TOKEN, "GET", Services.getServer(this), params, this, ::onSSO)
        }
    }

    internal fun onSSO(success: Boolean, message: JsonObject, error: String) {
        runOnUiThread {
            if (success) {
                // The session is built from the response with an empty User and is returned in the
                // "session" extra.
                val session = Session(message, User(JsonObject()))
                val intent = Intent()
                intent.putExtra("session", session)
                setResult(Activity.RESULT_OK, intent)
                stopActivityMeter()
                finish()
            } else if (attempts < MAX_SSO_ATTEMPTS) {
                sso?.let {
                    if (!it.canceled) {
                        // Retries 1 to 10 wait 1000 ms and retries 11 to 20 wait 2000 ms, 30
                        // seconds in all.
                        val delay = if (attempts < 10) 1000L else 2000L
                        Handler().postDelayed({
                            // The count rises only when the delayed retry fires, so a retry that
                            // never runs does not use up an attempt.
                            attempts += 1
                            trySSOLogin()
                        }, delay)
                    }
                }
            } else {
                Logger.error(error)
                // After the last failure the result is still RESULT_OK, but without the session
                // extra the success branch adds.
                setResult(Activity.RESULT_OK, Intent())
                stopActivityMeter()
                finish()
            }
        }
    }

}
