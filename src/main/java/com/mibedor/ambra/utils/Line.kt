package com.mibedor.ambra.utils

/**
 * The segment from p1 to p2.
 */
data class Line(val p1: Point, val p2: Point)
