/*
 * Root view for the login activity: a full-screen frame with the app background that holds one
 * child frame with the id R.id.fragment_container, which fragment transactions can use as their
 * target.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import com.zalrebex.project.R

class LoginActivityView(context: Context) : FrameLayout(context) {
    private lateinit var fragmentContainer: FrameLayout

    init {
        setBackgroundResource(R.color.background_color)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createFragmentContainer()
    }

    private fun createFragmentContainer() {
        fragmentContainer = FrameLayout(context)
        // A FragmentManager finds this frame by this id, so the id must stay unique within the
        // activity's view hierarchy.
        fragmentContainer.id =R.id.fragment_container
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fragmentContainer.layoutParams = layoutParams
        this.addView(fragmentContainer)
    }
}
