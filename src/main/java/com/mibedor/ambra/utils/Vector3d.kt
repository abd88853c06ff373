/*
 * Holds three float components as one immutable value compared by content.
 */
package com.mibedor.ambra.utils

/**
 * Components are read-only, so use copy() to get a changed vector.
 */
data class Vector3d(val x: Float, val y: Float, val z: Float)
