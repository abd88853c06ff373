/*
 * Holds an immutable set of scale, position, texture, offset, start and raw coordinates;
 * makeDefault gives scale 1 and every other field 0.
 */
package com.mibedor.ambra.base

data class Zoom(
    val scale: Float,
    val x: Float,
    val y: Float,
    val textureX: Float,
    val textureY: Float,
    val offset: Float,
    val startX: Float,
    val startY: Float,
    val rawX: Float,
    val rawY: Float
) {

        companion object {
            fun makeDefault(): Zoom {
                return Zoom(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
            }
        }
}
