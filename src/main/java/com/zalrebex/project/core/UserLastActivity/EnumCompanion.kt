/*
 * Base for enum companions doing reverse lookup from a key; valueOf returns null when the key is
 * absent.
 */
package com.zalrebex.project.core.UserLastActivity

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
    fun valueOf(type: T): V? = valueMap[type]
}
