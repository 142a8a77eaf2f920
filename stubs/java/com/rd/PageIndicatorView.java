// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview), not served by any registry
// here: a row of dots, the selected one in the selected colour, following a ViewPager.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.rd.animation.type.AnimationType;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count, selection, radius = 6, padding = 8, selectedColor = 0xFFFFFFFF, unselectedColor = 0x88FFFFFF;
    private boolean dynamicCount;

    /**
     * Only this constructor exists here, while the library also takes an AttributeSet, so this
     * stub cannot be inflated from layout XML.
     */
    public PageIndicatorView(Context context) { super(context); }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; requestLayout(); invalidate(); }
    public int getSelection() { return selection; }
    public void setSelection(int selection) { this.selection = selection; invalidate(); }
    public void setDynamicCount(boolean dynamicCount) { this.dynamicCount = dynamicCount; }
    /**
     * Animation settings are ignored here and dots switch at once, unlike the library, which
     * animates the change.
     */
    public void setInteractiveAnimation(boolean interactive) {}
    public void setAnimationType(AnimationType type) {}
    public void setSelectedColor(int color) { selectedColor = color; invalidate(); }
    public void setUnselectedColor(int color) { unselectedColor = color; invalidate(); }
    public void setPadding(int dp) { padding = dp; requestLayout(); }
    public void setRadius(int dp) { radius = dp; requestLayout(); }

    public void setViewPager(ViewPager pager) {
        if (dynamicCount && pager.getAdapter() != null) setCount(pager.getAdapter().getCount());
        setSelection(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { setSelection(position); }
        });
    }

    private int px(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int d = px(radius) * 2;
        setMeasuredDimension(Math.max(0, count * d + (count - 1) * px(padding)), d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int r = px(radius);
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            canvas.drawCircle(r + i * (2 * r + px(padding)), r, r, paint);
        }
    }
}
