/*
 * A FrameLayout offering only the constructor used for XML inflation.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HeaderButton extends FrameLayout {

    public HeaderButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

}
