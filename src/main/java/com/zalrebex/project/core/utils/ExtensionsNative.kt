/*
 * Byte-array Base64 and kilobyte conversion helpers.
 */
package com.zalrebex.project.core.utils

import android.util.Base64

fun ByteArray.base64EncodedString() = Base64.encode(this, Base64.NO_WRAP).toString(charset("UTF-8"))

fun Double.toKb(): Double {
    return this / 1024
}

/**
 * Integer division truncates, so 1535.toKb() gives 1.
 */
fun Int.toKb(): Int {
    return this / 1024
}
