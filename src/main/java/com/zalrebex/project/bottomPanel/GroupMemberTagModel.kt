/*
 * Holds one tagged member's number and display name, with the location and length of its range
 * stored as Ints and converted to and from a ZRange of Longs.
 */
package com.zalrebex.project.bottomPanel

import com.zalrebex.project.core.ZFramework.ZRange

class GroupMemberTagModel (var fullNumber: String, var displayName: String, var location: Int, var length: Int) {

    /**
     * toInt keeps only the low 32 bits, so range values outside Int range do not survive the
     * conversion.
     */
    constructor(fullNumber: String, displayName: String, range: ZRange) : this(fullNumber, displayName, range.location.toInt(), range.length.toInt())

    fun getRange(): ZRange {
        return ZRange(location.toLong(), length.toLong())
    }
}
