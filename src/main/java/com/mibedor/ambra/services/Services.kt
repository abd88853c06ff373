/*
 * Runs the app's HTTP calls to the server's /api/v3 endpoints and hands each result back on the
 * given activity's UI thread. The public call, bundle and redirect each start a new thread that
 * runs the matching private do-function. That function opens an HttpURLConnection, reads the whole
 * body, parses it with Klaxon and posts the completion through runOnUiThread. State is shared
 * through the companion: doRedirect stores the csrf_token cookie in csrfCookie, and doGet and
 * doPost send it, so later GET and POST requests carry it only after a successful redirect call.
 * Answers with status 401 to 403 skip the completion and go to unauthorizedHandler, while
 * getAgreements merges a static file of agreement hashes with overrides from the system settings
 * endpoint.
 */
package com.mibedor.ambra.services

import android.app.Activity
import android.content.Context
import android.util.Log
import android.preference.PreferenceManager

import com.mibedor.ambra.ui.SettingsActivity

import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.Session
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class Services
{
    companion object {

        /**
         * When this is null, a 401-403 answer calls nothing at all, so the caller's completion
         * never runs for that request.
         */
        var unauthorizedHandler: ((Activity) -> Unit)? = null // invoked for 401-403 responses
        /**
         * Holds a cookie pair such as csrf_token=abc, taken from a 302 answer in doRedirect; while
         * it is null, no cookie header is sent.
         */
        var csrfCookie: String? = null
        var currentSession: Session? = null

        /**
         * True only when the running package name equals this exact string.
         */
        fun isAmbraApp(context: Context): Boolean {
            return context.packageName == "com.mibedor.ambra"
        }

        const val API_HOST_PROD  = "access.mibedor.com"

        const val API_PROTOCOL = "https://"
        const val API_BASE = "/api/v3"

        const val API_ACCOUNT_SETTINGS = "/account/settings"
        const val API_ACCOUNT_LIST     = "/account/list"

        private const val API_SYSTEM_SETTINGS = "/system/settings"

        const val API_PATIENT_PORTAL_LOGIN = "/patient/portal/login"
        const val API_PATIENT_PORTAL_LIST = "/patient/portal/list"
        const val API_PATIENT_PORTAL_PIN   = "/patient/portal/pin"
        const val API_FIND_PATIENT_PORTAL  = "/patient/portal/find"

        const val API_SESSION_LOGIN = "/session/login"
        const val API_SESSION_LOGOUT  = "/session/logout"
        const val API_SESSION_USER    = "/session/user"
        const val API_SESSION_PIN   = "/session/pin"
        const val API_SSO_TOKEN  = "/session/sso/token"

        private const val API_BUNDLE = "/bundle"

        const val API_USER_SET    = "/user/set"
        const val API_USER_DELETE = "/user/delete"
        const val API_USER_JOIN   = "/user/join"

        const val API_USER_NAMESPACE_LIST = "/user/namespace/list"

        const val API_SETTING_GET_ALL = "/setting/get/all"

        const val API_LINK_ADD    = "/link/add"
        const val API_LINK_PIN    = "/link/pin"
        const val API_LINK_REDIRECT    = "/link/redirect"
        const val API_LINK_SESSION = "/link/session"
        const val API_LINK_STATUS  = "/link/status"
        const val API_LINK_EXTERNAL = "/link/external"

        const val API_STUDY_AUDIT    = "/study/audit"
        const val API_STUDY_GET      = "/study/get"
        const val API_STUDY_LIST     = "/study/list"
        const val API_STUDY_RETRIEVE = "/study/retrieve"
        const val API_STUDY_SHARE    = "/study/share"

        /**
         * Sent as the android parameter: getQueryString adds it to every non-null parameter map,
         * and doBundle puts it in the bundle URL.
         */
        private const val build = 1996

        /**
         * Starts a fresh thread for each request and returns at once. Only the exact string POST
         * chooses doPost; any other value, such as post or PUT, is sent as a GET.
         */
        fun call(path:String, method:String, host:String, params: Map<String, String>? = null, activity: Activity, completion: (Boolean, JsonObject, String) -> Unit) = Thread {
            if(method == "POST") {
                doPost(path, host, params, activity, completion)
            } else {
                doGet(path, host, params, activity, completion)
            }
        }.start()

        /**
         * Sends several request descriptions in one POST; the completion gets the server's JSON
         * array.
         */
        fun bundle(host:String, params: List<Map<String, String>>, activity: Activity, completion: (Boolean, JsonArray<*>, String) -> Unit) = Thread {
            doBundle(host, params, activity, completion)
        }.start()

        /**
         * The completion gets (true, location, "") only for a 302 that carries a Location header.
         */
        fun redirect(path:String, host:String, params:Map<String, String>? = null, activity: Activity, completion: (Boolean, String, String) -> Unit) = Thread {
            doRedirect(path, host, params, activity, completion)
        }.start()

        private fun doRedirect(path:String, host:String, params:Map<String, String>? = null, activity: Activity, function: (Boolean, String, String) -> Unit) {
            val queryString: String = params.getQueryString()
            // With null params the URL still ends in a question mark, since an empty query string
            // is appended after it.
            val url = URL(API_PROTOCOL + host + API_BASE + path + "?" + queryString)
            Logger.info(url.toString())
            with(url.openConnection() as HttpURLConnection)
            {
                // Redirects must not be followed, or the connection would fetch the target and the
                // 302 status and its headers would never be seen here.
                instanceFollowRedirects = false
                setRequestProperty("charset", "utf-8")
                requestMethod = "GET"
                try {
                    // Reading the status sends the request, so a network failure surfaces here and
                    // lands in the catch below.
                    val code = getResponseCode()
                    activity.runOnUiThread {
                        if (code == 302) {
                            val location: String? = getHeaderFields()["location"]?.firstOrNull()

                            if (location == null) {
                                function(false, "", "No location header")
                            } else {
                                // Of the Set-Cookie values, only the first that starts with
                                // csrf_token= is kept, cut at its first semicolon, so
                                // csrf_token=abc; Path=/ stores csrf_token=abc. With no such
                                // cookie, the previous value stays.
                                getHeaderFields()["set-cookie"]?.firstOrNull { it.startsWith("csrf_token=") }?.split(";")?.firstOrNull()?.also {
                                    csrfCookie = it
                                }

                                function(true, location, "")
                            }
                        } else {
                            // Any other status, including 200 and 401-403, reports failure with an
                            // empty error text, and unauthorizedHandler is not called on this
                            // path.
                            function(false, "", "")
                        }
                    }
                } catch(e: Exception) {
                    // The status is read again for the log and the message. If that read also
                    // fails, the code is -1, giving Problem with connection: -1.
                    val code = try {
                        responseCode
                    } catch (e1: IOException) {
                        // Throwable.addSuppressed rejects the throwable it is called on, so the
                        // second exception is attached only when it is a different object.
                        if (e != e1) e.addSuppressed(e1)
                        -1
                    }
                    activity.runOnUiThread {
                        Log.d("AMBRADEBUG", code.toString(), e)
                        function(false, "", "Problem with connection: " + code)
                    }
                }
            }
        }

        private fun doGet(path:String, host:String, params: Map<String, String>? = null, activity: Activity, function: (Boolean, JsonObject, String) -> Unit) {
            val queryString: String = params.getQueryString()
            val url = URL(API_PROTOCOL + host + API_BASE + path + "?" + queryString)
            Logger.print(Logger.TAG_SERVICES, url.toString())
            with(url.openConnection() as HttpURLConnection)
            {
                setRequestProperty("charset", "utf-8")
                csrfCookie?.also {
                    setRequestProperty("cookie", it)
                }
                requestMethod = "GET"
                try {
                    // Bodies of 2xx answers come from inputStream and all others from errorStream,
                    // so server error JSON can still reach the completion.
                    val stream = if(responseCode in 200..299) inputStream else errorStream
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        val response = StringBuffer()
                        // Lines are joined without their line breaks, which JSON parsing does not
                        // need.
                        var inputLine = reader.readLine()
                        while (inputLine != null) {
                            response.append(inputLine)
                            inputLine = reader.readLine()
                        }
                        reader.close()
                        var json = JsonObject()
                        // If the body is not a JSON object, json stays empty.
                        try { json = Klaxon().parseJsonObject(StringReader(response.toString())) }
                        catch (e: Exception) {}
                        // The status was fetched above, so reading it again here does not resend
                        // the request.
                        activity.runOnUiThread {
                            if(responseCode in 200..299) {
                                function(true, json, "")
                            } else if(responseCode in 401..403) {
                                unauthorizedHandler?.invoke(activity)
                            } else {
                                function(false, json, "")
                            }
                        }
                    }
                } catch(e: Exception) {
                    val code = try {
                        responseCode
                    } catch (e1: IOException) {
                        if (e != e1) e.addSuppressed(e1)
                        -1
                    }
                    activity.runOnUiThread {
                        Log.d("AMBRADEBUG", code.toString(), e)
                        function(false, JsonObject(), "Problem with connection: " + code)
                    }
                }
            }
        }

        private fun doPost(path:String, host:String, params: Map<String, String>? = null, activity: Activity, function: (Boolean, JsonObject, String) -> Unit) {
            val queryString: String = params.getQueryString()
            // Unlike doGet, the parameters go in the request body rather than the URL, so
            // android=build travels in the form data.
            val url = URL(API_PROTOCOL + host + API_BASE + path)
            Logger.print(Logger.TAG_SERVICES, url.toString())
            with(url.openConnection() as HttpURLConnection)
            {
                // The stored cookie goes out only once doRedirect has set it.
                csrfCookie?.also {
                    setRequestProperty("cookie", it)
                }
                setRequestProperty( "Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("charset", "utf-8")
                requestMethod = "POST"
                doOutput = true

                // The body is the same encoded string doGet would put in the URL; null params send
                // an empty body with Content-Length 0.
                val postData: ByteArray = queryString.toByteArray(Charset.forName("UTF-8"))
                setRequestProperty("Content-Length", postData.size.toString())

                try {
                    // Closing the stream finishes the body before responseCode is read.
                    DataOutputStream(outputStream).use {
                        it.write(postData)
                    }
                    val stream = if(responseCode in 200..299) inputStream else errorStream
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        val response = StringBuffer()
                        var inputLine = reader.readLine()
                        while (inputLine != null) {
                            response.append(inputLine)
                            inputLine = reader.readLine()
                        }
                        reader.close()
                        var json = JsonObject()
                        try { json = Klaxon().parseJsonObject(StringReader(response.toString())) }
                        catch (e: Exception) {}
                        activity.runOnUiThread {
                            if(responseCode in 200..299) {
                                function(true, json, "")
                            } else if(responseCode in 401..403) {
                                unauthorizedHandler?.invoke(activity)
                            } else {
                                function(false, json, "")
                            }
                        }
                    }
                } catch(e: Throwable) {
                    val code = try {
                        responseCode
                    } catch (e1: IOException) {
                        if (e != e1) e.addSuppressed(e1)
                        -1
                    }
                    activity.runOnUiThread {
                        Log.d("AMBRADEBUG", code.toString(), e)
                        function(false, JsonObject(), "Problem with connection: " + code)
                    }
                }
            }
        }



        private fun doBundle(host:String, params: List<Map<String, String>>, activity: Activity, function: (Boolean, JsonArray<*>, String) -> Unit) {
            // The bundle URL carries only the android parameter; the request list travels as a
            // JSON array in the body, and no csrf cookie is sent.
            val url = URL(API_PROTOCOL + host + API_BASE + API_BUNDLE + "?" + "android=" + build)
            Logger.print(Logger.TAG_SERVICES, url.toString())
            with(url.openConnection() as HttpURLConnection)
            {
                setRequestProperty( "Content-Type", "application/json")
                setRequestProperty("charset", "utf-8")
                requestMethod = "POST"
                doOutput = true

                // Each map becomes one JSON object, so listOf(mapOf("a" to "b")) is sent as
                // [{"a":"b"}].
                val postData: ByteArray = Klaxon().toJsonString(params).toByteArray(Charset.forName("UTF-8"))
                setRequestProperty("Content-Length", postData.size.toString())

                try {
                    DataOutputStream(outputStream).use {
                        it.write(postData)
                    }
                    val stream = if(responseCode in 200..299) inputStream else errorStream
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        val response = StringBuffer()
                        var inputLine = reader.readLine()
                        while (inputLine != null) {
                            response.append(inputLine)
                            inputLine = reader.readLine()
                        }
                        reader.close()
                        var json: JsonArray<*> = JsonArray<Any?>()
                        // If the body is not a JSON array, json stays empty.
                        try { json = Klaxon().parseJsonArray(StringReader(response.toString())) }
                        catch (e: Exception) {}
                        activity.runOnUiThread {
                            if(responseCode in 200..299) {
                                function(true, json, "")
                            } else if(responseCode in 401..403) {
                                unauthorizedHandler?.invoke(activity)
                            } else {
                                function(false, json, "")
                            }
                        }
                    }
                } catch(e: Throwable) {
                    val code = try {
                        responseCode
                    } catch (e1: IOException) {
                        if (e != e1) e.addSuppressed(e1)
                        -1
                    }
                    activity.runOnUiThread {
                        Log.d("AMBRADEBUG", code.toString(), e)
                        // Failures hand over a fresh empty array, so callers can always iterate
                        // the result.
                        function(false, JsonArray<Any?>(), "Problem with connection: " + code)
                    }
                }
            }
        }

        /**
         * Suspends until both lookups finish and returns the agreements object, with any override
         * values written into it.
         */
        suspend fun getAgreements(host: String, activity: Activity): JsonObject {

            // Starts at once on an IO thread, in parallel with the settings request below; a
            // failed download or parse is rethrown by the awaits further down.
            val agreementsDeferred = CoroutineScope(Dispatchers.IO).async {
                // original agreements

                val agreementsMd5JsURL = "https://$host/static/resources/agreements-md5.js"
                // Reads the whole file in one blocking call; any HTTP error status throws here.
                val agreementsMd5Js = URL(agreementsMd5JsURL).readText()
                val agreementsMd5Json: JsonObject =
                    Klaxon().parseJsonObject(StringReader(agreementsMd5Js))

                return@async agreementsMd5Json
            }

            val overrideAgreements = CoroutineScope(Dispatchers.IO).async {

                // complete takes effect only on its first call, so whichever of the settings
                // callback and the later null completion runs first decides the result.
                val agreementsPromise = CompletableDeferred<JsonObject?>()

                // override agreements

                val systemSettingsCallback: (Boolean, JsonObject, String) -> Unit = { success: Boolean, systemSettings: JsonObject, error: String ->
                    if (!success) agreementsPromise.complete(null) else agreementsPromise.complete(systemSettings)
                }

                // doGet runs on this IO thread and blocks it until the answer is read, then posts
                // the callback to the UI thread.
                doGet(path = API_SYSTEM_SETTINGS, params = mapOf(), host = host, activity = activity, function = systemSettingsCallback)
                // A 401-403 answer runs the unauthorized handler instead of the callback. This runs
                // after whatever doGet posted, so it completes the deferred with null only then.
                activity.runOnUiThread { agreementsPromise.complete(null) }

                return@async agreementsPromise.await()
            }

            // The result is null when the settings call failed, was unauthorized or threw; in that
            // case the fetched hashes are returned unchanged.
            val overrideAgreementsResult = overrideAgreements.await()

            overrideAgreementsResult?.let {
                // Only non-blank string values of terms_md5, privacy_md5 and indicator_md5 replace
                // the entries terms, privacy and indicator. For example, settings {terms_md5: x,
                // privacy_md5: ""} change only terms.
                for(agreement in listOf("terms", "privacy", "indicator")) {
                    (it.get(agreement + "_md5") as? String)?.takeIf { it.isNotBlank() }?.also { value: String ->
                        agreementsDeferred.await().put(agreement, value)
                    }
                }
            }
            // The same object was changed in place above, so this returns it with the overrides.
            return agreementsDeferred.await()
        }

        /**
         * Null gives an empty string. Any map, even an empty one, gives its URL-encoded pairs
         * joined by & and always ends with android= and build. For example, q to "a b" gives
         * q=a+b&android= followed by build.
         */
        fun Map<String, String>?.getQueryString(): String {
            this?.also {
                val result = StringBuilder()
                it.forEach { param ->
                    result.append(URLEncoder.encode(param.key, "UTF-8")).append("=")
                        .append(URLEncoder.encode(param.value, "UTF-8")).append("&")
                }
                // No separator follows this last pair, since each earlier pair already ended with
                // &.
                result.append("android=" + build)
                return result.toString()
            } ?: run {
                return ""
            }
        }


    }
}

/**
 * The API host: the setting_host preference, else the default server.
 */
fun Services.Companion.getServer(context: Context): String =
    PreferenceManager.getDefaultSharedPreferences(context)
        .getString(SettingsActivity.SETTING_HOST, null)?.takeIf { it.isNotBlank() } ?: SettingsActivity.SETTING_HOST_DEFAULT

/**
 * The host that serves the SSO start page: the API host itself.
 */
fun Services.Companion.getServerSSO(context: Context): String = getServer(context)

/**
 * The server's error text ("error_message", else "error_type"), else the connection error; null when there is none.
 */
fun Services.Companion.parseError(json: JsonObject, error: String?): String? =
    json.string("error_message") ?: json.string("error_type") ?: error?.takeIf { it.isNotBlank() }
