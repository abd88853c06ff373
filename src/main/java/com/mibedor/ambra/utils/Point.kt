package com.mibedor.ambra.utils

/**
 * A 2D point in image or screen pixels.
 */
data class Point(val x: Float, val y: Float)
