/*
 * Reverse lookup from a key to the constant stored under it in the subclass's map; an absent key
 * gives null.
 */
package com.zalrebex.project.core

open class EnumCompanion<T, V>(private val valueMap: Map<T, out V>) {
    fun valueOf(value: T): V? {
        return valueMap[value]
    }
}
