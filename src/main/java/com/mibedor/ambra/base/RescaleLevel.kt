/*
 * Pairs a slope with an intercept as an immutable value that is compared by content.
 */
package com.mibedor.ambra.base

data class RescaleLevel(val slope: Float, val intercept: Float) {
}
