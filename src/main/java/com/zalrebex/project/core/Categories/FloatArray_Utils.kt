/*
 * Packs each float into 4 big-endian bytes, reversing ByteArray.toFloatArray; 3 floats give 12
 * bytes.
 */
package com.zalrebex.project.core.Categories

import java.nio.ByteBuffer

fun FloatArray.toByteArray(): ByteArray {
    val byteBuffer = ByteBuffer.allocate(4 * this.size)
    this.forEach { byteBuffer.putFloat(it) }
    return byteBuffer.array()
}
