/*
 * Runnable that slides the conversation screen's search layout back to translationY 0 over 100 ms;
 * a null anywhere in the call chain skips the animation.
 */
package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class CloseSearchBarRunnable(private val view: ConversationView): Runnable {
    override fun run() {
        view.conversationScreen?.searchLayout?.animate()?.setDuration(100)?.translationY(0f)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    super.onAnimationEnd(animator)
                    // The flag is read only once the animation ends, so its value at that moment
                    // decides whether both views are hidden.
                    if (view._closeWithContactList) {
                        view.conversationScreen?.searchLayout?.visibility = View.GONE
                        view.conversationScreen?.contactFilterListView?.visibility = View.GONE
                    }
                }
            })
    }
}
