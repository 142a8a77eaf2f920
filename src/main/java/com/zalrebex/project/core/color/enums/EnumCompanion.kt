/*
 * Lets enum companions find an entry by its code through a prebuilt map.
 */
package com.zalrebex.project.core.color.enums

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
    /**
     * Returns null for codes not in the map.
     */
    fun valueOf(value: T): V? = valueMap[value]
}
