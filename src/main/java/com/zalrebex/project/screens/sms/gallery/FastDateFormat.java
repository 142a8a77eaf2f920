package com.zalrebex.project.screens.sms.gallery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Thread-safe date formatter for one pattern and locale. Instances are cached, so repeated
 * getInstance calls with the same pattern and locale return the same object.
 */
public class FastDateFormat {
    private static final HashMap<String, FastDateFormat> cache = new HashMap<>();

    private final SimpleDateFormat format;

    private FastDateFormat(String pattern, Locale locale) {
        format = new SimpleDateFormat(pattern, locale);
    }

    public static synchronized FastDateFormat getInstance(String pattern, Locale locale) {
        String key = pattern + "|" + locale;
        FastDateFormat instance = cache.get(key);
        if (instance == null) {
            instance = new FastDateFormat(pattern, locale);
            cache.put(key, instance);
        }
        return instance;
    }

    public String format(Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }
}
