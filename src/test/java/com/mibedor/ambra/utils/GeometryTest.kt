/*
 * Checks Geometry's plane, segment and nearest-slice calculations and its image-to-canvas
 * transform, as well as Layout's viewport grid, hit testing and magnify mode. Robolectric supplies
 * PointF and Rect. slice builds each image from only the DICOM attributes used here: orientation,
 * pixel spacing, rows, columns and, when given, position. The expected pixel numbers follow from
 * millimetres divided by the 0.5 mm spacing.
 */
package com.mibedor.ambra.utils

import android.graphics.PointF
import android.graphics.Rect
import com.beust.klaxon.JsonObject
import com.mibedor.ambra.base.Image
import com.mibedor.ambra.base.Matrix
import com.mibedor.ambra.base.Zoom
import com.mibedor.ambra.ui.Layout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeometryTest {
    /** A 16x16 image of 0.5 mm pixels at [position] with row and column directions [cosines]. */
    private fun slice(position: String?, cosines: String = "1\\0\\0\\0\\1\\0") = Image(JsonObject(mapOf("id" to "i")), Image.QUALITY.DIAGNOSTIC).apply {
        // A null position leaves (0020,0032) out entirely, which makes an unplaced image.
        attributes.attributes.putAll(listOfNotNull("(0020,0037)" to cosines, "(0028,0030)" to "0.5\\0.5",
            "(0028,0010)" to "16", "(0028,0011)" to "16", position?.let { "(0020,0032)" to it }))
    }

    @Test
    fun planesIntersectOnlyWhenTheyCrossTheImage() {
        val axial = slice("0\\0\\0")
        // Rows run along y and columns along z, so this image lies in the plane x = 4 and covers z
        // from −4 to 4 mm.
        val sagittal = slice("4\\0\\-4", "0\\1\\0\\0\\0\\1")
        assertTrue(Geometry.isOrthogonal(axial, sagittal))
        assertFalse("45 degrees", Geometry.isOrthogonal(axial, slice("0\\0\\0", "1\\0\\0\\0\\0.7071\\0.7071")))
        assertTrue("a stored plane wins", Geometry.isOrthogonal(axial, slice("0\\0\\0").apply { plane = NormalPlane(Vector3d(0f, 0f, 0f), Vector3d(1f, 0f, 0f)) }))

        // The sagittal image at x = 4 mm crosses the axial plane along x = 8 px, from its bottom to its top edge.
        assertEquals(listOf(Point(8f, 16f), Point(8f, 0f)), Geometry.getIntersection(axial, sagittal))
        // An axial image at z = 5 is parallel, one at z = 0 coincides, and one at z = 9 lies
        // outside the sagittal image's z range of −4 to 4 mm, so all three give null.
        assertNull("parallel", Geometry.getIntersection(axial, slice("0\\0\\5")))
        assertNull("coplanar", Geometry.getIntersection(axial, slice("0\\0\\0")))
        assertNull("missed", Geometry.getIntersection(slice("0\\0\\9"), sagittal))

        // Segments (0,0)–(2,2) and (0,2)–(2,0) cross at (1,1), and touching at an end point
        // counts. The lines through (0,0)–(1,1) and (0,4)–(4,0) would meet at (2,2), past the
        // first segment's end, so that pair gives null.
        assertEquals(Point(1f, 1f), Geometry.intersect(Point(0f, 0f), Point(2f, 2f), Point(0f, 2f), Point(2f, 0f)))
        assertEquals("end point", Point(2f, 2f), Geometry.intersect(Point(0f, 0f), Point(2f, 2f), Point(2f, 2f), Point(3f, 0f)))
        assertNull("parallel", Geometry.intersect(Point(0f, 0f), Point(2f, 0f), Point(0f, 1f), Point(2f, 1f)))
        assertNull("beyond", Geometry.intersect(Point(0f, 0f), Point(1f, 1f), Point(0f, 4f), Point(4f, 0f)))
    }

    @Test
    fun linkedSeriesFindTheClosestParallelSliceAndScreenTransformsFit() {
        val stack = listOf(slice("0\\0\\0"), slice(null), slice("0\\0\\5"), slice("0\\0\\10"), slice("0\\0\\6", "0\\1\\0\\0\\0\\1"))
        // For the target at z = 6, the slice at z = 5 is 1 mm away, against 6 and 4 mm for z = 0
        // and z = 10. The orthogonal slice at z = 6 and the unplaced one are passed over, and the
        // result is the index in the whole list, 2.
        assertEquals(2, Geometry.findClosestInstance(stack, slice("1\\1\\6")))
        assertNull("only orthogonal or unplaced", Geometry.findClosestInstance(listOf(stack[1], stack[4]), slice("0\\0\\6")))

        // 16x16 on a 32x64 canvas: scaled 2x, centred, then moved by the transform.
        val m = Geometry.transformToMatrix(Matrix(10f, 0f), Zoom.makeDefault(), 32f, 64f, 16f, 16f)
        assertEquals(listOf(Point(10f, 16f), Point(42f, 48f)), listOf(Point(0f, 0f), Point(16f, 16f)).map { Geometry.multiplyM(m, it) })
        assertEquals(4f, Geometry.determinant(m))
    }

    @Test
    fun layoutPlacesViewportsTopRowFirst() {
        val layout = Layout()
        // Each position is read as x, y, width, height in fractions of the screen.
        fun positions(cols: Int, rows: Int) = layout.run { setLayout(cols, rows); allViewports.map { getLogicalViewportPosition(it).toList() } }
        assertEquals(listOf(listOf(0f, 0f, 1f, 1f)), positions(1, 1))
        assertEquals(listOf(listOf(0f, 0f, 0.5f, 1f), listOf(0.5f, 0f, 0.5f, 1f)), positions(2, 1))
        assertEquals(listOf(listOf(0f, 0f, 1f, 0.5f), listOf(0f, 0.5f, 1f, 0.5f)), positions(1, 2))
        // Four viewports fill row by row: top left, top right, bottom left, bottom right.
        assertEquals(listOf(listOf(0f, 0f), listOf(0.5f, 0f), listOf(0f, 0.5f), listOf(0.5f, 0.5f)), positions(2, 2).map { it.take(2) })

        val bounds = Rect(0, 0, 1000, 1000)
        val all = layout.allViewports.toList()
        // In the 2x2 grid on a 1000x1000 screen, (750, 250) falls in the top-right viewport and
        // (250, 750) in the bottom-left one.
        assertSame(all[1], layout.findTouchedViewport(bounds, PointF(750f, 250f)))
        assertSame(all[2], layout.findTouchedViewport(bounds, PointF(250f, 750f)))
        layout.selectedViewport = all[3]
        // With magnify on, only the selected viewport counts, every touch finds it, and it fills
        // the screen.
        layout.magnify = true
        assertEquals(listOf(1, 1), listOf(layout.numViewports(), layout.allViewports.size))
        assertSame(all[3], layout.findTouchedViewport(bounds, PointF(10f, 10f)))
        assertEquals(listOf(0f, 0f, 1f, 1f), layout.getLogicalViewportPosition(all[3]).toList())
    }
}
