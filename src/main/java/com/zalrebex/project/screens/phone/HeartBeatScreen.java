package com.zalrebex.project.screens.phone;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.enums.PointEnum;
import com.zalrebex.project.interfaces.IHeartBeatCallback;
import com.zalrebex.project.utils.UIUtils;
import com.zalrebex.project.utils.ZangiMathUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drag-to-answer widget. The user drags mHeartBeatView toward decline, accept or message. On
 * release it glides to the nearest target and reports that target through mCallback. heart_beat1
 * and heart_beat2 pulse in a loop while the widget is shown.
 */
public class HeartBeatScreen {
    private float dX;
    private float dY;
    private IHeartBeatCallback mCallback;
    private View container_view;
    private View mHeartBeatView;
    private View heart_beat1;
    private View heart_beat2;
    private ImageView accept;
    private View decline;
    private View message;
    private PointEnum current_name;
    private ImageView translateButton1;
    private ImageView translateButton2;
    private ImageView background_colour;
    private AnimatorSet set4;
    private static final String TAG = HeartBeatScreen.class.getCanonicalName();

    /**
     * Set only by finalize(); once true, the pulse loop stops restarting itself.
     */
    private boolean finalized;
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Restarting set4 from its own end listener is what makes the pulse repeat
            // indefinitely.
            if (!finalized) {
                set4.start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    public HeartBeatScreen(View view, IHeartBeatCallback callback) {
        this.finalized = false;
        this.mCallback = callback;
        this.container_view = view.findViewById(R.id.container_view);
        this.mHeartBeatView = view.findViewById(R.id.heart_beat);
        this.decline = view.findViewById(R.id.decline);
        this.accept = (ImageView) view.findViewById(R.id.accept);
        this.message = view.findViewById(R.id.message);
        this.heart_beat1 = view.findViewById(R.id.heart_beat_1);
        this.heart_beat2 = view.findViewById(R.id.heart_beat_2);
        this.translateButton1 = (ImageView) view.findViewById(R.id.translate_btn_1);
        this.translateButton2 = (ImageView) view.findViewById(R.id.translate_btn_2);
        this.background_colour = (ImageView) view.findViewById(R.id.background_colour);
        // Kept hidden until init() has moved it to its rest position, so it never shows at the
        // layout default.
        this.mHeartBeatView.setVisibility(View.INVISIBLE);

    }



    /**
     * Cross-fades translateButton1 and translateButton2 only while the nearest target is MESSAGE. Otherwise
     * translateButton1 is fully opaque and translateButton2 hidden. Index 0 is the projected position and
     * index 1 the full length, scaled over half of it. If scaleThisValues gives 0.25, the alphas
     * become 0.25 and 0.75.
     */
    private void BgChangeWithAlpha(Double[] doubleArray) {
        float floatValue = doubleArray[0].floatValue();
        float halfMaxValue = doubleArray[1].floatValue() / 2.0f;
        float scaleThisValues = Math.abs(1.0f - ZangiMathUtils.scaleThisValues(floatValue, halfMaxValue, 0.0f, 1.0f));
        float firstAlpha = 1.0f;
        float secondAlpha = 0.0f;
        if (current_name == PointEnum.MESSAGE) {
            firstAlpha = 1.0f - scaleThisValues;
            secondAlpha = scaleThisValues;
        }
        this.translateButton1.setAlpha(firstAlpha);
        this.translateButton2.setAlpha(secondAlpha);
    }

    /**
     * The scaled value is truncated to int before the subtraction, and a negative result is
     * mirrored. With scaleTo 255 and a scaled 300.7, that gives 255 - 300 = -45, used as 45.
     */
    private void ColourFilterThis(float xValue, float maxValue, float scaleFrom, float scaleTo) {
        int intValue = (int) (scaleTo - Float.valueOf(ZangiMathUtils.scaleThisValues(xValue, maxValue, scaleFrom, scaleTo)).intValue());
        StateListDrawable stateListDrawable = (StateListDrawable) this.background_colour.getBackground();
        if (intValue < 0) {
            intValue = Math.abs(intValue);
        }
        stateListDrawable.setColorFilter(UIUtils.getColourByType(intValue, this.current_name), PorterDuff.Mode.MULTIPLY);
        int imageColourByType = UIUtils.getImageColourByType(intValue, this.current_name);
        this.translateButton1.setColorFilter(imageColourByType);
    }

    /**
     * Runs on every drag move and every snap frame. It picks the nearer of the two closest points
     * as current_name, then drives rotation (0–136), colour (0–255) and alpha from a single
     * projection.
     */
    private void MoveAction() {
        PointContainer minimumDist = getMinimumDist();
        HeartBeatPoint mPoint = minimumDist.myPoint;
        double minDistance = minimumDist.getMinPoint().distanse.doubleValue();
        double secondDistance = minimumDist.getSecondMinPoint().distanse.doubleValue();
        minDistance = Math.min(minDistance, secondDistance);
        // On equal distances the first point wins.
        if (secondDistance >= minimumDist.getMinPoint().distanse) {
            this.current_name = minimumDist.getMinPoint().manEnum;
        } else {
            this.current_name = minimumDist.getSecondMinPoint().manEnum;
        }
        Double[] projection = ZangiMathUtils.getFloatPointProjectionDistance(mPoint, minimumDist.getMinPoint(), minimumDist.getSecondMinPoint(), minDistance);
        float floatValue = projection[0].floatValue();
        double doubleValue = projection[1].doubleValue();
        rotateThis(floatValue, ((float) doubleValue) / 2.0f, 0.0f, 136.0f);

        floatValue = projection[0].floatValue();
        doubleValue = projection[1].doubleValue();
        ColourFilterThis(floatValue, ((float) doubleValue) / 2.0f, 0.0f, 255.0f);

        BgChangeWithAlpha(projection);
    }

    /**
     * Target points come from the views' current positions. CONTAINER is the rest spot,
     * horizontally centred at the top. The dragged view's own point is only the reference and is
     * left out of the sorted list.
     */
    private PointContainer getMinimumDist() {
        HeartBeatPoint declinePoint = new HeartBeatPoint(Float.valueOf(this.decline.getX()).doubleValue(), Float.valueOf(this.decline.getY()).doubleValue(), PointEnum.DECLINE);
        HeartBeatPoint acceptPoint = new HeartBeatPoint(Float.valueOf(this.accept.getX()).doubleValue(), Float.valueOf(this.accept.getY()).doubleValue(), PointEnum.ACCEPT);
        HeartBeatPoint messagePoint = new HeartBeatPoint(Float.valueOf(this.message.getX()).doubleValue(), Float.valueOf(this.message.getY()).doubleValue(), PointEnum.MESSAGE);
        HeartBeatPoint heartBeatViewPoint = new HeartBeatPoint(Float.valueOf(this.mHeartBeatView.getX()).doubleValue(), Float.valueOf(this.mHeartBeatView.getY()).doubleValue(), PointEnum.HEART_BEAT);
        double containerWidth = (double) this.container_view.getMeasuredWidth();
        double heartBeatWidth = (double) this.mHeartBeatView.getMeasuredWidth();
        // Same rest spot init() uses: container 1080 and view 200 give 540 - 100 = 440.
        Double containerX = (containerWidth / 2.0d) - (heartBeatWidth / 2.0d);
        Double containerY = 0.0d;
        HeartBeatPoint containerPoint = new HeartBeatPoint(containerX, containerY, PointEnum.CONTAINER);
        declinePoint.distanse = ZangiMathUtils.getDistance(heartBeatViewPoint, declinePoint);
        acceptPoint.distanse = ZangiMathUtils.getDistance(heartBeatViewPoint, acceptPoint);
        messagePoint.distanse = ZangiMathUtils.getDistance(heartBeatViewPoint, messagePoint);
        containerPoint.distanse = ZangiMathUtils.getDistance(heartBeatViewPoint, containerPoint);
        ArrayList points = new ArrayList();
        points.add(declinePoint);
        points.add(acceptPoint);
        points.add(messagePoint);
        points.add(containerPoint);
        Collections.sort(points);
        return new PointContainer(points, heartBeatViewPoint);
    }

    /**
     * Snaps the view to the nearest point over 150 ms, then reports the target to the callback.
     */
    private void animateDiagonalPan(final View view) {
        PointContainer minimumDist = getMinimumDist();
        float targetX = minimumDist.getMinPoint().x.floatValue();
        float targetY = minimumDist.getMinPoint().y.floatValue();
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(view, "translationX", new float[]{view.getX(), targetX});
        ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{view.getY(), targetY});
        animatorSet.playTogether(new Animator[]{translateXAnimator, translateYAnimator});
        // The interpolator doubles as a per-frame hook so colours and rotation follow the snap.
        // Returning v unchanged keeps the timing linear.
        animatorSet.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {
                MoveAction();
                return v;
            }
        });
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                MoveAction();
                // This can be CONTAINER when the view is released nearest its rest spot.
                mCallback.callback(current_name);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.setDuration(150);
        animatorSet.start();
    }

    /**
     * accept and translateButton1 always show the same icon. If loading the drawable throws, both fall
     * back to setImageResource.
     */
    private void setDrawable(int res) {
        MainApplication.Companion companion = MainApplication.Companion;
        Context mainContext = companion.getMainContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.accept.setImageDrawable(ContextCompat.getDrawable(mainContext, res));
                this.translateButton1.setImageDrawable(ContextCompat.getDrawable(mainContext, res));
                return;
            }
            this.accept.setImageDrawable(companion.getMainContext().getResources().getDrawable(res));
            this.translateButton1.setImageDrawable(companion.getMainContext().getResources().getDrawable(res));
        } catch (Exception e) {
            this.accept.setImageResource(res);
            this.translateButton1.setImageResource(res);
        }
    }

    /**
     * Centres the view at the top of the container, then builds a three-phase pulse: START to
     * MIDDLE, MIDDLE to END, END to START. heart_beat2's second phase starts at A_MIDDLE, so B_MIDDLE
     * must equal A_MIDDLE or heart_beat2's scale jumps.
     */
    private void init(float START, float A_MIDDLE, float B_MIDDLE, float A_END, float B_END, long ANIM_1_DUR, long ANIM_2_DUR, long ANIM_3_DUR) {
        int[] containerSize = new int[]{this.container_view.getMeasuredWidth(), this.container_view.getMeasuredHeight()};
        // A width of 0 means the container is not measured yet. In that case the view is measured
        // unconstrained and centred on the device width instead.
        if (containerSize[0] != 0) {
            settranslations(this.mHeartBeatView, (float) ((containerSize[0] - this.mHeartBeatView.getMeasuredWidth()) / 2), 0.0f);
        } else {
            if (this.mHeartBeatView.getMeasuredWidth() == 0) {
                this.mHeartBeatView.measure(0, 0);
            }
            // Integer division: device width 1080 and view width 200 give 440.
            settranslations(this.mHeartBeatView, (float) ((this.mCallback.getDeviceWith() - this.mHeartBeatView.getMeasuredWidth()) / 2), 0.0f);
        }
        Log.i(TAG, "container_sizes w = " + containerSize[0] + " h = " + containerSize[1]);
        this.mHeartBeatView.setVisibility(View.VISIBLE);
        // Avoids stacking a second pulse loop on top of one that is still running.
        if (this.set4 == null || !this.set4.isRunning()) {
            ObjectAnimator phase1Beat1 = UIUtils.scaleAnimation(this.heart_beat1, START, A_MIDDLE, ANIM_1_DUR);
            ObjectAnimator phase1Beat2 = UIUtils.scaleAnimation(this.heart_beat2, START, B_MIDDLE, ANIM_1_DUR);
            AnimatorSet phase1 = new AnimatorSet();
            phase1.playTogether(new Animator[]{phase1Beat1, phase1Beat2});

            ObjectAnimator phase2Beat1 = UIUtils.scaleAnimation(this.heart_beat1, A_MIDDLE, A_END, ANIM_2_DUR);
            ObjectAnimator phase2Beat2 = UIUtils.scaleAnimation(this.heart_beat2, A_MIDDLE, B_END, ANIM_2_DUR);
            AnimatorSet phase2 = new AnimatorSet();
            phase2.playTogether(new Animator[]{phase2Beat1, phase2Beat2});

            ObjectAnimator phase3Beat1 = UIUtils.scaleAnimation(this.heart_beat1, A_END, START, ANIM_3_DUR);
            ObjectAnimator phase3Beat2 = UIUtils.scaleAnimation(this.heart_beat2, B_END, START, ANIM_3_DUR);
            AnimatorSet phase3 = new AnimatorSet();
            phase3.playTogether(new Animator[]{phase3Beat1, phase3Beat2});

            PowerManager powerManager = (PowerManager) MainApplication.Companion.getMainContext().getSystemService(Context.POWER_SERVICE);
            // the heartbeat loop only runs when the device is not in power save mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !powerManager.isPowerSaveMode()) {
                this.set4 = new AnimatorSet();
                this.set4.playSequentially(new Animator[]{phase1, phase2, phase3});
                this.set4.addListener(this.animatorListener);
                this.set4.start();
            }
        }
    }

    private void settranslations(View view, float translationX, float translationY) {
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
    }

    /**
     * DOWN stores the offset between the view and the raw finger position, so the view does not
     * jump under the finger. UP and CANCEL trigger the snap. Every event is consumed.
     */
    private boolean ontouch(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        float x;
        float y;
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.dX = this.mHeartBeatView.getX() - motionEvent.getRawX();
            this.dY = this.mHeartBeatView.getY() - motionEvent.getRawY();
            return true;
        }
        if (actionMasked == MotionEvent.ACTION_MOVE) {
            x = motionEvent.getRawX() + this.dX;
            y = motionEvent.getRawY() + this.dY;
            float translation = ZangiMathUtils.getTranslation(x, (float) this.mHeartBeatView.getMeasuredWidth(), (float) this.container_view.getMeasuredWidth());
            // x is reused here to hold the vertical translation.
            x = ZangiMathUtils.getTranslation(y, (float) this.mHeartBeatView.getMeasuredHeight(), (float) this.container_view.getMeasuredHeight());
            settranslations(this.mHeartBeatView, translation, x);
            MoveAction();
            return true;
        }
        // Other actions, such as extra pointers, are consumed with no effect.
        if (actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        animateDiagonalPan(this.mHeartBeatView);
        return true;
    }

    /**
     * Rotates only toward DECLINE, and only while the result is positive; otherwise the rotation
     * resets to 0. With scaleTo 136 and a scaled value of 36, it rotates 100 degrees.
     */
    private void rotateThis(float xValue, float maxValue, float scaleFrom, float scaleTo) {
        float scaleThisValues = ZangiMathUtils.scaleThisValues(xValue, maxValue, scaleFrom, scaleTo);
        if (!(scaleTo - scaleThisValues <= 0.0f) && this.current_name == PointEnum.DECLINE) {
            this.translateButton1.setRotation(scaleTo - scaleThisValues);
        } else {
            this.translateButton1.setRotation(0.0f);
        }
    }

    public void visibleVideoOrAudioUi(boolean isVideo) {
        if (isVideo) {
            setDrawable(R.drawable.ic_videocall_start);
        } else {
            setDrawable(R.drawable.ic_call_start);
        }
    }

    /**
     * Makes postInit() one-shot; finalize() clears it.
     */
    boolean isInited = false;

    /**
     * Runs only when the garbage collector reclaims this object. It sets finalized and detaches
     * the listener before cancelling, so the end callback cannot restart set4.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        isInited = false;
        finalized = true;
        if (this.set4 != null) {
            this.set4.removeAllListeners();
            this.set4.cancel();
            this.set4 = null;
        }
    }

    /**
     * Posting to the container queues init() behind the pending layout pass, so measured sizes are
     * normally available. init() still covers width 0.
     */
    public void postInit() {
        if (!isInited) {
            isInited = true;
            this.container_view.post(new Runnable() {
                @Override
                public void run() {
                    // Scales go 1.0, then 1.125/1.125, then 1.225/1.45, then back to 1.0. The
                    // phases last 300 + 300 + 1000 = 1600 ms per beat.
                    HeartBeatScreen.this.init(1.0f, 1.125f, 1.125f, 1.225f, 1.45f, 300, 300, 1000);
                    HeartBeatScreen.this.heart_beat1.setBackgroundResource(R.drawable.heartbeat_circle_drawable);
                    HeartBeatScreen.this.heart_beat2.setBackgroundResource(R.drawable.heartbeat_circle_drawable);
                    HeartBeatScreen.this.background_colour.setBackgroundResource(R.drawable.heartbeat_change_bg);
                    HeartBeatScreen.this.mHeartBeatView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return HeartBeatScreen.this.ontouch(motionEvent);
                        }
                    });
                }
            });
        }

    }
}
