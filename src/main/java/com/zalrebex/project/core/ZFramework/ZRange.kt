/*
 * Describes an index span in two forms, start/end and location/length, and both constructors fill
 * all four fields so either form can be read.
 */
package com.zalrebex.project.core.ZFramework

class ZRange {

    var startIndex = 0
    var endIndex = 0
    var location = 0
    var length = 0

    constructor(startIndex: Int, endIndex: Int) {
        this.startIndex = startIndex
        this.endIndex = endIndex
        this.location = startIndex
        this.length = this.endIndex - this.startIndex
    }

    constructor(location: Long, length: Long) {
        this.location = location.toInt()
        this.length = length.toInt()
        startIndex = location.toInt()
        // The sum is taken in Long before it is narrowed to Int.
        endIndex = (location + length).toInt()
    }

    companion object {
        val zero: ZRange
            get() = ZRange(0, 0)
    }

    /**
     * This is a half-open test, so ZRange(2, 5) contains 2, 3 and 4 but not 5.
     */
    fun contains(startIndex: Int): Boolean {
        return this.startIndex <= startIndex && this.endIndex > startIndex
    }

    fun getLowerBound(): Int {
        return startIndex
    }

    fun getUpperBound(): Int {
        return endIndex
    }
}
