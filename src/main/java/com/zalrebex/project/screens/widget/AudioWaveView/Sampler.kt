/*
 * Holds a shared main-thread Handler, a single-thread executor and small buffer helpers. paste
 * overwrites the receiver in place with the other array's leading elements and keeps its own tail,
 * but returns a new empty array for an empty receiver. getAbs maps Byte.MIN_VALUE to
 * Byte.MAX_VALUE, because 128 does not fit in a byte.
 */
package com.zalrebex.project.screens.widget.AudioWaveView

import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val MAIN_THREAD = Handler(Looper.getMainLooper())
internal val SAMPLER_THREAD: ExecutorService = Executors.newSingleThreadExecutor()

//region Buffer utils
fun ByteArray.paste(other: ByteArray) = if (isEmpty()) ByteArray(0) else
  also {
    forEachIndexed { index, item -> this[index] = if (index in other.indices) other[index] else item }
  }

fun FloatArray.paste(other: FloatArray) = if (isEmpty()) FloatArray(0) else
  also {
    forEachIndexed { index, item -> this[index] = if (index in other.indices) other[index] else item }
  }

fun Byte.getAbs() = when (this) {
  Byte.MIN_VALUE -> Byte.MAX_VALUE
  in Byte.MIN_VALUE + 1..0 -> (-this).toByte()
  else -> this
}//endregion
