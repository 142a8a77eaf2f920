// Stand-in for the Base64 class of the Play in-app billing v3 sample code: standard alphabet,
// padded, no line breaks (android.util.Base64 does the work).
package com.zalrebex.project.billing.utils;

public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
