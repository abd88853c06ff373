/*
 * Holds an image's pixel width, height and component count as an immutable value.
 */
package com.mibedor.ambra.base

data class ImageProperties(val width: Int, val height: Int, val components: Int)
