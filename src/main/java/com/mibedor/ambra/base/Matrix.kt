/*
 * Holds a 3×3 matrix as nine floats for 2D transforms. It can be built as an identity, a uniform
 * scale or a translation and combined with multiply or transpose, each of which returns a new
 * Matrix and leaves its operands untouched.
 */
package com.mibedor.ambra.base

class Matrix {
    /**
     * The array is kept by reference in the constructor and in set, so later writes to the
     * caller's array change this matrix.
     */
    var data: FloatArray

    constructor(data: FloatArray) {
        this.data = data
    }

    constructor() {
        this.data = floatArrayOf(
            1f, 0f, 0f,
            0f, 1f, 0f,
            0f, 0f, 1f
        )
    }

    // uniform scale matrix
    constructor(scale: Float) {
        this.data = floatArrayOf(
            scale, 0f, 0f,
            0f, scale, 0f,
            0f, 0f, 1f
        )
    }

    // translation matrix
    constructor(x: Float, y: Float) {
        this.data = floatArrayOf(
            1f, 0f, x,
            0f, 1f, y,
            0f, 0f, 1f
        )
    }

    fun set(data: FloatArray) {
        this.data = data
    }

    /**
     * Reads both arrays with index = column*3 + row and returns this·mat in that layout. For
     * example, Matrix(2f) multiply Matrix(1f, 1f) gives [2,0,1, 0,2,1, 0,0,1], so the 1, 1 values
     * at indices 2 and 5 are not scaled.
     */
    infix fun multiply(mat: Matrix): Matrix {
        val a = data
        val b = mat.data
        return Matrix(
            floatArrayOf(
                a[0] * b[0] + a[3] * b[1] + a[6] * b[2],
                a[1] * b[0] + a[4] * b[1] + a[7] * b[2],
                a[2] * b[0] + a[5] * b[1] + a[8] * b[2],

                a[0] * b[3] + a[3] * b[4] + a[6] * b[5],
                a[1] * b[3] + a[4] * b[4] + a[7] * b[5],
                a[2] * b[3] + a[5] * b[4] + a[8] * b[5],

                a[0] * b[6] + a[3] * b[7] + a[6] * b[8],
                a[1] * b[6] + a[4] * b[7] + a[7] * b[8],
                a[2] * b[6] + a[5] * b[7] + a[8] * b[8],
            )
        )
    }

    fun transpose(): Matrix {
        val out = FloatArray(9)
        out[0] = data[0]
        out[1] = data[3]
        out[2] = data[6]
        out[3] = data[1]
        out[4] = data[4]
        out[5] = data[7]
        out[6] = data[2]
        out[7] = data[5]
        out[8] = data[8]
        return Matrix(out)
    }
}
