/*
 * Pending kinds, each with an integer code; the companion receives a code-to-constant map.
 */
package com.zalrebex.project.core.Pending

enum class PendingType constructor(val value: Int) {
    none(0),
    batch(1),
    lockBatch(2),
    setting(3);


    companion object : EnumCompanion<Int, PendingType>(PendingType.values().associateBy(PendingType::value))
}
