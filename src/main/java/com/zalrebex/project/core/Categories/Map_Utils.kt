/*
 * Exposes a map's entry count as a property.
 */
package com.zalrebex.project.core.Categories

inline val <K, V> Map<K, V>.count: Int get() = count()
