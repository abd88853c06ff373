/*
 * Describes one image, or one frame of a multiframe image, by a few identifiers and a DICOM
 * attribute set, and turns those attributes into display values. An Image is built empty, copied
 * from another, or read from a JSON object with a chosen quality. The typed getters then read tags
 * from `attributes`, and most of them pass a fixed default to the read call. Fields such as frame,
 * cached, plane, imageProperties and overlayCached are only initialised here and are left for
 * callers to update.
 */
package com.mibedor.ambra.base

import com.mibedor.ambra.utils.NormalPlane
import com.beust.klaxon.JsonObject
import kotlin.math.min

class Image {
    /**
     * Numeric codes map to qualities through fromInt, which returns null for any code other than
     * 0, 1 or 2.
     */
    enum class QUALITY(val value: Int) {
        THUMBNAIL(0),
        STANDARD(1),
        DIAGNOSTIC(2);

        companion object {
            private val map: MutableMap<Int, QUALITY> = HashMap()

            init {
                for (instance in values()) map[instance.value] = instance
            }

            fun fromInt(type: Int): QUALITY? = map[type]
        }
    }

    val frameCount: Int
    val uid: String
    val version: String
    val sopClass: String
    var frame: Int
    var quality: QUALITY
    var plane: NormalPlane? = null
    var cached: Boolean
    var imageProperties: ImageProperties? = null
    var attributes: Attributes
    val isHl7: Boolean
    var overlayCached: BooleanArray

    /**
     * Placeholder image with empty identifiers, one frame and diagnostic quality, flagged as HL7.
     */
    constructor() {
        this.frame = 0
        this.cached = false
        this.attributes = Attributes()
        this.overlayCached = BooleanArray(MAX_OVERLAYS)
        this.frameCount = 1
        this.uid = ""
        this.version = ""
        this.sopClass = ""
        this.quality = QUALITY.DIAGNOSTIC
        this.isHl7 = true
    }
    /**
     * Copies identity, quality and isHl7 from the other image and shares its attributes object, so
     * attribute changes show in both; frame, the cache flags, plane and imageProperties start
     * fresh.
     */
    constructor(image: Image){
        this.frame = 0
        this.cached = false
        this.attributes = Attributes()
        this.overlayCached = BooleanArray(MAX_OVERLAYS)
        this.frameCount = image.frameCount
        this.uid = image.uid
        this.version = image.version
        this.sopClass = image.sopClass
        this.quality = image.quality
        this.attributes = image.attributes
        this.isHl7 = image.isHl7
    }
    constructor(json: JsonObject, quality: QUALITY) {
        this.frame = 0
        this.cached = false
        this.attributes = Attributes()
        this.overlayCached = BooleanArray(MAX_OVERLAYS)
        // frame_count is used only when the JSON holds an Int; any other type or a missing key
        // gives one frame.
        this.frameCount = if ((json["frame_count"] is Int)) json["frame_count"] as Int else 1
        this.uid = json["id"] as? String ?: ""
        this.version = json["version"] as? String ?: ""
        this.sopClass = json["sop_class"] as? String ?: ""
        this.quality = quality
        this.isHl7 = false
    }

    /**
     * Thumbnails always get the fixed 256/128 pair; other qualities read each value from its tag,
     * passing that same number as the default.
     */
    val originalWindowLevel: WindowLevel get() {
        if (quality == QUALITY.THUMBNAIL) return WindowLevel(256f, 128f)
        return WindowLevel(
            attributes.readFloatAttribute("(0028,1051)", 0, 256f),
            attributes.readFloatAttribute("(0028,1050)", 0, 128f)
        )
    }

    val rescaleLevel: RescaleLevel get() {
        return RescaleLevel(
            attributes.readFloatAttribute("(0028,1053)", 0, 1f),
            attributes.readFloatAttribute("(0028,1052)", 0, 0f)
        )
    }

    /**
     * -1 serves as the sentinel default, so both tags must read to something other than -1, and a
     * stored value of exactly -1 also counts as missing.
     */
    fun hasValidWindowLevel(): Boolean {
        return (attributes.readFloatAttribute("(0028,1051)", 0, -1f) != -1f &&
                attributes.readFloatAttribute("(0028,1050)", 0, -1f) != -1f)
    }

    /**
     * Overlay n sits in group 60xx, with xx being 2n in two hex digits; index 1 gives
     * "(6002,3000)" and index 15 gives "(601E,3000)". The check needs that tag to read as 1.
     */
    fun hasOverlay(index: Int): Boolean {
        val group = index * 2
        return attributes.readIntAttribute("(60" + String.format("%02X", group) + ",3000)") == 1
    }

