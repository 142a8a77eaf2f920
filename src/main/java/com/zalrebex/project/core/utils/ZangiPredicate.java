package com.zalrebex.project.core.utils;

/** A test on one element. */
public interface ZangiPredicate<T> {
    boolean apply(T element);
}
