/*
 * Plays queued view animations for a block-style API. An animate call stores duration, delay and
 * spring settings on ZView, runs the caller's block with ZView.animationMode set, then drains
 * ZView.animations and starts one Android animation for each queued AnimationValue. Frame changes
 * become scale animations that grow, shrink or collapse the view, and may be followed by spring
 * moves of its origin. Alpha and background color changes use AlphaAnimation and ValueAnimator.
 * Each started animation reports through a completion lambda, and a shared counter calls the
 * caller's completion when the last one ends.
 */
package com.zalrebex.project.core.ZFramework

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.utils.Log

/**
 * A singleton, so its lock and the ZView settings it writes are shared by every caller in the
 * process.
 */
object AnimationManager {
    /**
     * This lock is held by startAnimations and both getViewAnimation overloads, so a lookup never
     * sees the queue while it is being drained.
     */
    var syncObj = Any()

    /**
     * Shrinks the view to nothing about its own center on both axes. fillAfter keeps it collapsed
     * after the end, and the view is not restored afterwards.
     */
    private fun hideViewWithXYScale(view: View, duration: Long, delay: Long, completion: (isFinished: Boolean) -> Unit) {
        val scale = ScaleAnimation(
            1f, 0f,
            1f, 0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        scale.fillAfter = true
        scale.duration = duration
        // startOffset holds the animation at its first frame for the block's delay, in
        // milliseconds, before it begins to scale.
        scale.startOffset = delay
        scale.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                completion(true);
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
        view.startAnimation(scale);
    }

    /**
     * Collapses the width to zero, anchored at the left edge (pivot x 0). Afterwards it hides the
     * view by alpha and undoes the collapsed scale.
     */
    private fun hideViewWithXScale(view: View, duration: Long, delay: Long, completion: (isFinished: Boolean) -> Unit) {
        val scale = ScaleAnimation(
            1f, 0f,
            1f, 1f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        scale.fillAfter = true
        scale.duration = duration
        scale.startOffset = delay
        scale.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {

            }

            // The completion runs before alpha is set to 0, so code in it still sees the view's
            // old alpha.
            override fun onAnimationEnd(animation: Animation?) {
                completion(true);
                view.alpha = 0f

                // A zero-duration 0-to-1 scale replaces the collapsed transform that fillAfter
                // kept. The view returns to full width, and alpha 0 is what keeps it hidden.
                val scaleAnim = ScaleAnimation(
                    0f, 1f,
                    1f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f
                )
                scaleAnim.duration = 0
                view.startAnimation(scaleAnim)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        });
        view.startAnimation(scale)
    }

    /**
     * Collapses the height to zero, anchored at the bottom edge (pivot y 1.0). fillAfter leaves it
     * collapsed.
     */
    private fun hideViewWithYScale(view: View, duration: Long, delay: Long, completion: (isFinished: Boolean) -> Unit) {
        val scale = ScaleAnimation(
            1f, 1f,
            1f, 0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        scale.fillAfter = true
        scale.duration = duration
        scale.startOffset = delay
        scale.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                completion(true);
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        });
        view.startAnimation(scale);
    }

