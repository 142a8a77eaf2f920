/*
 * A LinearLayout that caps its width at 72% of the smaller of the two sizes from
 * ProjectUtils.getRealSize and, when inflated from XML, caps its height at a dimension read from
 * the BoundedView styleable. onMeasure shrinks an incoming spec's size to the cap while keeping
 * its mode, then lets LinearLayout measure as usual.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalrebex.project.R;
import com.zalrebex.project.utils.ProjectUtils;

public class BoundedLinearLayout extends LinearLayout {

    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        int[] arr = ProjectUtils.getRealSize(context);
        // Example: sizes 1080 and 1920 give 1080*72/100 = 777, as integer division truncates
        // 777.6. Height 0 disables the height cap.
        mBoundedWidth = Math.min(arr[0], arr[1])*72/100;
        mBoundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);

        // Index 0 of BoundedView; the default 0 means no height bound.
        mBoundedHeight = a.getDimensionPixelSize(0, 0);
        int[] arr = ProjectUtils.getRealSize(context);
        mBoundedWidth = Math.min(arr[0], arr[1])*72/100;
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Adjust width as necessary
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Only shrinks: a zero cap or one at least as large as the offered size leaves the spec
        // alone, so an UNSPECIFIED spec of size 0 is never capped. The mode is kept, e.g. EXACTLY
        // 1000 becomes EXACTLY 777.
        if (mBoundedWidth > 0 && mBoundedWidth < measuredWidth) {
            int measureMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mBoundedWidth, measureMode);
        }

        // Adjust height as necessary
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (mBoundedHeight > 0 && mBoundedHeight < measuredHeight) {
            int measureMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mBoundedHeight, measureMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
