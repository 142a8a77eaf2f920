package com.zalrebex.project.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class DecimalDigitsValueFilter extends DigitsKeyListener {

    /**
     * Maximum number of characters allowed after the decimal point; setDigits can change it.
     */
    private int digits = 2;

    public DecimalDigitsValueFilter() {
        // No sign and decimal allowed, so the superclass accepts only digits and a decimal point.
        super(false, true);
    }

    /*
     * Limits the number of digits after the decimal point to "digits".
     */
    @Override
    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart,
                               int dend)
    {
        // use super class to filter the source string first.
        CharSequence out = super.filter(src, start, end, dst, dstart, dend);
        /*
         * if "out" is not null, the super class changed the source,
         * so continue with its result instead.
         */
        if (out != null) {
            end = out.length();
            src = out;
            start = 0;
        }
        int len = end - start;
        if (len == 0)
            return src;
        int dlen = dst.length();
        /*
         * if the destination already has a dot before the insert position,
         * reject the input when the decimal part would become too long.
         */
        for (int i = 0; i < dstart; i++) {
            if (dst.charAt(i) == '.') {
                // Counts the destination characters after the dot that are not replaced, plus the
                // insert. Example with digits 2: "12.3" plus one char gives 4-3+1 = 2, accepted;
                // "12.34" plus one gives 3, rejected.
                return (dlen - (dend - dstart) - (i + 1) + len > digits) ? "" : new SpannableStringBuilder(src, start, end);
            }
        }
        /*
         * if the inserted text contains a dot, reject it when the digits after
         * that dot together with the rest of the destination are too many.
         */
        for (int i = start; i < end; i++) {
            if (src.charAt(i) == '.') {
                // Destination characters after dend end up after the new dot, so they count toward
                // the limit.
                if ((dlen - dend) + (end - (i + 1)) > digits) {
                    return "";
                }
                break;
            }
        }
        return new SpannableStringBuilder(src, start, end);
    }
    public void setDigits(int digits) {
        this.digits = digits;
    }
}
