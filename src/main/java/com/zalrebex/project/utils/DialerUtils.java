package com.zalrebex.project.utils;

import android.view.View;
import android.widget.TextView;

/**
 * Sets up the keys of a dial pad: each key carries its code as tag, which the shared click
 * listener reads.
 */
public class DialerUtils {

    /** A digit key: its digit, the letters under it, its code and the listener. */
    public static void setDialerTextButton(View root, int id, String text, String subText, int tag, View.OnClickListener listener) {
        View button = root.findViewById(id);
        if (button == null) {
            return;
        }
        if (button instanceof TextView) {
            ((TextView) button).setText(subText == null || subText.isEmpty() ? text : text + " " + subText);
        }
        button.setTag(tag);
        button.setOnClickListener(listener);
    }

    /** A key shown as a picture (delete, call): its code and the listener. */
    public static void setDialerImageButton(View root, int id, int tag, View.OnClickListener listener) {
        View button = root.findViewById(id);
        if (button == null) {
            return;
        }
        button.setTag(tag);
        button.setOnClickListener(listener);
    }
}
