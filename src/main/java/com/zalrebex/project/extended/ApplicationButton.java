/*
 * A Button that styles itself with dark gray background, light gray 16sp text, and plays alpha
 * animations on touch: a fade-down on press and a fade-up on release or cancel. If the fade-down
 * finishes while the finger is still held, a follow-up fade-up starts, so the pressed flag and the
 * fade-down's listener work together.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalrebex.project.R;

public class ApplicationButton extends Button {

    private Animation animDown;
    private Animation animUp;
    private Animation animUp1;

    /**
     * Set true on ACTION_DOWN and false on UP or CANCEL; the fade-down's end listener reads it to
     * decide whether to chain animUp1.
     */
    private boolean pressed = false;
    private Resources resources;
    public ApplicationButton(Context context) {
        super(context);
        resources = context.getResources();
        initAnim();
    }

    public ApplicationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resources = context.getResources();
        initAnim();
    }

    public ApplicationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = context.getResources();
        initAnim();
    }

    /**
     * Every constructor calls this only after assigning resources, because the colors are read
     * through that field.
     */
    private void initAnim() {
        setBackgroundColor(resources.getColor(R.color.color_dark_gray));
        setTextColor(resources.getColor(R.color.color_light_gray));
        setTextSize(16);
        animDown = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_down);
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the touch was released before animDown finished, pressed is already false and
                // nothing is chained, leaving animUp from the release in effect.
                if (pressed) {
                    startAnimation(animUp1);
                }
            }
        });
        animUp = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up);
        animUp1 = AnimationUtils.loadAnimation(getContext(),
                R.anim.alpha_anim_up_after_down);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
            startAnimation(animDown);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
            startAnimation(animUp);
        }
        // Animations are started before delegating, and the superclass result is returned
        // unchanged, so click and listener handling stay as in a plain Button.
        return super.dispatchTouchEvent(event);
    }
}
