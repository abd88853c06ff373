/*
 * A plain value holder for four corner points named tl, tr, bl and br.
 */
package com.mibedor.ambra.utils

data class BoundingVertices(
    val tl: Vector3d,
    val tr: Vector3d,
    val bl: Vector3d,
    val br: Vector3d
)
