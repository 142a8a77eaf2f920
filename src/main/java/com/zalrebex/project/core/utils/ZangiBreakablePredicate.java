package com.zalrebex.project.core.utils;

/** A test that can also stop a scan: positive keeps, zero skips, negative stops. */
public interface ZangiBreakablePredicate<T> {
    int apply(T element);
}
