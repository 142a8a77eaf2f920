/*
 * Slides and fades the conversation screen as the animation runs: at value v, translationX is
 * width / 2 * v and alpha is 1 - 2v.
 */
package com.zalrebex.project.screens.sms

import android.animation.ValueAnimator

internal class OnCreateAnimatorUpdateListener(
    private val width: Int,
    private val conversationView: ConversationView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val currentValue = animator.animatedValue as Float
        conversationView.conversationScreen?.run {
            // width / 2 is integer division: width 1081 at v 0.5 gives 540 * 0.5 = 270, with alpha
            // 0.
            translationX = this@OnCreateAnimatorUpdateListener.width / 2 * currentValue
            alpha = 1.0f - currentValue * 2
        }
    }
}
