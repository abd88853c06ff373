/*
 * Fetches study and image data from a storage REST service with HTTPS GET requests and passes each
 * result to a callback. Public entry points set query parameters such as depth, choose an endpoint
 * from the image's bits stored, and build a URL from the engine host, storage namespace, study
 * UID, image UID, version and frame. Byte responses go through data and JSON responses through
 * metadata. Both block the calling thread until the response is read. A 401–403 status calls
 * Services.unauthorizedHandler and never calls completion, while a thrown exception posts a
 * failure to the UI thread.
 */
package com.mibedor.ambra.services

import android.app.Activity
import android.util.Log
import com.mibedor.ambra.base.Image
import com.mibedor.ambra.base.Logger
import com.mibedor.ambra.base.Study
import com.mibedor.ambra.services.Services.Companion.getQueryString
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class Storage
{

    // All members sit in the companion, so callers use Storage.schema(...) and similar without
    // creating an instance.
    companion object {
        private const val API_PROTOCOL   = "https://"
        private const val API_BASE       = "/api/v3/storage/study"

        private const val API_ENDPOINT_ATTRIBUTES  = "attribute"
        private const val API_ENDPOINT_SCHEMA      = "schema"
        private const val API_ENDPOINT_THUMBNAIL   = "thumbnail"
        private const val API_ENDPOINT_DIAGNOSTIC  = "diagnostic"
        private const val API_ENDPOINT_TAG         = "tag"
        private const val API_ENDPOINT_JPEG        = ""
        const         val API_ENDPOINT_PDF         = "pdf"
        const         val API_ENDPOINT_MULTIFRAME  = "multiframe"
        const         val API_ENDPOINT_VIDEO       = "video"

        fun schema(study : Study, params : MutableMap<String, String>?=null, activity: Activity, completion: (Boolean, JsonObject?, String) -> Unit)
        {
            study(API_ENDPOINT_SCHEMA, study, params, activity, completion)
        }

        fun tag(study : Study, params : MutableMap<String, String>?=null, activity: Activity, completion: (Boolean, JsonObject?, String) -> Unit)
        {
            study(API_ENDPOINT_TAG, study, params, activity, completion)
        }

        fun atts(study : Study, image : Image, params : MutableMap<String, String>?=null, activity: Activity,  completion: (Boolean, JsonObject?, String) -> Unit)
        {
            image(API_ENDPOINT_ATTRIBUTES, study, image, params, activity, completion)
        }

        /**
         * The caller's map is changed in place, and any depth it already had is replaced by "8".
         */
        fun seriesThumbnail(study : Study, image : Image, params : MutableMap<String, String>, activity: Activity, completion: (Boolean, ByteArray, String) -> Unit)
        {
            params["depth"] = "8"

            imageData(API_ENDPOINT_THUMBNAIL, study, image, image.frame, params, activity, completion)
        }

        /**
         * Images with more than 8 bits stored are sent to the thumbnail endpoint by
         * seriesThumbnail. Other images use the JPEG endpoint at depth 8 and quality 0.5, for
         * example bitsStored 8 takes the JPEG branch.
         */
        fun thumbnailImage(study: Study, image: Image, params : MutableMap<String, String>, activity: Activity, completion: (Boolean, ByteArray, String) -> Unit)
        {
            if (image.bitsStored > 8)
                seriesThumbnail(study, image, params, activity, completion)
            else
            {
                params["depth"]   = "8"
                params["quality"] = "0.5"

                imageData(API_ENDPOINT_JPEG, study, image, image.frame, params, activity, completion)
            }
        }

        /**
         * The endpoint follows the bit depth: bitsStored 12 requests the thumbnail endpoint at
         * depth 16, while bitsStored 8 requests the JPEG endpoint at depth 8.
         */
        fun standardImage(study : Study, image: Image, params : MutableMap<String, String>, activity: Activity, completion: (Boolean, ByteArray, String) -> Unit)
        {
            val endpoint : String

            if (image.bitsStored > 8) {
                endpoint = API_ENDPOINT_THUMBNAIL
                params["depth"] = "16"
            }
            else {
                endpoint = API_ENDPOINT_JPEG
                params["depth"] = "8"
            }

            imageData(endpoint, study, image, image.frame, params, activity, completion)
        }

        /**
         * The diagnostic endpoint is used at every bit depth; only the depth parameter changes,
         * "16" above 8 bits and "8" otherwise.
         */
        fun diagnosticImage(study: Study, image: Image, params : MutableMap<String, String>, activity: Activity, completion: (Boolean, ByteArray, String) -> Unit)
        {
            params["depth"] = if (image.bitsStored > 8) "16" else "8"

            imageData(API_ENDPOINT_DIAGNOSTIC, study, image, image.frame, params, activity, completion)
        }

        /**
         * Overlay index 0 gives 0x60003000 = 1610625024 and index 1 gives 0x60023000 = 1610756096.
         * Indices 0–127 produce two hex digits, while 128 gives "100", a nine-digit value outside
         * Int, so toInt throws NumberFormatException.
         */
        fun overlayImage(study: Study, image: Image, overlayIndex: Int, params : MutableMap<String, String>? = null, activity: Activity, completion: (Boolean, ByteArray, String) -> Unit)
        {
            // The frame number is the overlay data tag (60xx,3000) for the given overlay index
            val frame = "60${"%02X".format(overlayIndex * 2)}3000".toInt(16)

            // When params is null, no depth is set and the null map is passed on unchanged.
            params?.set("depth", "8")

            imageData(API_ENDPOINT_DIAGNOSTIC, study, image, frame, params, activity, completion)
        }

        /**
         * Each builder ends its URL with "?" so that data and metadata can append the query string
         * straight after it.
         */
        private fun buildStudyURL(endpoint : String, study : Study) : String
        {
            return "$API_PROTOCOL${study.engineFQDN}$API_BASE/${study.namespaceStorage}/${study.studyUID}/$endpoint?"
        }

        fun buildImageURL(endpoint: String, study: Study, image: Image) : String
        {
            return "$API_PROTOCOL${study.engineFQDN}$API_BASE/${study.namespaceStorage}/${study.studyUID}/image/${image.uid}/version/${image.version}/${endpoint}?"
        }

        /**
         * The image URL plus a frame segment; overlayImage puts a computed tag number in place of
         * a real frame index.
         */
        private fun buildImageDataURL(endpoint: String, study: Study, image: Image, frame: Int) : String
        {
            return "$API_PROTOCOL${study.engineFQDN}$API_BASE/${study.namespaceStorage}/${study.studyUID}/image/${image.uid}/version/${image.version}/frame/${frame}/${endpoint}?"
        }

        private fun study(endpoint: String, study: Study, params : MutableMap<String, String>?=null, activity: Activity, completion: (Boolean, JsonObject?, String) -> Unit)
        {
            metadata(buildStudyURL(endpoint, study), params, activity, completion)
        }

        private fun image(endpoint: String, study: Study, image: Image, params : MutableMap<String, String>?=null, activity: Activity, completion: (Boolean, JsonObject?, String) -> Unit)
        {
            metadata(buildImageURL(endpoint, study, image), params, activity, completion)
        }

        private fun imageData(endpoint: String, study: Study, image: Image, frame: Int, params : MutableMap<String, String>?=null, activity: Activity, completion: (Boolean, ByteArray, String) -> Unit)
        {
            data(buildImageDataURL(endpoint, study, image, frame), params, activity, completion)
        }

        /**
         * Sends a GET request and delivers the raw body. A 2xx status gives (true, bytes, ""), and
         * any status other than 2xx or 401–403 gives (false, empty array, ""). Both are called on
         * the requesting thread, not on the UI thread.
         */
        private fun data(path: String, params : MutableMap<String, String>?=null, activity: Activity, completion: (Boolean, ByteArray, String) -> Unit)
        {
            val queryString = params.getQueryString()
            val url         = URL("${path}${queryString}")

            Logger.print(Logger.TAG_SERVICES, "${url}")

            with (url.openConnection() as HttpURLConnection) {

                setRequestProperty("charset", "utf-8")

                requestMethod = "GET"

                try {
                    // inputStream throws for error statuses, so their bodies are read from
                    // errorStream, as in metadata().
                    (if (responseCode in 200..299) inputStream else errorStream).buffered().use { data ->

                        val bytes = data.readBytes()

                        // Any 2xx status counts as success, and 401–403 (402 included) goes only
                        // to the unauthorized handler, so completion never runs for those codes.
                        when (responseCode) {
                            in 200..299 -> completion(true, bytes, "")
                            in 401..403 -> Services.unauthorizedHandler?.invoke(activity)
                            else        -> completion(false, byteArrayOf(), "")
                        }
                    }
                }
                catch (error : Exception) {
                    // If no connection was made, reading responseCode can throw again, and -1 then
                    // stands for the status in the message.
                    val status = try {
                        responseCode
                    }
                    catch (exception: IOException) {
                        // addSuppressed throws IllegalArgumentException when an exception is added
                        // to itself, so the check skips the case where the same exception is
                        // thrown again.
                        if (error != exception) error.addSuppressed(exception)
                        -1
                    }

                    // A request that throws reports on the UI thread, with an empty array and the
                    // status in the message.
                    activity.runOnUiThread {
                        Log.d("AMBRADEBUG", "$status", error)

                        completion(false, byteArrayOf(), "Problem with connection: ${status}")
                    }
                }
            }
        }

        /**
         * Reads the body as text and, on a 2xx status, parses it into a JsonObject. Failures carry
         * null for a non-2xx status other than 401–403, but an empty JsonObject when an exception
         * is thrown.
         */
        private fun metadata(path: String, params : MutableMap<String, String>?=null, activity: Activity, completion: (Boolean, JsonObject?, String) -> Unit)
        {
            val queryString = params.getQueryString()
            val url         = URL("${path}${queryString}")

            Logger.print(Logger.TAG_SERVICES, "${url}")

            with (url.openConnection() as HttpURLConnection) {

                setRequestProperty("charset", "utf-8")

                requestMethod = "GET"

                try {
                    (BufferedReader(InputStreamReader(if (responseCode in 200..299) inputStream else errorStream)).use { reader ->

                        val response = StringBuffer()

                        // forEachLine drops the line breaks, so a multi-line JSON body is joined
                        // into one string before parsing.
                        reader.forEachLine { line -> response.append(line)
                        }

                        when (responseCode) {

                            in 200..299 -> {
                                // A body that is not a valid JSON object makes the parser throw.
                                // The catch then reports it with the real status, for example
                                // "Problem with connection: 200".
                                val jsonObject = Klaxon().parseJsonObject(response.toString().reader())

                                completion(true, jsonObject, "")
                            }
                            in 401..403 -> {
                                Services.unauthorizedHandler?.invoke(activity)
                            }
                            else        -> completion(false, null, "")
                        }
                    })
                }
                catch (error: Exception) {
                    // This catches any Exception, unlike data, which only catches IOException
                    // while reading the status again.
                    val status = try {
                        responseCode
                    }
                    catch (exception: Exception) {
                        if (error != exception) error.addSuppressed(exception)
                        -1
                    }

                    activity.runOnUiThread {
                        Log.d("AMBRADEBUG", "$status", error)

                        // An empty JsonObject is passed rather than null, so on this path the
                        // callback always gets a non-null object.
                        completion(false, JsonObject(), "Problem with connection: ${status}")
                    }
                }
            }
        }
    }
}
