/*
 * Turns byte arrays into text, float arrays and sub-ranges, and writes them to files; the float
 * decoding reverses FloatArray.toByteArray.
 */
package com.zalrebex.project.core.Categories

import com.zalrebex.project.core.ZFramework.ZRange
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.util.LinkedList

/**
 * Kotlin's String(ByteArray) decodes the bytes as UTF-8.
 */
inline val ByteArray.string: String get() = String(this)

inline val ByteArray.count: Int get() = count()

fun ByteArray.subdata(range: ZRange): ByteArray{
    // startIndex is inclusive and endIndex exclusive, as copyOfRange takes them; indexes outside
    // the array throw.
    return copyOfRange(range.startIndex, range.endIndex)
}

fun ByteArray.toFloatArray(): FloatArray {
    // ByteBuffer reads big-endian 4-byte floats, so 8 bytes give 2 floats; a length not divisible
    // by 4 throws BufferUnderflowException on the last read.
    val bb = ByteBuffer.wrap(this)
    val result: MutableList<Float> = LinkedList()
    while (bb.hasRemaining()) {
        result.add(bb.float)
    }
    return result.toFloatArray()
}

fun ByteArray.write(url: URL){
    // File(URI) accepts only an absolute file: URI and throws IllegalArgumentException for others.
    write(File(url.toURI()).path)
}

fun ByteArray.write(path: String){
    // Creates the file or replaces its whole contents.
    File(path).writeBytes(this)
}
