/*
 * An EditText that reports the Back key while the soft keyboard is up: onKeyPreIme sees the key
 * before the IME, and on its release hands the current text to a registered listener, then defers
 * to the default pre-IME handling.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBack extends EditText {



    public interface EditTextImeBackListener {
        public abstract void onImeBack(EditTextBack ctrl, String text);
    }

    private EditTextImeBackListener mOnImeBack;

    public EditTextBack(Context context) {
        super(context);
    }

    public EditTextBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Fires only on ACTION_UP of KEYCODE_BACK, so one press gives one callback; a null event
        // or absent listener skips it.
        if(event != null )
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){

            if (mOnImeBack != null)
                mOnImeBack.onImeBack(this, this.getText().toString());

        }
            return super.onKeyPreIme(keyCode, event);

    }

    /**
     * Replaces any earlier listener; passing null stops callbacks.
     */
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

}
