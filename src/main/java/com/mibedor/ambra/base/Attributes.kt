/*
 * Holds tag values as strings that pack several values separated by backslashes, and reads one
 * value by index as a bool, float, int or string, with a default when the tag is absent.
 */
package com.mibedor.ambra.base

import java.io.Serializable

class Attributes : Serializable {
    var attributes: MutableMap<String, String> = mutableMapOf()

    fun getTagCount(tag: String): Int {
        // A value of 1\2\3 gives 3, and a missing tag gives 0.
        return attributes[tag]?.split("\\")?.size ?: 0
    }

    fun readBoolAttribute(tag: String, index: Int = 0, defaultValue: Boolean = false): Boolean {
        // Only the text 1 counts as true, so 0\1 read at index 1 gives true.
        return attributes[tag]?.split("\\")?.get(index)?.let { it == "1" } ?: defaultValue
    }

    fun readFloatAttribute(tag: String, index: Int = 0, defaultValue: Float = 0.0F): Float {
        return attributes[tag]?.split("\\")?.get(index)?.toFloatOrNull() ?: defaultValue
    }

    fun readFloatsAttribute(tag: String): List<Float>? {
        return attributes[tag]?.split("\\")?.map { it.toFloat() }
    }

    fun readIntAttribute(tag: String, index: Int = 0, defaultValue: Int = 0): Int {
        return attributes[tag]?.split("\\")?.get(index)?.toInt() ?: defaultValue
    }

    fun readStringAttribute(tag: String, index: Int = 0, defaultValue: String = ""): String {
        return attributes[tag]?.split("\\")?.get(index) ?: defaultValue
    }
}
