/*
 * Animates a view from a start rectangle to a target rectangle with AndroidX spring animations. It
 * reads both rectangles, the view and the spring settings from an AnimationValue whose untyped
 * fields must hold CGRect and View. startAnimation finishes at once for a gone view or for equal
 * rectangles. Otherwise prepareForAnimation replaces a zero start size with 1, and then one spring
 * starts for each of Y, X, width scale and height scale that differs. Every spring's end listener
 * calls completed, which runs the view's finish hook and the completion callback only for the
 * first spring to end.
 */
package com.zalrebex.project.core.ZFramework

import android.view.View

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import com.zalrebex.project.core.gifs.CGRect

class FrameAnimation(var animation: AnimationValue) {
    var completion: ((flag: Boolean) -> Unit)? = null
    /**
     * Cleared by the first completed call; up to four springs can end, and only the first end
     * reports.
     */
    private var needToCallCompletition = true

    private fun getScale (numerator:Float, denominator:Float):Float {
        return numerator/denominator
    }

    private fun getScaleX(): Float {
        return value.minX
    }

    private fun getScaleY(): Float {
        return value.minY
    }
    private fun getScaleHeight(): Float{
        return getScale(value.height, fromValue.height)
    }
    private fun getScaleWidth(): Float {
        return getScale(value.width, fromValue.width)
    }


    /**
     * Cast again on every access; a start value that is not a CGRect makes the cast throw.
     */
    private val fromValue: CGRect
        get() = animation.fromValue as CGRect

    private val view : View
        get() = animation.viewForAnimation  as View

    private val value: CGRect
        get() = animation.value as CGRect

    private fun completed() {
        if (!needToCallCompletition) {
            return
        }
        setFrameToView()
        needToCallCompletition = false
        completion?.invoke(true)
    }

    private fun createAndGetSpringForce(property: DynamicAnimation.ViewProperty): SpringForce {
        val springForce = SpringForce()
        // Stiffness is fixed; only the damping ratio comes from the AnimationValue.
        springForce.stiffness = 200f
        springForce.dampingRatio = animation.springWithDamping
        // The property's end value: the target x or y, or a size ratio, so a width going from 100
        // to 50 gives 0.5.
        springForce.finalPosition = getDampingRatio(property)
        return  springForce
    }

    // Final position for the property: target x/y, or the scale factor for width/height
    private fun getDampingRatio(property: DynamicAnimation.ViewProperty): Float {
        return when (property) {
            SpringAnimation.X -> {
                getScaleX()
            }
            SpringAnimation.SCALE_X -> {
                getScaleWidth()
            }
            SpringAnimation.SCALE_Y -> {
                getScaleHeight()
            }
            else -> {
                // Y, and any other property, ends at the target minY.
                getScaleY()
            }
        }
    }

    private fun prepareForAnimation() {
        val viewForAnimation = animation.viewForAnimation as? ZView
        val animationView = animation.viewForAnimation as? ZAnimationView
        if ((fromValue.width != value.width) && (fromValue.width == 0.0f)) {
            viewForAnimation?.prepareForAnimation()
            animationView?.prepareForAnimation()
            if (fromValue.width == 0.0f) {
                // Setting a zero start size to 1 means getScale divides by 1 rather than zero, so
                // a width going from 0 to 200 gives a scale target of 200.
                fromValue.size.width = 1.0f
            }
            if (fromValue.height == 0.0f) {
                fromValue.size.height = 1.0f
            }

        } else if (fromValue.height != value.height && fromValue.height == 0.0f) {
            viewForAnimation?.prepareForAnimation()
            animationView?.prepareForAnimation()
            if (fromValue.width == 0.0f) {
                fromValue.size.width = 1.0f
            }
            if (fromValue.height == 0.0f) {
                fromValue.size.height = 1.0f
            }
        }
    }

    private fun setFrameToView() {
        val viewForAnimation = animation.viewForAnimation as? ZView
        val animationView = animation.viewForAnimation as? ZAnimationView
        viewForAnimation?.onAnimationFinished(animation)
        animationView?.onAnimationFinished(animation)
    }

    private fun startTranslateAnimation() {
        // Only properties that differ get a spring, so a pure move starts at most two springs.
        if (value.origin.y != fromValue.origin.y) {
            startTranslateAnimation(SpringAnimation.Y)
        }

        if (value.origin.x != fromValue.origin.x) {
            startTranslateAnimation(SpringAnimation.X)
        }

        if (value.width != fromValue.width) {
            startTranslateAnimation(SpringAnimation.SCALE_X)
        }

        if (value.height != fromValue.height) {
            startTranslateAnimation(SpringAnimation.SCALE_Y)
        }
    }

    fun startAnimation() {
        // A gone view is not animated, but it still runs the finish hook and reports completion
        // with true.
        if (view.visibility == View.GONE) {
            completed()
            return
        }
        // Equality here is CGRect's own equals; equal rectangles finish without starting any
        // spring.
        if (fromValue == value) {
            completed()
            return
        }
        prepareForAnimation()
        startTranslateAnimation()
    }

    private fun startTranslateAnimation(property: DynamicAnimation.ViewProperty) {
        val translateAnimation = SpringAnimation(view, property)
        translateAnimation.spring = createAndGetSpringForce(property)
        translateAnimation.setStartVelocity(animation.initialSpringVelocity)
        translateAnimation.addEndListener(object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: DynamicAnimation<out DynamicAnimation<*>?>?,
                canceled: Boolean,
                value: Float,
                velocity: Float
            ) {
                // Called whether the spring ended or was canceled; the guard in completed keeps
                // later ends silent.
                completed()
            }
        })
        translateAnimation.start()
    }
}
