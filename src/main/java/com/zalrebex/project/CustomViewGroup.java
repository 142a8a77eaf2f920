/*
 * Implements a press-and-drag microphone button. A transparent touch-handler view, added on
 * attach, is dragged by a ViewDragHelper. Its callback copies the vertical position onto the mic
 * button and its layout, drives a Lottie lock animation from the upward distance, and shifts the
 * cancel layout sideways. An upward drag past a frame threshold latches the locked state, and a
 * sideways drag beyond CANCEL_DISTANCE triggers a snap-back; either one, like releasing, slides
 * the handler back to the mic button's measured origin, with computeScroll running the settling. A
 * transparent click-catching overlay can also be added to and removed from the owning bottom
 * sheet.
 */
package com.zalrebex.project;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

import java.lang.ref.WeakReference;

public class CustomViewGroup extends RelativeLayout {

    /**
     * Every constructor overwrites this with a third of the first value from
     * ProjectUtils.getRealSize. Because it is static, all instances share the last computed value.
     */
    private static int CANCEL_DISTANCE = 500;
    /**
     * Every constructor overwrites this with a fifth of the second getRealSize value. It caps the
     * upward drag and is split into the lock animation frames.
     */
    private static int LOCK_DISTANCE = 500;
    /**
     * Once an upward drag reaches a frame beyond this, the locked state latches.
     */
    private final static int LOCK_FRAME = 45;
    private ViewDragHelper mDragHelper;
    /**
     * The mic button's origin is captured in every onMeasure. Every snap-back and reset targets
     * this origin.
     */
    private int mOriginalLeft = 0;
    private int mOriginalTop = 0;
    private boolean canDrag = true;
    private View mMicButton;
    public View mMicButtonLayout;
    private View mCancleLayout;
    private View mTouchHandler;
    private ViewDragHelper.Callback mOnEventListener;
    private boolean locked = false;
    /**
     * These counters make the lock and cancel snap-backs fire at most once per gesture.
     */
    private int mLockCallCount = 0;
    private int mCancelCallCount = 0;
    private long mLastClickTime = 0;
    private boolean leftHandedMode = false;
    private boolean isRtl = false;
    /**
     * The upward drag range is divided into this many lock-animation frames.
     */
    private int mMaxFrame = 62;
    /**
     * A base unit for the overlay's measured size and its layout margins.
     */
    private int size = ProjectUtils.dpToPx(26);
    LottieAnimationView mLockView;
    public View transparentLayout;
    public WeakReference<BottomSheet> bottomSheet;


    private final class FantasticDragCallback extends ViewDragHelper.Callback {
        WeakReference<CustomViewGroup> rootRef;

