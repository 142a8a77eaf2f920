/*
 * Builds the badge fully in its constructor and places it inside the tab view at the given index,
 * so the caller only sets the text and calls show or hide. show chains two animations through a
 * listener, and hide stops them and takes the badge out of layout.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * A small round count shown on a tab of the home screen (unread chats, missed calls), hidden
 * until show is called.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(11f);
        setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setVisibility(View.GONE);
        // With no tab at that index, the badge is built but never attached, so show has no visible
        // effect.
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab != null) {
            // 18 dp in pixels, used for both width and height so the oval is a circle.
            int size = (int) (18 * getResources().getDisplayMetrics().density);
            tab.view.addView(this, new LinearLayout.LayoutParams(size, size));
        }
    }

    /** Shows the badge with the first animation, then the second. */
    public void show(Animation appear, final Animation settle) {
        setVisibility(View.VISIBLE);
        // Setting the listener replaces any earlier one on the same appear animation.
        appear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // settle runs only after appear finishes.
                startAnimation(settle);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(appear);
    }

    public void hide() {
        clearAnimation();
        // GONE also frees the badge's space in the tab.
        setVisibility(View.GONE);
    }
}
