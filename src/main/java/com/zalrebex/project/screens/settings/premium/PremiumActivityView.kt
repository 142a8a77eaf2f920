/*
 * Builds the premium screen's layout in code: a full-size FrameLayout holding one full-size child
 * with the id R.id.frame_container, where fragments are swapped.
 */
package com.zalrebex.project.screens.settings.premium

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zalrebex.project.R

class PremiumActivityView : FrameLayout {

    private lateinit var fragmentContainer: FrameLayout

    constructor(context: Context) : super(context) {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createFragmentContainer()
    }

    private fun createFragmentContainer() {
        fragmentContainer = FrameLayout(context)
        // Both PremiumActivity and PremiumFragment find the container by this id when replacing
        // fragments.
        fragmentContainer.id = R.id.frame_container
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        fragmentContainer.layoutParams = layoutParams
        addView(fragmentContainer)
    }
}
