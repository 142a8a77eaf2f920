/*
 * Orders items by SignalingMessage time, ascending; each item is cast, so any other type throws
 * ClassCastException.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.Signaling.SignalingMessage

class SignalingMessageTimeComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val s1 = o1 as SignalingMessage
        val s2 = o2 as SignalingMessage
        val t1 = s1.time
        val t2 = s2.time
        return compareValues(t1, t2)
    }
}
