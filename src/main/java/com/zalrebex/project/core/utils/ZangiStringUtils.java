/*
 * Static string helpers: null-or-empty checks, number parsing that falls back to a default instead
 * of throwing, space folding, and random passwords drawn from one shared SecureRandom.
 */
package com.zalrebex.project.core.utils;

import java.security.SecureRandom;

/**
 * String helpers.
 */
public class ZangiStringUtils {
    private static final String PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String emptyValue() {
        return "";
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // Trimming first lets " 42 " parse as 42; a null value throws inside the try and so
            // yields defaultValue, just as "4x" does.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Trims the text and folds each run of spaces inside it into one. */
    public static String deleteBetweenSpace(String value) {
        return value == null ? null : value.trim().replaceAll(" +", " ");
    }

    /** A random password of letters and digits. */
    public static String generateRandPass(int length) {
        // A negative length fails here, and zero gives the empty string; each character is one
        // uniform pick among the 62 letters and digits.
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}
