/*
 * Selects which contacts a search covers and converts between the enum and its integer code.
 */
package com.zalrebex.project.core.enums;

public enum SearchFilterType {
    NON_ZANGI(0), ZANGI(1), ALL(2);

    /**
     * Cached once so fromOrdinal does not copy the values array on each call.
     */
    private static SearchFilterType[] allValues = values();

    private final int ordinal;

    private SearchFilterType(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Indexes by declaration position, which matches the stored codes. For example, fromOrdinal(2)
     * gives ALL, and any n outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public static SearchFilterType fromOrdinal(int n) {
        return allValues[n];
    }

    public int getOrdinal() {
        return this.ordinal;
    }

}
