/*
 * Holds a width and center pair as an immutable value with structural equality.
 */
package com.mibedor.ambra.base

data class WindowLevel(val width: Float, val center: Float)
