/*
 * Shows a twelve-key phone keypad in a bottom sheet. Each key press plays a local DTMF tone,
 * inserts its character at the cursor of a read-only number field, and sends the same DTMF to the
 * active call session if one exists. The hang button uses whatever listener was stored through
 * setOnClickListener when the view is built, so that setter has to be called before onCreateView.
 * The close button only dismisses the sheet.
 */
package com.zalrebex.project.screens.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrebex.project.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.utils.DialerUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class KeypadBottomSheet extends BottomSheetDialogFragment {
    private EditText mEtNumber;
    private ImageView closeButton;
    private View.OnClickListener onClickListener;

    /**
     * Shared by all twelve keys; the view's tag must parse as a decimal integer, or parseInt
     * throws.
     */
    private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int ord = Integer.parseInt(view.getTag().toString());
            Engine.getInstance().getSoundService().startDTMF(ord);
            String keyValue;
            // Ordinals 10 and 11 become star and hash; every other ordinal, 0 to 9, becomes its
            // own digit.
            if (ord == 10) {
                keyValue = "*";
            } else if (ord == 11) {
                keyValue = "#";
            } else {
                keyValue = Integer.toString(ord);
            }
            appendText(keyValue);
            // The tone and field update happen even with no call; only the remote DTMF needs a
            // live session.
            if (AVSession.getActiveSession() != null) {
                AVSession.getActiveSession().sendDTMF(keyValue);
            }
        }
    };

    /**
     * Inserts at the selection start and moves the cursor one place right, since each key value is
     * one character. The length check runs before inserting, so a 14-character field can still
     * reach 15, and later presses are ignored.
     */
    private void appendText(String keyValue) {
        int eKey = this.mEtNumber.getSelectionStart();
        StringBuilder builder = new StringBuilder(this.mEtNumber.getText().toString());
        if (this.mEtNumber.length() < 15) {
            builder.insert(eKey, keyValue);
            this.mEtNumber.setText(builder.toString());
            this.mEtNumber.setSelection(eKey + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keypad_bottom_sheet_layout, container, false);
        this.mEtNumber = (EditText) view.findViewById(R.id.screen_tab_dialer_editText_number);
        // Not focusable, so the number can't be typed into directly; the keypad buttons are the
        // input path.
        this.mEtNumber.setFocusable(false);
        this.mEtNumber.setFocusableInTouchMode(false);
        this.closeButton = (ImageView) view.findViewById(R.id.close_keypad);

        // The ordinal passed to each button is the number mOnDialerClick reads back. Star is 10
        // and hash is 11 to match its mapping.
        DialerUtils.setDialerTextButton(view, R.id.button0, "0", "+", 0, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button1, "1", "", 1, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button2, "2", "ABC", 2, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button3, "3", "DEF", 3, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button4, "4", "GHI", 4, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button5, "5", "JKL", 5, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button6, "6", "MNO", 6, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button7, "7", "PQRS", 7, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button8, "8", "TUV", 8, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button9, "9", "WXYZ", 9, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button_shape, "#", "", 11, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(view, R.id.button_star, "*", "", 10, this.mOnDialerClick);

        ImageView hangImageView = (ImageView) view.findViewById(R.id.view_call_trying_imageButton_hang);
        // The listener is read only once, here; setting it later does not reach this button.
        hangImageView.setOnClickListener(this.onClickListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Stores the hang-button handler; it takes effect only if set before onCreateView runs.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
