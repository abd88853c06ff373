/*
 * A plane given by a point o on it and a normal n.
 */
package com.mibedor.ambra.utils

data class NormalPlane(val o: Vector3d, val n: Vector3d)
