package com.mibedor.ambra.utils

// The points p on the plane are given by P(t) = o + t1*v1 + t2*v2.
data class OrientedPlane(val o: Vector3d, val v1: Vector3d, val v2: Vector3d)