        FantasticDragCallback(CustomViewGroup root) {
            this.rootRef = new WeakReference<CustomViewGroup>(root);
        }

        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            // Only the added touch handler can be captured, and only while dragging is allowed.
            if (view == mTouchHandler) {
                return canDrag;
            }
            return false;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            // 0 is the idle drag state
            if (state == 0) {
                // Reaching idle re-arms the one-shot lock and cancel snap-backs for the next
                // gesture.
                mLockCallCount = 0;
                mCancelCallCount = 0;
                locked = false;
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The helper moves the handler itself; the mic button and its layout follow only
            // vertically.
            mMicButton.setY(top);
            mMicButtonLayout.setY(top);
            if (mLockView != null) {
                if (locked) {
                    // Once locked, the lock view sits an extra 20dp lower than the handler's
                    // offset.
                    mLockView.setTranslationY(top - mOriginalTop + ProjectUtils.dpToPx(20));
                } else {
                    mLockView.setTranslationY(top - mOriginalTop);
                }
                // Vertical clamping keeps top at or above mOriginalTop's limit, so this is the
                // upward distance.
                animateLockView(changedView, Math.abs(top - mOriginalTop));
                // Because this is nested under the lock-view check, the cancel layout only slides
                // when a lock view is set.
                if (mCancleLayout != null) {
                    mCancleLayout.setTranslationX(left);
                }
            }
            // The absolute left coordinate is compared with CANCEL_DISTANCE, and the counter makes
            // this snap-back run once per gesture.
            if (Math.abs(left) > CANCEL_DISTANCE && mCancelCallCount == 0) {
                mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
                invalidate();
                mCancelCallCount++;
            }
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Top is kept between -LOCK_DISTANCE and mOriginalTop, so the handler never goes below
            // its start. For example, with origin 400 and LOCK_DISTANCE 384, 500 becomes 400 and
            // -450 becomes -384.
            top = Math.max(top, -LOCK_DISTANCE);
            return Math.min(mOriginalTop, top);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // When RTL and left-handed mode agree, the handler moves only left of its origin;
            // otherwise it moves only right. With origin 600, a requested 650 gives 600 in the
            // first case and 650 in the second.
            if (isRtl == leftHandedMode) {
                int paddingLeft = mOriginalLeft;
                return Math.min(paddingLeft, left);
            } else {
                int paddingLeft = mOriginalLeft;
                return Math.max(left, paddingLeft);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // Every release slides the handler back to its origin, whether or not it locked or
            // cancelled.
            mDragHelper.smoothSlideViewTo(releasedChild, mOriginalLeft, mOriginalTop);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // True is passed to defer the settling work. Each step posts another animation frame until
        // the slide finishes.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public CustomViewGroup(Context context) {
        super(context);
        CANCEL_DISTANCE = ProjectUtils.getRealSize(getContext())[0] / 3;
        LOCK_DISTANCE = ProjectUtils.getRealSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        CANCEL_DISTANCE = ProjectUtils.getRealSize(getContext())[0] / 3;
        LOCK_DISTANCE = ProjectUtils.getRealSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CANCEL_DISTANCE = ProjectUtils.getRealSize(getContext())[0] / 3;
        LOCK_DISTANCE = ProjectUtils.getRealSize(getContext())[1] / 5;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setup happens on attach. Child 0 must be the mic layout and child 1 the mic button.
        mDragHelper = ViewDragHelper.create(this, 1.0f, new FantasticDragCallback(this));
        mMicButtonLayout = getChildAt(0);
        mMicButton = getChildAt(1);
        mTouchHandler = new View(getContext());
        // This reuses the mic button's own LayoutParams object, so setting 26dp here also resizes
        // the button.
        ViewGroup.LayoutParams params = mMicButton.getLayoutParams();
        params.width = ProjectUtils.dpToPx(26);
        params.height = ProjectUtils.dpToPx(26);
        mTouchHandler.setLayoutParams(params);
        addView(mTouchHandler);
        // Handedness and direction are read once per attach and then decide the horizontal
        // clamping.
        leftHandedMode = OrientationManager.INSTANCE.isLeftHande();
        isRtl = OrientationManager.INSTANCE.isRtl();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event while dragging is allowed routes all gestures to onTouchEvent
        // instead of the children.
        return canDrag;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During an in-app or GSM call, touches are consumed without reaching the drag helper.
        if (AVSession.hasActiveSession() || ZangiEngine.getInstance().getZangiMediaRoutingService().isInGSMCall()) {
            return true;
        }

        MotionEventCompat.getActionMasked(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // ignore touches repeated within 300 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
                return false;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
        }
        // Every event that passes the debounce, including moves and ups, goes to the helper.
        mDragHelper.processTouchEvent(event);
        return true;
    }

    private void animateLockView(View changedView, int top) {
        // This is pixels per frame, at least 1. For example, LOCK_DISTANCE 384 and 62 frames give
        // 6, so a 300px drag shows frame 50. Once locked, frames count down from mMaxFrame.
        int res = LOCK_DISTANCE / mMaxFrame == 0 ? 1 : LOCK_DISTANCE / mMaxFrame;
        res = locked ? mMaxFrame - top / res : top / res;
        System.out.println("res = " + res);
        if (mLockView != null) {
            mLockView.setFrame(res);
        }
        // Passing LOCK_FRAME latches the lock and slides the handler back once per gesture, for
        // example at frame 50 > 45.
        if (res > LOCK_FRAME && mLockCallCount == 0) {
            locked = true;
            mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
            invalidate();
            mLockCallCount++;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (transparentLayout != null) {
            // The overlay extends past this view's bounds. With size 78, that is 93px on each
            // side, 78px above and 156px below.
            transparentLayout.layout(l - (size + size / 5), t - size, r + (size + size / 5), b + (size * 2));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (transparentLayout != null) {
            transparentLayout.measure(size * 3 - size / 2, size * 3);
        }
        try {
            // The origin is refreshed on every measure. The catch covers measuring before attach,
            // when mMicButton is still null.
            mOriginalLeft = mMicButton.getLeft();
            mOriginalTop = mMicButton.getTop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnEventListener(ViewDragHelper.Callback mOnEventListener) {
        this.mOnEventListener = mOnEventListener;
    }

    public void setCancelLayout(View mCancleLayout) {
        this.mCancleLayout = mCancleLayout;
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public boolean canDrag() {
        return canDrag;
    }

    public void setLockView(LottieAnimationView mLockView) {
        this.mLockView = mLockView;
        // Even an empty listener makes the lock view clickable, so taps on it are consumed there.
        this.mLockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Returns every moved view to the captured origin and clears the lock and cancel state,
     * re-enabling dragging.
     */
    public void reset() {
        mLockCallCount = 0;
        mCancelCallCount = 0;
        canDrag = true;
        locked = false;
        if (mLockView != null) {
            mLockView.setFrame(0);
            mLockView.cancelAnimation();
        }
        if (mMicButton != null) {
            mMicButton.setX(mOriginalLeft);
            mMicButton.setY(mOriginalTop);
        }
        if(mMicButtonLayout != null) {
            mMicButtonLayout.setX(mOriginalLeft);
            mMicButtonLayout.setY(mOriginalTop);
            mMicButtonLayout.setScaleX(1f);
            mMicButtonLayout.setScaleY(1f);
        }
        if(mTouchHandler != null) {
            mTouchHandler.setX(mOriginalLeft);
            mTouchHandler.setY(mOriginalTop);
        }
        if (mCancleLayout != null) {
            mCancleLayout.setTranslationX(0);
            mCancleLayout.setTranslationY(0);
        }
    }

    public void scaleUpMicLayout() {
        ObjectAnimator animator = UIUtils.scaleAnimation(mMicButtonLayout, mMicButtonLayout.getScaleX(), 3.4F, 200);
        // The overshoot interpolator makes the layout bounce past 3.4 before settling.
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    public void scaleDownMicLayout() {
        if(mMicButtonLayout != null) {
            UIUtils.scaleAnimation(mMicButtonLayout, mMicButtonLayout.getScaleX(), 1, 200).start();
        }
    }

    public void createTransparentLayout() {
        // Returns early if an overlay already exists, so repeated calls never add a second one.
        if (transparentLayout != null) {
            return;
        }
        transparentLayout = new FrameLayout(getContext());
        transparentLayout.setBackgroundColor(Color.TRANSPARENT);
        transparentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the overlay corrects the message input only when the conversation's
                // number is blocked, then removes the overlay either way.
                if (bottomSheet.get().checkNumberIsBlocked(bottomSheet.get().getConversation().getE164number())) {
                    bottomSheet.get().correctMessageInput();
                }
                removeTransparentLayout();
            }
        });
        // The overlay goes into the bottom sheet, not this view. requestLayout lets onMeasure and
        // onLayout size it.
        bottomSheet.get().addView(transparentLayout);
        requestLayout();
    }

    public void removeTransparentLayout() {
        if (transparentLayout != null && bottomSheet != null) {
            // The reference is cleared only after the overlay is found and removed as a child of
            // the sheet.
            for (int i = 0; i < bottomSheet.get().getChildCount(); i++) {
                if (bottomSheet.get().getChildAt(i).equals(transparentLayout)) {
                    bottomSheet.get().removeView(transparentLayout);
                    transparentLayout = null;
                    break;
                }
            }
        }
    }
}
