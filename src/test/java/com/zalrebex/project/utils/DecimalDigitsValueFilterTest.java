/*
 * Checks the filter on text typed at the field's end: two decimals pass by default, a third
 * decimal or a letter gives an empty result, and setDigits(3) lets the third decimal through.
 */
package com.zalrebex.project.utils;

import static org.junit.Assert.assertEquals;

import android.text.SpannedString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecimalDigitsValueFilterTest {

    private static String typed(DecimalDigitsValueFilter f, String field, String insert) {
        int at = field.length();
        CharSequence out = f.filter(insert, 0, insert.length(), new SpannedString(field), at, at);
        // The filter returns null to keep the insert unchanged, so a null result maps back to the
        // insert itself.
        return out == null ? insert : out.toString();
    }

    @Test
    public void limitsDigitsAfterTheDecimalPoint() {
        DecimalDigitsValueFilter f = new DecimalDigitsValueFilter();
        assertEquals("3", typed(f, "12.", "3"));
        assertEquals("4", typed(f, "12.3", "4"));
        assertEquals("", typed(f, "12.34", "5"));
        assertEquals("", typed(f, "12", ".345"));
        assertEquals("", typed(f, "12", "a"));
        f.setDigits(3);
        assertEquals("5", typed(f, "12.34", "5"));
    }
}
