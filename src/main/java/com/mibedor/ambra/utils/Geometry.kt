/*
 * Computes how imaged slices sit relative to each other in patient space, and provides the 2D
 * affine maps used to draw them. Each Image supplies a position (treated as its top-left corner),
 * six orientation values (row direction then column direction), pixel spacing and row and column
 * counts. From these the code builds planes, normals and the four edge lines of a slice in 3D.
 * getIntersection cuts one slice's edges with another slice's plane and returns the result in
 * source pixels, and findClosestInstance ranks non-orthogonal slices by distance along their
 * normals. Matrices are row-major 2x3 affine maps that transformToMatrix builds and multiplyM
 * applies.
 */
package com.mibedor.ambra.utils

import com.mibedor.ambra.base.Image
import com.mibedor.ambra.base.Matrix
import com.mibedor.ambra.base.Zoom
import kotlin.math.abs
import kotlin.math.min

class Geometry {
    companion object {
        fun isOrthogonal(source: Image, target: Image): Boolean {
            val np1 = normalPlaneForInstance(source)
            val np2 = normalPlaneForInstance(target)

            // Dot product of normals is zero when the source instance is orthogonal
            // to the target instance.
            val d = dot(np1.n, np2.n)

            // Compares the cosine of the angle between the normals (for unit normals) with 0.5, so
            // anything steeper than 60 degrees counts as orthogonal; e.g. 90 degrees gives 0
            // (orthogonal), while 45 degrees gives about 0.707 (not orthogonal).
            return abs(d) < 0.5f
        }

        /**
         * Uses the plane already stored on the image if there is one; otherwise it builds one
         * through the patient position, with normal row x column normalized, so the normal's sign
         * follows row-then-column order.
         */
        private fun normalPlaneForInstance(instance: Image): NormalPlane {
            val plane = instance.plane
            if (plane != null)
                return plane

            val position = instance.patientPosition.fromArray()
            // patientOrientation must hold at least six values, row direction first and then
            // column direction; a shorter list makes subList throw.
            val orientationRow = instance.patientOrientation.subList(0, 3).fromArray()
            val orientationCol = instance.patientOrientation.subList(3, 6).fromArray()

            return NormalPlane(position, normalize(cross(orientationRow, orientationCol)))
        }

        private fun List<Float>.fromArray(): Vector3d {
            // Reads only the first three entries; a shorter list throws IndexOutOfBoundsException.
            return Vector3d(this[0], this[1], this[2])
        }

        private fun normalize(v: Vector3d): Vector3d {
            // A zero-length vector gives 1/0 = Infinity, so the result holds Infinity or NaN
            // components instead of throwing.
            return scale(v, 1.0f / len(v))
        }

        private fun len(v: Vector3d): Float {
            return Math.sqrt(len2(v).toDouble()).toFloat()
        }

        private fun len2(v: Vector3d): Float {
            return dot(v, v)
        }

        private fun dot(v1: Vector3d, v2: Vector3d): Float {
            return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z
        }

        private fun scale(v: Vector3d, s: Float): Vector3d {
            return Vector3d(v.x * s, v.y * s, v.z * s)
        }

        private fun cross(v1: Vector3d, v2: Vector3d): Vector3d {
            // Right-handed cross product, e.g. (1,0,0) x (0,1,0) = (0,0,1).
            return Vector3d(
                    v1.y * v2.z - v2.y * v1.z,
                    v1.z * v2.x - v2.z * v1.x,
                    v1.x * v2.y - v2.x * v1.y
            )
        }

        /**
         * Each target edge is a segment o + d*v with d in [0,1]. Edges the source plane crosses
         * yield points, which are expressed along the source plane's axes and converted to pixels.
         * Only exactly two hits make a line. A plane through a corner counts that corner on both
         * edges that share it, so it can give three or four hits and null. An edge parallel to the
         * plane divides by zero, and the resulting infinity or NaN fails the range check.
         */
        fun getIntersection(source: Image, target: Image): List<Point>? {
            val sourcePlane = planeForInstance(source)
            val targetBounds = boundsForInstance(target)

            val result = mutableListOf<Point>()
            for (bound in targetBounds) {
                val d = intersectionDistance(sourcePlane, bound)
                if (0 <= d && d <= 1) {
                    val intersectionPointIn3D = add(bound.o, scale(bound.v, d))

                    // Convert this point to this plane's coordinate space (mm).
                    val coords = coordinates(sourcePlane, intersectionPointIn3D)

                    // Convert mm to pixels and add to the result.
                    val scale = source.pixelSpacing[0]
                    // The same spacing value, pixelSpacing[0], divides both coordinates.
                    result.add(Point(coords[0] / scale, coords[1] / scale))
                }
            }

            return if (result.size == 2) result else null
        }

        /**
         * Signed offsets of p from the plane origin along v1 and v2; project divides by each axis
         * length, so non-unit axes still give millimetres.
         */
        private fun coordinates(pl: OrientedPlane, p: Vector3d): List<Float> {
            val v = sub(p, pl.o)
            return listOf(
                    project(v, pl.v1),
                    project(v, pl.v2)
            )
        }

        private fun project(v1: Vector3d, v2: Vector3d): Float {
            return dot(v1, v2) / len(v2)
        }

        // Returns the intersection distance in terms of multiples of l.v.
        private fun intersectionDistance(p: OrientedPlane, l: OrientedLine): Float {
            val normal = normalize(cross(p.v1, p.v2))
            // Solves dot(n, l.o + d*l.v - p.o) = 0 for d. Example: plane z=5 with origin (0,0,5),
            // and an edge from (0,0,0) with v=(0,0,10), gives d = 5/10 = 0.5, the edge's midpoint.
            return dot(normal, sub(p.o, l.o)) / dot(l.v, normal)
        }

        /**
         * Unlike normalPlaneForInstance, this ignores any stored plane and always keeps both
         * in-plane axes, which coordinates needs.
         */
        private fun planeForInstance(instance: Image): OrientedPlane {
            return OrientedPlane(
                    instance.patientPosition.fromArray(),
                    instance.patientOrientation.subList(0, 3).fromArray(),
                    instance.patientOrientation.subList(3, 6).fromArray()
            )
        }

        /**
         * Edges run tl to tr to br to bl and back to tl, each stored as start point plus the full
         * edge vector, so d in [0,1] covers exactly that edge.
         */
        private fun boundsForInstance(instance: Image): List<OrientedLine> {
            val b = boundingVerticesForInstance(instance)
            return listOf(
                    between(b.tl, b.tr),
                    between(b.tr, b.br),
                    between(b.br, b.bl),
                    between(b.bl, b.tl)
            )
        }

        private fun between(v1: Vector3d, v2: Vector3d): OrientedLine {
            return OrientedLine(v1, sub(v2, v1))
        }

        private fun sub(v1: Vector3d, v2: Vector3d): Vector3d {
            return Vector3d(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z)
        }

        private fun boundingVerticesForInstance(instance: Image): BoundingVertices {
            val tl = instance.patientPosition.fromArray()
            val r = instance.patientOrientation.subList(0, 3).fromArray()
            val c = instance.patientOrientation.subList(3, 6).fromArray()
            val scale = instance.pixelSpacing[0]
            // The row direction spans imageCols pixels and the column direction spans imageRows;
            // e.g. 512 columns at 0.5 mm give a 256 mm top edge.
            val rv = scale(normalize(r), scale * instance.imageCols)
            val cv = scale(normalize(c), scale * instance.imageRows)
            val tr = add(tl, rv)
            val bl = add(tl, cv)
            val br = add(tr, cv)
            return BoundingVertices(tl, tr, bl, br)
        }

        fun add(v1: Vector3d, v2: Vector3d): Vector3d {
            return Vector3d(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z)
        }

        /**
         * x' = data[0]*x + data[1]*y + data[2] and y' = data[3]*x + data[4]*y + data[5]; any
         * entries after index 5 are ignored.
         */
        fun multiplyM(m: Matrix, p: Point): Point {
            return Point(
                    m.data[0] * p.x.toFloat() + m.data[1] * p.y.toFloat() + m.data[2],
                    m.data[3] * p.x.toFloat() + m.data[4] * p.y.toFloat() + m.data[5]
            )
        }

        private fun translate(dx: Float, dy: Float): Matrix {
            return Matrix(floatArrayOf(
                    1f, 0f, dx,
                    0f, 1f, dy
            ))
        }

        private fun scaleM(sx: Float, sy: Float): Matrix {
            return Matrix(floatArrayOf(
                    sx, 0f, 0f,
                    0f, sy, 0f
            ))
        }

        // Returns m1 o m2
        private fun composeM(m1: Matrix, m2: Matrix): Matrix {
            // Multiplies the 2x3 parts as 3x3 matrices with an implied last row 0,0,1, so applying
            // the result equals applying m2 first and then m1. The result holds nine entries,
            // while translate and scaleM hold six.
            return Matrix(floatArrayOf(
                    m1.data[0] * m2.data[0] + m1.data[1] * m2.data[3], // tl
                    m1.data[0] * m2.data[1] + m1.data[1] * m2.data[4], // tm
                    m1.data[0] * m2.data[2] + m1.data[1] * m2.data[5] + m1.data[2], // tr
                    m1.data[3] * m2.data[0] + m1.data[4] * m2.data[3], // bl
                    m1.data[3] * m2.data[1] + m1.data[4] * m2.data[4], // bm
                    m1.data[3] * m2.data[2] + m1.data[4] * m2.data[5] + m1.data[5], // br
                    0f, 0f, 1f
            ))
        }

        fun transformToMatrix(
            transform: Matrix,
            zoom: Zoom,
            dw: Float,
            dh: Float,
            sw: Float,
            sh: Float
        ): Matrix {
            // Fits the source (sw by sh) inside the destination (dw by dh) keeping its aspect
            // ratio, then applies zoom.scale; e.g. 512x512 into 1080x1920 gives min(2.109, 3.75) =
            // 2.109.
            val scale = zoom.scale * min(dw / sw, dh / sh)
            val s = scaleM(scale, scale)
            val to0 = translate(-sw / 2f, -sh / 2f)
            val toCanvas = translate(dw / 2f, dh / 2f)

            // Applied right to left: move the source centre to the origin, scale, move to the
            // canvas centre, then apply transform. With zoom 1 and a transform that leaves points
            // unchanged, source centre (256,256) lands at (540,960).
            return composeM(
                transform,
                composeM(toCanvas, composeM(s, to0))
            )
        }

        /**
         * Returns null if either segment has zero length, if the lines are parallel or collinear
         * (denom 0), or if the crossing falls outside either segment (endpoints included).
         * Example: (0,0)-(2,2) against (0,2)-(2,0) gives denom -8 and ua 0.5, so the result is
         * (1,1).
         */
        fun intersect(p1: Point, p2: Point, p3: Point, p4: Point): Point? {
            if ((p1.x == p2.x && p1.y == p2.y) || (p3.x == p4.x && p3.y == p4.y))
                return null

            val denom = ((p4.y - p3.y) * (p2.x - p1.x) - (p4.x - p3.x) * (p2.y - p1.y))
            if (denom == 0f)
                return null

            val ua = ((p4.x - p3.x) * (p1.y - p3.y) - (p4.y - p3.y) * (p1.x - p3.x)) / denom
            val ub = ((p2.x - p1.x) * (p1.y - p3.y) - (p2.y - p1.y) * (p1.x - p3.x)) / denom

            if (ua < 0 || ua > 1 || ub < 0 || ub > 1)
                return null

            // Return a point on line p1-p2
            val x = p1.x + ua * (p2.x - p1.x)
            val y = p1.y + ua * (p2.y - p1.y)

            return Point(x, y)
        }

        /**
         * Distance is |n . (p - o)|, measured along each plane's normal. Slices missing
         * orientation, position or spacing are skipped, and null means none qualified. Ties keep
         * the earlier index because only a strictly smaller distance replaces the current best.
         */
        private fun findClosestInstanceToPoint(instances: List<Image>, patientCoords: Vector3d): Int? {
            var index: Int? = null
            var minDist: Float = Float.MAX_VALUE
            instances.forEachIndexed { i, instance ->
                if (!instance.hasPatientOrientation() || !instance.hasPatientPosition() || !instance.hasPixelSpacing())
                    return@forEachIndexed

                val plane = normalPlaneForInstance(instance)
                val v = sub(patientCoords, plane.o)
                val dist = Math.abs(dot(plane.n, v))
                if (dist < minDist) {
                    index = i
                    minDist = dist
                }
            }
            return index
        }

        fun findClosestInstance(instances: List<Image>, target: Image): Int? {
            val patientCoords = target.patientPosition.fromArray()
            val candidates = instances.filter { it.hasPatientOrientation() && it.hasPatientPosition() && it.hasPixelSpacing() && !isOrthogonal(it, target) }
            // The index found refers to candidates, so it is mapped back to the caller's list;
            // indexOf returns the first element equal to the chosen candidate.
            return findClosestInstanceToPoint(candidates, patientCoords)?.let { instances.indexOf(candidates[it]) }
        }

        fun determinant(m: Matrix): Float {
            // Uses only the 2x2 linear part; the translation entries data[2] and data[5] do not
            // affect it.
            return m.data[0] * m.data[4] - m.data[1] * m.data[3]
        }
    }
}