    val isSigned: Boolean get() {
        return attributes.readBoolAttribute("(0028,0103)")
    }

    /**
     * Capped at 16, and 0 when the read falls back to its default.
     */
    val bitsStored: Int get() {
        return min(attributes.readIntAttribute("(0028,0101)", 0, 0), 16)
    }

    val seriesDescription: String get() {
        return attributes.readStringAttribute("(0008,103E)", 0, "")
    }

    fun getRows(): String {
        return attributes.readStringAttribute("(0028,0010)", 0, "")
    }

    /**
     * An empty string gives 0, and a non-numeric value makes toFloat throw NumberFormatException.
     */
    val imageRows: Float get() {
        return if (getRows().isNotEmpty()) {
            getRows().toFloat()
        } else 0f
    }

    private fun getCols(): String {
        return attributes.readStringAttribute("(0028,0011)", 0, "")
    }

    /**
     * Same rule as imageRows, applied to the column count.
     */
    val imageCols: Float get() {
        return if (getCols().isNotEmpty()) {
            getCols().toFloat()
        } else 0f
    }

    val isMono1: Boolean get() {
        return attributes.readStringAttribute("(0028,0004)", 0, "") == "MONOCHROME1"
    }

    /**
     * Needs exactly six values with none NaN, the first three forming the row vector and the last
     * three the column vector. Otherwise it returns the four placeholder labels in left, right,
     * top, bottom order.
     */
    val orientation: List<Orientation.Label> get() {
        if (attributes.getTagCount("(0020,0037)") == 6) {
            val orientationRowX = attributes.readFloatAttribute("(0020,0037)", 0, Float.NaN)
            val orientationRowY = attributes.readFloatAttribute("(0020,0037)", 1, Float.NaN)
            val orientationRowZ = attributes.readFloatAttribute("(0020,0037)", 2, Float.NaN)
            val orientationColX = attributes.readFloatAttribute("(0020,0037)", 3, Float.NaN)
            val orientationColY = attributes.readFloatAttribute("(0020,0037)", 4, Float.NaN)
            val orientationColZ = attributes.readFloatAttribute("(0020,0037)", 5, Float.NaN)
            val orientationRow = listOf(orientationRowX, orientationRowY, orientationRowZ)
            val orientationCol = listOf(orientationColX, orientationColY, orientationColZ)
            if (orientationRow.all { !(it).isNaN() } && orientationCol.all { !(it).isNaN() }) {
                return Orientation.getImageOrientation(orientationRow, orientationCol)
            }
        }
        return listOf(Orientation.NO_ORIENTATION_LEFT, Orientation.NO_ORIENTATION_RIGHT, Orientation.NO_ORIENTATION_TOP, Orientation.NO_ORIENTATION_BOTTOM)
    }

    fun hasPatientOrientation(): Boolean {
        return (attributes.getTagCount("(0020,0037)") == 6)
    }

    /**
     * The !! relies on the count check above; without six values a list of six zeros is returned
     * instead.
     */
    val patientOrientation: List<Float> get() {
        return if (attributes.getTagCount("(0020,0037)") == 6) {
            attributes.readFloatsAttribute("(0020,0037)")!!
        } else {
            listOf(0f, 0f, 0f, 0f, 0f, 0f)
        }
    }

    fun hasPatientPosition(): Boolean {
        return (attributes.getTagCount("(0020,0032)") == 3)
    }

    /**
     * The !! relies on the three-value check; any other count yields the origin.
     */
    val patientPosition: List<Float> get() {
        return if (attributes.getTagCount("(0020,0032)") == 3) {
            attributes.readFloatsAttribute("(0020,0032)")!!
        } else {
            listOf(0f, 0f, 0f)
        }
    }

    fun hasPixelSpacing(): Boolean {
        return (attributes.getTagCount("(0028,0030)") == 2)
    }

    val pixelSpacing: List<Float> get() {
        return attributes.readFloatsAttribute("(0028,0030)")!!
    }

    /**
     * True for more than one frame even when the SOP class is not one of the multiframe classes
     * known to Series.
     */
    fun isMultiframe(): Boolean {
        return (frameCount > 1) || (Series.isMultiframeSOPClass(sopClass))
    }

    companion object {
        /**
         * Size of overlayCached, with one flag per overlay index.
         */
        const val MAX_OVERLAYS = 16
    }
}
