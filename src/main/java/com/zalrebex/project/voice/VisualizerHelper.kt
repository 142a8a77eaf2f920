/*
 * Resamples an array of amplitude values into a fixed number of buckets for drawing a waveform.
 * getVoiceAmplituded averages with fractional sample weights, scales by 10 and pads with 0.1;
 * getWaveList averages the same way into a zero-filled array without scaling. The count-only
 * overload reads the recorder's FFT list through VoiceManager.
 */
package com.zalrebex.project.voice

import com.zalrebex.project.voice.managers.VoiceManager

object VisualizerHelper {

    private fun calculateArrayOfValues(data: String?): ArrayList<Float> {
        if (data == null) {
            return ArrayList()
        }
        return ArrayList()
    }

    /**
     * Example: four values into two buckets gives step 2 and returns [5(a0+a1), 5(a2+a3)]; the
     * sample at index 2 closes the first bucket with weight 0, and the last index flushes the
     * second bucket. An empty array yields count entries of 0.1.
     */
    fun getVoiceAmplituded(array: FloatArray, count: Int): FloatArray {
        val list = ArrayList<Float>()
        val step = array.size.toDouble() / count.toDouble()
        var remaining = step
        var sum = 0.0f
        for (i in array.indices) {
            if (remaining < 1.0) {
                val partial = sum + array[i] * remaining.toFloat()
                val stepFloat = step.toFloat()
                val scale = 10f
                list.add(partial / stepFloat * scale)
                var rest = 1.0 - remaining
                while (rest > step) {
                    list.add((array[i] * stepFloat + 0.0f) / stepFloat * scale)
                    rest -= step
                }
                sum = array[i] * rest.toFloat() + 0.0f
                remaining = step - rest
            } else {
                sum += array[i]
                remaining -= 1.0
            }
            if (i == array.size - 1 && list.size != count) {
                list.add(sum / step.toFloat() * 10f)
            }
        }
        while (list.size < count) {
            list.add(0.1f)
        }
        return list.toFloatArray()
    }

    /**
     * Example: four values into two buckets gives step 2; index 2 passes border 2, which writes
     * result[0] = (a0+a1)/2 and carries a2, and result[1] = (a2+a3)/2 is written after the loop.
     * Buckets that are never filled stay 0.
     */
    fun getWaveList(count: Int, array: FloatArray?): FloatArray {
        val result = FloatArray(count)
        if (array == null) {
            return result
        }
        val step = array.size.toFloat() / count
        var border = step
        var hasCarry = false
        var carry = 0.0f
        var sum = 0.0f
        var index = 0
        for (i in array.indices) {
            if (hasCarry) {
                sum = carry
            }
            if (i <= border - 1f) {
                sum += array[i]
                hasCarry = false
            } else {
                // split the sample between the current and the next bucket
                val fraction = border - border.toInt()
                sum += array[i] * fraction
                carry = array[i] * (1f - fraction)
                border += step
                hasCarry = true
            }
            if (hasCarry) {
                result[index] = sum / step
                index++
                sum = 0.0f
            }
        }
        if (index < count) {
            result[index] = (if (hasCarry) carry else sum) / step
        }
        return result
    }

    fun getVoiceAmplituded(count: Int): FloatArray {
        return getVoiceAmplituded(VoiceManager.voiceRecorderManager.recordFFTlist, count)
    }
}
