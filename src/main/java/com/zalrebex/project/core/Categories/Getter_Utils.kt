package com.zalrebex.project.core.Categories

/** Function forms of the count, description and time properties of this package. */
fun <T> Collection<T>.getCount(): Int = count

fun ByteArray.getCount(): Int = count

fun Throwable.getLocalizedDescription(): String? = message

fun Long.getMinuteSecond(): String = minuteSecond

fun Float.getMinuteSecond(): String = minuteSecond
