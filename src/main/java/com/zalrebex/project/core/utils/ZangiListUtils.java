/*
 * Generic helpers that walk a collection in iteration order, testing each element with a
 * predicate. They collect every match, collect until the predicate signals a stop, or return the
 * first match. A null collection is treated as empty by each helper.
 */
package com.zalrebex.project.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ZangiListUtils {
    public static <T> List<T> filter(Collection<T> col, ZangiPredicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        if (col != null) {
            for (T element : col) {
                if (predicate.apply(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * The predicate returns a three-way int: positive keeps the element, zero skips it, and
     * negative stops and returns what was kept so far. Results 1, 0, 1, -1, 1 keep the first and
     * third elements only.
     */
    public static <T> List<T> filterBreakable(Collection<T> col, ZangiBreakablePredicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        if (col != null) {
            for (T element : col) {
                int res = predicate.apply(element);
                if (res > 0) {
                    result.add(element);
                } else if (res < 0){
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Returns null both when nothing matches and when the matching element is itself null.
     */
    public static <T> T getFirstOrDefault(Collection<T> col, ZangiPredicate<T> predicate) {
        T result = null;
        if (col != null) {
            for (T element : col) {
                if (predicate.apply(element)) {
                    result = element;
                    break;
                }
            }
        }
        return result;
    }
}
