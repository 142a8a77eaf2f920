/*
 * Reacts to a closing animation of the contact info screen. At start it clears the scroll view
 * background when isMakeAnimation is set. At the end it resets the layer types of the contact
 * image and parent layout and finishes the host activity.
 */
package com.zalrebex.project.screens.contacts

import android.animation.Animator
import android.graphics.Color
import android.view.View

class CloseAnimatorListener constructor (private val isMakeAnimation: Boolean, private val view: ContactInfoFragmentView) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        view.contactImage?.setLayerType(View.LAYER_TYPE_NONE, null)
        view.parentLayoutV?.setLayerType(View.LAYER_TYPE_NONE, null)
        view.activity?.finish()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        if (isMakeAnimation) {
            view.nestedScrollView?.setBackgroundColor(Color.TRANSPARENT)
        }
    }
}
