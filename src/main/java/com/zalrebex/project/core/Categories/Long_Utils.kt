/*
 * Treats the Long as milliseconds and splits it into time fields with integer division; each field
 * is computed as in the Float versions.
 */
package com.zalrebex.project.core.Categories

/**
 * 125500 gives 125 whole seconds, then 5 after the modulo.
 */
inline val Long.second get() = (this / 1000).toInt() % 60

/**
 * Total minutes, not wrapped at 60.
 */
inline val Long.minute get() = (this / 1000).toInt() / 60

inline val Long.hour: Int get() = (this / 3600000).toInt()

inline val Long.millisecond: Int get() = (this % 1000).toInt()

/**
 * Pads both fields to two digits: 125500 gives "02:05".
 */
inline val Long.minuteSecond: String get() = (if (minute < 10) "0" else "") + minute + ":" + (if (second < 10) "0" else "") + second

/**
 * No padding: 61005 gives "1:1:5".
 */
inline val Long.minuteSecondMS: String get() = minute.toString() + ":" + second + ":" + millisecond

inline val Long.hourMinuteSecond: String get() = hour.toString() + ":" + minute + ":" + second
