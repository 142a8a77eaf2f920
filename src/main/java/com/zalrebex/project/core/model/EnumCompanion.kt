/*
 * Looks up a key in the fixed map given at construction, returning null when the key is absent.
 */
package com.zalrebex.project.core.model

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
    fun valueOf(type: T): V? {
        return valueMap[type]
    }
}
