/*
 * Looks up values by key in a given map; unknown keys yield null.
 */
package com.zalrebex.project.utils

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
    fun fromInt(value: T): V? {
        return valueMap[value]
    }
}
