/*
 * Property forms of count(), first() and last(); first and last throw NoSuchElementException on an
 * empty collection.
 */
package com.zalrebex.project.core.Categories

inline val <T> Collection<T>.count: Int get() = count()

inline val <T> Collection<T>.first: T get() = first()

inline val <T> Collection<T>.last: T get() = last()
