/*
 * Keeps an ascending list by placing each value through insertSorted. add and other inherited
 * methods keep no order.
 */
package com.zalrebex.project.core.utils

import java.util.ArrayList
import java.util.Collections

class SortedArrayList<T> : ArrayList<T>()
{
    override val size: Int
        get() = super.size

    fun insertSorted(value: T)
    {
        add(value)
        @Suppress("UNCHECKED_CAST")
        val comparable = value as Comparable<T>
        var i = size - 1
        // The new value swaps toward the front while it is smaller, so [1, 3, 5] plus 2 becomes
        // [1, 2, 3, 5]. Equal values stay after existing ones. T must implement Comparable.
        while (i > 0 && comparable < get(i - 1)) {
            Collections.swap(this, i, i - 1)
            i--
        }
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }
}
