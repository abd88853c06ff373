/*
 * Unit tests for Image and Series, built from small JSON maps plus DICOM attributes added after
 * construction. They check how a series is classified from its modality, SOP classes and image
 * count, and when it counts as cached. They also check how window, rescale, bit depth, overlay and
 * orientation values are read from the attributes, including the defaults when these are missing
 * or malformed.
 */
package com.mibedor.ambra.base

import com.beust.klaxon.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageTest {
    private val ct = "1.2.840.10008.5.1.4.1.1.2"
    private val pdf = "1.2.840.10008.5.1.4.1.1.104.1"
    private val video = "1.2.840.10008.5.1.4.1.1.77.1.4.1"

    /**
     * Tags are put into attributes after the Image is built, so the properties checked below must
     * read them after construction.
     */
    private fun image(sop: String = ct, frames: Int = 1, q: Image.QUALITY = Image.QUALITY.DIAGNOSTIC, vararg tags: Pair<String, String>) =
        Image(JsonObject(mapOf("id" to "i", "sop_class" to sop, "frame_count" to frames)), q).apply { attributes.attributes.putAll(tags) }

    private fun series(modality: String, vararg images: Image) =
        Series(JsonObject(mapOf("series_uid" to "1.2", "modality" to modality))).apply { this.images = arrayOf(*images) }

    @Test
    fun seriesClassifiesVideoPdfMultiframeHl7AndImageData() {
        assertTrue(series("CT", image()).hasImageData())
        assertFalse("SR is no image modality", series("sr", image()).hasImageData())
        assertFalse(series("CT").hasImageData())
        assertTrue(series("XC", image(video)).isVideo())
        assertFalse("two video images are no video series", series("XC", image(video), image(video)).isVideo())
        assertTrue(series("OT", image(pdf)).isPDF())
        // An Image built with no JSON makes the series HL7. Such a series, like the video and PDF
        // ones, has no image data.
        assertTrue(series("OT", Image()).isHL7())
        assertFalse(listOf(image(video), image(pdf), Image()).any { series("OT", it).hasImageData() })
        // A series counts as multiframe with several frames, or with the enhanced SOP class and
        // one frame. A plain CT image with one frame does not.
        assertTrue("several frames", series("US", image("1.2.840.10008.5.1.4.1.1.3.1", 4)).isMultiframe())
        assertTrue("enhanced CT, one frame", series("CT", image("1.2.840.10008.5.1.4.1.1.2.1")).isMultiframe())
        assertFalse(series("CT", image()).isMultiframe())

        // The video, PDF and HL7 series count as cached without any image being marked. A series
        // with image data counts only once every one of its images is cached.
        assertTrue(listOf(image(video), image(pdf), Image()).all { series("OT", it).isCached() })
        val two = series("CT", image(), image().apply { cached = true })
        assertFalse(two.isCached())
        two.images[0].cached = true
        assertTrue(two.isCached())
    }

    @Test
    fun windowLevelRescaleAndOverlaysComeFromTheAttributes() {
        // With no attributes, the defaults are width 256, level 128, slope 1 and intercept 0, and
        // the window is not valid. A width alone does not make it valid.
        assertEquals(WindowLevel(256f, 128f), image().originalWindowLevel)
        assertEquals(RescaleLevel(1f, 0f), image().rescaleLevel)
        assertFalse(image().hasValidWindowLevel())
        assertFalse("width alone", image(tags = arrayOf("(0028,1051)" to "400")).hasValidWindowLevel())

        // Multi-valued attributes are backslash-separated and only the first value is used: level
        // 40, width 400, slope 2, intercept -1024. A stored bit count of 20 reads as 16.
        val tags = arrayOf("(0028,1050)" to "40\\50", "(0028,1051)" to "400\\500", "(0028,1052)" to "-1024", "(0028,1053)" to "2",
            "(0028,0101)" to "20", "(6000,3000)" to "1", "(6002,3000)" to "0", "(601E,3000)" to "1")
        val img = image(tags = tags)
        assertEquals(WindowLevel(400f, 40f), img.originalWindowLevel)
        assertEquals(RescaleLevel(2f, -1024f), img.rescaleLevel)
        assertTrue(img.hasValidWindowLevel())
        assertEquals("capped", 16, img.bitsStored)
        // Overlay n is looked up in group 6000 plus 2n. Overlay 0 finds (6000,3000) set to 1,
        // overlay 1 finds (6002,3000) at 0, and overlay 2 finds nothing. Overlay 15 finds
        // (601E,3000), since 0x601E is 0x6000 plus 30.
        assertEquals(listOf(true, false, false, true), listOf(0, 1, 2, 15).map { img.hasOverlay(it) })
        assertEquals("a thumbnail ignores the stored window", WindowLevel(256f, 128f), image(q = Image.QUALITY.THUMBNAIL, tags = tags).originalWindowLevel)
    }

    @Test
    fun orientationLettersFollowTheDirectionCosines() {
        fun letters(cosines: String) = image(tags = arrayOf("(0020,0037)" to cosines)).orientation.joinToString("") { it.letter }
        assertEquals("axial", "RLAP", letters("1\\0\\0\\0\\1\\0"))
        assertEquals("sagittal", "APSI", letters("0\\1\\0\\0\\0\\-1"))
        assertEquals("flipped row, oblique column", "LRIS", letters("-1\\0\\0\\0\\0.3\\0.9"))
        // Anything other than six numbers, including NaN or an empty value, gives no letters.
        assertEquals("five values", "", letters("1\\0\\0\\0\\1"))
        assertEquals("not a number", "", letters("NaN\\0\\0\\0\\1\\0"))
        assertEquals("an empty value", "", letters("1\\0\\\\0\\1\\0"))
        // An image without the tag still has one entry per SIDE value, in declaration order.
        assertEquals(Orientation.Companion.SIDE.values().toList(), image().orientation.map { it.side })
    }
}
