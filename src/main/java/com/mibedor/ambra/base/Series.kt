/*
 * Describes one series built from a JSON object, where modality defaults to "OT", uid is
 * series_uid plus an optional suffix, and description defaults to empty. The image array and the
 * loading flags are public mutable state that callers set. Content checks such as PDF, video, HL7
 * and image data read only the first image's SOP class and flags, together with the companion
 * lookup tables. A series made of a single PDF, video or HL7 object counts as cached whatever its
 * image flags say.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import java.util.Locale

class Series(json: JsonObject, suffix: String = "") {
    val modality: String
    val uid: String
    val description: String
    var images = arrayOf<Image>()
    var finishedLoading = false
    /**
     * hasLoaded becomes true once this count rises above zero.
     */
    var loadCount = 0
    var started = false
    var lastIndex = 0
    var error = false

    fun isCached() : Boolean {
        if (isPDF() || isVideo() || isHL7()) {
            return true
        } else {
            // An empty images array passes this loop, so isCached returns true.
            images.forEach { image ->
                if (!image.cached) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Requires exactly one image, so a video SOP class among several images does not count.
     */
    fun isVideo() : Boolean {
        return images.size == 1 && isVideoSOPClass(images[0].sopClass)
    }

    /**
     * Checks only the first image and returns false when there are no images.
     */
    fun isMultiframe() : Boolean = images.isNotEmpty() && images[0].isMultiframe()

    fun isPDF() : Boolean {
        return images.size == 1 && isPDFSOPClass(images[0].sopClass)
    }

    fun isHL7() : Boolean {
        return images.size == 1 && images[0].isHl7
    }

    fun hasLoaded() : Boolean {
        return loadCount > 0
    }

    fun hasImageData() : Boolean {
        if (images.isNotEmpty()) {
            // Every condition must pass. For example, modality "sr" is upper-cased to "SR" and
            // rejected even when the SOP class is an image class.
            if (isImageModality(modality) && isImageSOPClass(images[0].sopClass) && !isVideoSOPClass(images[0].sopClass) && !isPDFSOPClass(images[0].sopClass) && !images[0].isHl7) {
                return true
            }
        }
        return false
    }

    init {
        this.modality = json.get("modality") as? String ?: "OT"
        // Without series_uid, the uid is just the suffix.
        this.uid = (json.get("series_uid") as? String ?: "") + suffix
        this.description = json.get("description") as? String ?: ""
    }

    companion object {

        fun isImageModality(modality: String): Boolean {
            if (modality.isEmpty()) {
                return false
            }

            // Locale.ROOT keeps the upper-casing free of locale-specific case rules.
            val modalityUpper = modality.toUpperCase(Locale.ROOT)

            return when(modalityUpper) {
                "RTPLAN"	->	false
                "CC"		->	false
                "KO"		->	false
                "PR"		->	false
                "SR"		->	false
                "RIS"		->	false
                "RTRECORD"	->	false
                "RTSTRUCT"	->	false
                else -> true
            }
        }

        /**
         * The last string listed is the same one isPDFSOPClass matches, so a PDF is never reported
         * as an image class.
         */
        fun isImageSOPClass(sopClass: String): Boolean {
            return when(sopClass) {
                "1.3.46.670589.11.0.0.12.2" -> false
                "1.3.46.670589.11.0.0.12.4" -> false
                "1.2.840.10008.5.1.4.1.1.66" -> false
                "1.2.840.10008.5.1.4.1.1.104.1" -> false
                else -> true
            }
        }

        fun isVideoSOPClass(sopClass: String): Boolean {
            return sopClass == "1.2.840.10008.5.1.4.1.1.77.1.4.1"
        }

        fun isPDFSOPClass(sopClass: String): Boolean {
            return sopClass == "1.2.840.10008.5.1.4.1.1.104.1"
        }

        /**
         * Matching is by exact string, so an unlisted value, including one with extra whitespace,
         * returns false.
         */
        fun isMultiframeSOPClass(sopClass: String): Boolean {
            return when (sopClass) {
                "1.2.840.10008.5.1.4.1.1.12.1.1",
                // X-Ray-3D Angiographic Image
                "1.2.840.10008.5.1.4.1.1.13.1.1",
                // X-Ray-3D Craniofacial Image
                "1.2.840.10008.5.1.4.1.1.13.1.2",
                // Breast Tomosynthesis Image
                "1.2.840.10008.5.1.4.1.1.13.1.3",
                "1.2.840.10008.5.1.4.1.1.77.1.5.4",
                "1.2.840.10008.5.1.4.1.1.128.1",
                "1.2.840.10008.5.1.4.1.1.130",
                "1.2.840.10008.5.1.4.1.1.2.1",
                "1.2.840.10008.5.1.4.1.1.2.2",
                "1.2.840.10008.5.1.4.1.1.4.1",
                "1.2.840.10008.5.1.4.1.1.4.3",
                "1.2.840.10008.5.1.4.1.1.4.4",
                "1.2.840.10008.5.1.4.1.1.6.2",
                // Multiframe secondary capture:
                "1.2.840.10008.5.1.4.1.1.7.2",
                "1.2.840.10008.5.1.4.1.1.7.3",
                "1.2.840.10008.5.1.4.1.1.7.4",
                "1.2.840.10008.5.1.4.1.1.14.1" -> true
                else -> false
            }
        }
    }
}
