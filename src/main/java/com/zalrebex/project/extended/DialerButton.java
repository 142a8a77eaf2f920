/*
 * An ImageButton that fades down on press and up on release, plus a follow-up fade-up when the
 * press outlasts the fade-down. ACTION_MOVE, CANCEL and OUTSIDE count as release too, while
 * ACTION_SCROLL clears the animation outright.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.zalrebex.project.R;

public class DialerButton extends ImageButton {

	private Animation animDown;
	private Animation animUp;
	private Animation animUp1;

	/**
	 * Written in dispatchTouchEvent and read in animDown's end listener to choose whether animUp1
	 * follows.
	 */
	private boolean pressed = false;

	public DialerButton(Context context) {
		super(context);
		initAnim();
	}

	public DialerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnim();
	}

	public DialerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnim();
	}

	private void initAnim() {
		animDown = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_down);
		animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // If the fade-down is configured to repeat, its first repeat removes it from the
                // view instead of replaying it.
                clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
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
		switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                startAnimation(animDown);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            // Grouping MOVE with release means even a slight drag after pressing sets pressed
            // false and starts animUp, so the end listener will not chain animUp1.
            case MotionEvent.ACTION_MOVE:
                pressed =false;
                startAnimation(animUp);
                break;
            // Resets the flag and drops any running animation without fading up.
            case MotionEvent.ACTION_SCROLL:
                pressed = false;
                clearAnimation();
                break;

		}

		// Animation state is updated first; the superclass result is returned unchanged.
		return super.dispatchTouchEvent(event);
	}

}
