package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The search field of the toolbar: input can be switched off while it shows a result, so that
 * taps neither focus it nor open the keyboard.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableInput(boolean enable) {
        setFocusable(enable);
        setFocusableInTouchMode(enable);
        setCursorVisible(enable);
        setLongClickable(enable);
        if (!enable) {
            clearFocus();
        }
    }
}
