/*
 * Looks up a value by key in a given map; unknown keys give null.
 */
package com.zalrebex.project.core.FileWorker

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
    fun valueOf(type: T): V? {
        return valueMap[type]
    }
}
