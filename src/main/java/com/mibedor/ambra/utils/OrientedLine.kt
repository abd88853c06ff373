package com.mibedor.ambra.utils

// The points p on the line are given by L(t) = o + tv.
data class OrientedLine(val o: Vector3d, val v: Vector3d)