    /**
     * Fades the background between two colors by driving an int ValueAnimator from the start
     * color's int form to the target's value.
     */
    private fun startBackgroundColorAnimation(value: AnimationValue, completion: (isFinished: Boolean) -> Unit) {
        // startAnimations only passes entries whose target is a View, so this cast holds. The two
        // safe casts below pick which setter receives each frame.
        val view = value.viewForAnimation as View
        val zView = value.viewForAnimation as? ZView
        val zAnimationView = value.viewForAnimation as? ZAnimationView
        val color = value.value as UIColor

        val colorAnimation = ValueAnimator()
        colorAnimation.setIntValues((value.fromValue as UIColor).toInt(), color.value)
        // ArgbEvaluator blends alpha, red, green and blue separately. A plain int evaluator would
        // pass through unrelated colors.
        colorAnimation.setEvaluator(ArgbEvaluator())
        colorAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val uiColor = UIColor(valueAnimator.animatedValue as Int)
                // A view that is both kinds gets both setters. A view that is neither still
                // animates, but nothing on it changes.
                zView?.setBackgroundColor(uiColor)
                zAnimationView?.backgroundColor = uiColor
            }
        })
        colorAnimation.addListener(getListener(completion));
        // Only the duration is applied here; the delay is not set on this animator.
        colorAnimation.duration = value.duration;
        colorAnimation.start()
    }

    /**
     * Adapts an Animator to the completion lambda: a normal end reports true and a cancel reports
     * false.
     */
    private fun getListener(completion: (isFinished: Boolean) -> Unit) : Animator.AnimatorListener {
        return object : Animator.AnimatorListener {

            override fun onAnimationStart(animator: Animator?) {

            }

            override fun onAnimationEnd(animator: Animator?) {
                completion(true)
            }

            override fun onAnimationCancel(animator: Animator?) {
                completion(false)
            }

            override fun onAnimationRepeat(animator: Animator?) {

            }
        }
    }

    /**
     * Returns the start x scale for a frame change, so that a view laid out at its new width first
     * appears at its old width.
     */
    private fun getScaleX(value: AnimationValue) : Float {
        val newWidth = (value.value as CGRect).size.width
        val prevWidth = (value.fromValue as CGRect).size.width

        if (newWidth > prevWidth) {
            if (prevWidth != 0f) {
                // The start scale is prev/new, so the view at its new width starts at its old one.
                // Worked example: growing from 100 to 400 wide gives 100/400 = 0.25, and shrinking
                // from 100 to 25 gives 100/25 = 4. A zero previous width gives 0, and an unchanged
                // width gives 1.
                return (prevWidth / newWidth)
            }
            return 0f
        } else if (newWidth < prevWidth) {
            // Callers only reach this with a non-zero new width, so the division cannot be by zero
            // here.
            return (prevWidth / newWidth)
        }

        return 1f
    }

    /**
     * Mirrors getScaleX for heights and is always called together with it.
     */
    private fun getScaleY(value: AnimationValue) : Float {
        val newHeight = (value.value as CGRect).size.height
        val prevHeight = (value.fromValue as CGRect).size.height

        if (newHeight > prevHeight) {
            if (prevHeight != 0f) {
                // The same formula as getScaleX, applied to heights: growing from 40 to 80 gives
                // 0.5, and shrinking from 40 to 10 gives 4.
                return (prevHeight / newHeight)
            }
            return 0f
        } else if (newHeight < prevHeight) {
            return (prevHeight / newHeight)
        }

        return 1f
    }

    /**
     * Grows the view from the given start scales to 1.1, pivoting on the parent's horizontal
     * center and bottom. It then settles back to 1 in 200 ms about its own center, and then hands
     * off to endScaleAnimation.
     */
    private fun scaleUpView(view: View, fromScaleX: Float, fromScaleY: Float, duration: Long, delay: Long, completion: (isFinished: Boolean) -> Unit, value: AnimationValue, needDamping: Boolean) {
        val rect = value.value as CGRect
        val prevRect = value.fromValue as CGRect

        // fromScaleX can be above 1 when the width grows but the height shrinks, for example 40 to
        // 10 gives y scale 4, so this may shrink on one axis.
        val scale = ScaleAnimation(
            fromScaleX, 1.1f,
            fromScaleY, 1.1f,
            Animation.RELATIVE_TO_PARENT, 0.5f,
            Animation.RELATIVE_TO_PARENT, 1.0f
        )
        // fillAfter holds the view at 1.1 until scaleReverse replaces it, which avoids a jump back
        // to 1 between the two phases.
        scale.fillAfter = true
        scale.duration = duration
        scale.startOffset = delay
        scale.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // This runs after the first phase ends, so the bounce adds 200 ms to the block's
                // duration.
                val scaleReverse = ScaleAnimation(
                    1f + 0.1f, 1f,
                    1f + 0.1f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
                scaleReverse.duration = 200L;
                scaleReverse.setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationStart(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        endScaleAnimation(
                            rect,
                            prevRect,
                            completion,
                            value,
                            view,
                            needDamping
                        );
                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }
                });
                view.startAnimation(scaleReverse)
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        });
        view.startAnimation(scale);
    }

    /**
     * Animates from the start scales to 1 about the view's center, then hands off to
     * endScaleAnimation.
     */
    private fun scaleDownView(view: View, fromScaleX: Float, fromScaleY: Float, duration: Long, delay: Long, completion: (isFinished: Boolean) -> Unit, value: AnimationValue, needDamping: Boolean) {
        val rect = value.value as CGRect
        val prevRect = value.fromValue as CGRect

        // With no size change on either axis there is nothing to scale, so it goes straight to the
        // end step without waiting for the delay.
        if (fromScaleX == 1f && fromScaleY == 1f) {
            endScaleAnimation(rect, prevRect, completion, value, view, needDamping)
        } else {
            val scale = ScaleAnimation(
                fromScaleX, 1f,
                fromScaleY, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
            scale.duration = duration
            scale.startOffset = delay
            scale.fillAfter = true
            scale.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    endScaleAnimation(rect, prevRect, completion, value, view, needDamping)
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }
            });
            view.startAnimation(scale);
        }
    }

    /**
     * Finishes a frame change. Without damping it completes at once. With damping it springs the
     * origin along whichever axes changed, using the same split as startFrameAnimationWithDamping.
     */
    private fun endScaleAnimation(rect: CGRect, prevRect: CGRect, completion: (isFinished: Boolean) -> Unit, value: AnimationValue, view: View, needDamping: Boolean) {
        if (!needDamping) {
            completion(true)
            return
        } else {
            if (rect.origin.y != prevRect.origin.y) {
                if (rect.origin.x != prevRect.origin.x) {
                    dampingZAnim(value, view, completion)
                } else {
                    dampingYAnim(value, view, completion)
                }
            } else if (rect.origin.x != prevRect.origin.x) {
                dampingXAnim(value, view, completion)
            } else {
                completion(true)
            }
        }
    }

    /**
     * Spring path for frame changes. An unchanged size becomes pure spring moves, a non-zero size
     * scales and then springs, and a zero width or height collapses the view without any spring.
     */
    private fun startFrameAnimationWithDamping(value: AnimationValue, completion: (isFinished: Boolean) -> Unit) {
        val view = value.viewForAnimation as View;

        val rect = value.value as CGRect
        val prevRect = value.fromValue as CGRect
        val springWithDamping = value.springWithDamping;

        // A GONE view is not animated at all, and its completion reports true at once.
        if (view.visibility == View.GONE) {
            completion(true)
            return
        }

        // When the size is unchanged, only the origin moves: both x and y changed goes to
        // dampingZAnim, only y to dampingYAnim, only x to dampingXAnim.
        if (rect.size.width == prevRect.size.width && rect.size.height == prevRect.size.height) {
            if (rect.origin.y != prevRect.origin.y) {
                if (rect.origin.x != prevRect.origin.x) {
                    dampingZAnim(value, view, completion)
                } else {
                    dampingYAnim(value, view, completion)
                }
                return
            }
            if (rect.origin.x != prevRect.origin.x) {
                dampingXAnim(value, view, completion)
                return
            }
            completion(true)
            return
        }

        // Only width is compared to pick up or down. A view that widens while getting shorter
        // still goes through scaleUpView.
        if (rect.width != 0f && rect.height != 0f) {
            if (rect.width > prevRect.width) {
                scaleUpView(view, getScaleX(value), getScaleY(value), value.duration, value.delay, completion, value, true)
            } else {
                scaleDownView(view, getScaleX(value), getScaleY(value), value.duration, value.delay, completion, value, true)
            }
        } else if (rect.width == rect.height) {
            hideViewWithXYScale(view, value.duration, value.delay, completion)
        } else if (rect.width == 0f) {
            hideViewWithXScale(view, value.duration, value.delay, completion)
        } else {
            hideViewWithYScale(view, value.duration, value.delay, completion)
        }
    }

    /**
     * Springs x and y together toward the new origin.
     */
    private fun dampingZAnim(value: AnimationValue, view: View, completion: (isFinished: Boolean) -> Unit) {
        // The x and y springs run together, and the completion runs once, when the second ends.
        var springs = 2
        // With springs starting at 2, the first end leaves 1 and calls nothing; the second reaches
        // 0 and passes its own flag to completion.
        val springEnded: (isFinished: Boolean) -> Unit = { isFinished -> if (--springs == 0) completion(isFinished) }
        dampingXAnim(value, view, springEnded)
        dampingYAnim(value, view, springEnded)
    }

    /**
     * Springs the view's Y property, its top plus translation, to the target origin y, starting
     * with the block's initial velocity.
     */
    private fun dampingYAnim(value: AnimationValue, view: View, completion: (isFinished: Boolean) -> Unit) {
        val rect = value.value as CGRect

        // Each call creates a new SpringAnimation. The completion is tied only to this instance.
        val springAnimation = SpringAnimation(view, DynamicAnimation.Y);
        val springForce = createAndGetSpringForce(value.springWithDamping);
        springForce.setFinalPosition(rect.origin.y);
        springAnimation.setSpring(springForce);
        startSpringAnimation(springAnimation, value.initialSpringVelocity, completion);
    }

    /**
     * Same as dampingYAnim but on the X property, toward the target origin x.
     */
    private fun dampingXAnim(value: AnimationValue, view: View, completion: (isFinished: Boolean) -> Unit) {
        val rect = value.value as CGRect

        val springAnimation = SpringAnimation(view, DynamicAnimation.X);
        val springForce = createAndGetSpringForce(value.springWithDamping);
        springForce.setFinalPosition(rect.origin.x);
        springAnimation.setSpring(springForce);
        startSpringAnimation(springAnimation, value.initialSpringVelocity, completion);
    }

    /**
     * Fades in when the target alpha is exactly 1, and otherwise fades out. A target of 0.5 still
     * plays 1 to 0 and then snaps to 0.5 at the end.
     */
    private fun startAlphaAnimation(value: AnimationValue, completion: (isFinished: Boolean) -> Unit) {
        val view = value.viewForAnimation as View
        val alpha = value.value as Float

        val anim: AlphaAnimation;
        if (alpha == 1f) {
            anim = AlphaAnimation(0f, 1f);
        } else {
            anim = AlphaAnimation(1f, 0f);
        }
        anim.duration = value.duration;
        anim.startOffset = (value.delay);
        anim.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {
                // The animation's alpha is applied on top of the view's own alpha. Raising the
                // view to 1 at the start keeps a fade-in of a view left at 0 from staying
                // invisible.
                if (alpha == 1f) {
                    view.alpha = alpha;
                }
            }

            override fun onAnimationEnd(animation: Animation?) {
                // AlphaAnimation does not change the view's alpha property, so the final value is
                // written here, or the view would jump back when the animation ends.
                view.alpha = alpha;
                completion(true);
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        });
        view.startAnimation(anim);
    }

    /**
     * Picks the spring path when springWithDamping is below 1, and otherwise the plain scale or
     * collapse path with no spring at the end.
     */
    private fun startFrameAnimation(value: AnimationValue, completion: (isFinished: Boolean) -> Unit) {
        val view = value.viewForAnimation as View;
        val rect = value.value as CGRect;
        val prevRect = value.fromValue as CGRect

        // Values of 1 or more take the plain path. This includes the default of 1 that
        // startAnimations restores.
        if (value.springWithDamping < 1) {
            startFrameAnimationWithDamping(value, completion);
        } else {
            if (rect.width != 0f && rect.height != 0f) {
                if (rect.width > prevRect.width) {
                    scaleUpView(view, getScaleX(value), getScaleY(value), value.duration, value.delay, completion, value, false)
                } else {
                    scaleDownView(view, getScaleX(value), getScaleY(value), value.duration, value.delay, completion, value, false);
                }
            } else {
                if (rect.width == rect.height) {
                    hideViewWithXYScale(view, value.duration, value.delay, completion)
                } else if(rect.width == 0f) {
                    hideViewWithXScale(view, value.duration, value.delay, completion);
                } else {
                    hideViewWithYScale(view, value.duration, value.delay, completion);
                }
            }
        }
    }

    /**
     * Starts a spring and reports its end through the completion lambda.
     */
    private fun startSpringAnimation(anim: SpringAnimation, initialVelocity: Float, completion: (isFinished: Boolean) -> Unit) {
        // The velocity is multiplied by 100 before it is used, for example 1 becomes 100 in the
        // property's units per second.
        anim.setStartVelocity(initialVelocity * 100)
        anim.addEndListener(object : DynamicAnimation.OnAnimationEndListener{
            // true is reported whether or not the spring was canceled, so a spring never marks the
            // block as unfinished.
            override fun onAnimationEnd(animation: DynamicAnimation<*>?, canceled: Boolean, value: Float, velocity: Float) {
                completion(true);
            }
        });
        anim.start();
    }

    /**
     * Builds a spring with stiffness 200 and the given damping ratio. Below 1 the spring
     * overshoots and bounces before settling, and SpringForce rejects a negative ratio.
     */
    private fun createAndGetSpringForce(damping: Float) : SpringForce {
        val springForce = SpringForce();
        springForce.setStiffness(200f);
        springForce.setDampingRatio(damping);
        return springForce;
    }

    /**
     * Drains the queue under the lock and starts each entry. count starts at the queue size, and
     * each completion lowers it. When count reaches 0 the caller's completion runs once, with
     * false if any animation reported false.
     */
    private fun startAnimations(completion: ((isFinished: Boolean) -> Unit)? = null) {
        synchronized(syncObj) {
            var count = ZView.animations.size
            var mainResult = true
            // A block that queued nothing still completes, once its duration and delay have passed.
            if (count == 0) {
                // For example, a 0.3 s duration and a 0.1 s delay give a 400 ms wait on the main
                // looper before completion(true).
                Handler(Looper.getMainLooper()).postDelayed({ completion?.invoke(true) }, ZView.duration + ZView.delay)
            }

            // Always takes the head and then removes it, so the loop ends when the queue is empty.
            // Entries added during the loop are drained too.
            while (ZView.animations.size > 0) {
                val value = ZView.animations[0]
                val view = value.viewForAnimation as? View

                if (view == null) {
                    Log.e("AnimationManager", "Animation not support this type of view");
                    // drop the unsupported entry so the loop can move on
                    ZView.animations.remove(value)
                    continue;
                }
                when (value.animationTarget) {
                    AnimationTarget.frame -> startFrameAnimation(value) { isFinished ->
                        count--;
                        if (!isFinished) {
                            mainResult = false;
                        }
                        if (count == 0) {
                            completion?.invoke(mainResult)
                        }
                    }
                    AnimationTarget.alpha -> startAlphaAnimation(value) { isFinished ->
                        count--;
                        if (!isFinished) {
                            mainResult = false;
                        }
                        if (count == 0) {
                            completion?.invoke(mainResult)
                        }
                    }
                    AnimationTarget.backgroundColor -> startBackgroundColorAnimation(value) { isFinished ->
                        count--;
                        if (!isFinished) {
                            mainResult = false;
                        }
                        if (count == 0) {
                            completion?.invoke(mainResult)
                        }
                    }

                    else -> {
                        // An unknown target counts as done at once. If it is the last one left,
                        // the caller's completion gets false.
                        count--;
                        if (count == 0) {
                            completion?.invoke(false);
                        }
                        Log.e("AnimationManager", "Animation is not exist")
                    }
                }
                ZView.animations.remove(value)
            }

            //Reset Parameters
            ZView.duration = 0;
            ZView.delay = 0;
            ZView.springWithDamping = 1f;
            ZView.initialSpringVelocity = 1f;
            ZView.animations.clear();
        }
    }

    /**
     * The order matters. The flag is set before the caller's block runs, the queue is drained
     * while it is still set, and it is cleared only after startAnimations returns.
     */
    private fun startAnimationBlock(animations: () -> Unit, completion: ((isFinished: Boolean) -> Unit)? = null) {
        ZView.animationMode = true;
        animations();
        startAnimations(completion);
        ZView.animationMode = false
    }

    /**
     * Returns a new list with the queued entries for this view, matched by View equality. Later
     * changes to the queue do not affect it.
     */
    fun getViewAnimation(view: View) : MutableList<AnimationValue> {
        val mutableList: MutableList<AnimationValue> = mutableListOf()
        synchronized(syncObj) {
            for (animation in ZView.animations) {
                if (animation.viewForAnimation == view) {
                    mutableList.add(animation)
                }
            }
        }
        return mutableList;
    }

    /**
     * Returns the first queued entry for this view and target, or null if none is queued.
     */
    fun getViewAnimation(view: View, target: AnimationTarget) : AnimationValue? {
        synchronized(syncObj) {
            for (animation in ZView.animations) {
                if (animation.viewForAnimation == view && animation.animationTarget == target) {
                    return animation;
                }
            }
            return null;
        }
    }

    /**
     * Converts seconds to milliseconds, for example 0.25 becomes 250. Delay and spring settings
     * keep their current values, which are the reset defaults after any earlier drain.
     */
    fun animate(duration: Float, animations: () -> Unit, completion: ((isFinished: Boolean) -> Unit)? = null) {
        ZView.duration = (duration * 1000).toLong()
        startAnimationBlock(animations, completion);
    }

    /**
     * Same conversion for duration and delay. The options list is accepted but not read here.
     */
    fun animate(duration: Float, delay: Float, options: MutableList<String> = mutableListOf(), animations: () -> Unit, completion: ((isFinished: Boolean) -> Unit)? = null) {
        ZView.duration = (duration * 1000).toLong();
        ZView.delay = (delay * 1000).toLong();
        startAnimationBlock(animations, completion)
    }

    /**
     * Also stores the spring settings. A springWithDamping below 1 makes frame changes spring
     * their origin, and initialSpringVelocity is scaled by 100 when a spring starts.
     */
    fun animate(duration: Float, delay: Float, springWithDamping: Float, initialSpringVelocity: Float, animations: () -> Unit, completion: ((isFinished: Boolean) -> Unit)? = null) {
        ZView.duration = (duration * 1000).toLong();
        ZView.delay = (delay * 1000).toLong();
        ZView.springWithDamping = springWithDamping;
        ZView.initialSpringVelocity = initialSpringVelocity;
        startAnimationBlock(animations, completion);
    }
}
