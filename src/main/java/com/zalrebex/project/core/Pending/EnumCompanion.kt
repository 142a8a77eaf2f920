/*
 * Looks up an enum constant from its stored value, returning null when absent.
 */
package com.zalrebex.project.core.Pending

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
        fun valueOf(value: T): V?  = valueMap[value]
}
