/*
 * Looks up a value by key in a fixed map and returns null when the key has no entry.
 */
package com.zalrebex.project.core.utils.Path

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
    fun valueOf(type: T): V? {
        return valueMap[type]
    }


}
