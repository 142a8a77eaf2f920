/*
 * Treats the Float as milliseconds and splits it into time fields, truncating toward zero with
 * toInt before formatting them as text.
 */
package com.zalrebex.project.core.Categories

inline val Float.second get() = (this / 1000).toInt() % 60

/**
 * Total minutes, not wrapped at 60: 3725000f gives 62.
 */
inline val Float.minute get() = (this / 1000).toInt() / 60

inline val Float.hour: Int get()  = (this / 3600000).toInt()

/**
 * Float remainder, so 125500.7f gives 500.
 */
inline val Float.millisecond: Int get()  = (this % 1000).toInt()

/**
 * Pads both fields to two digits: 125500f gives "02:05".
 */
inline val Float.minuteSecond: String get()  = (if (minute < 10) "0" else "") + minute + ":" + (if (second < 10) "0" else "") + second

inline val Float.hourMinuteSecond: String get()  = hour.toString() + ":" + minute + ":" + second
