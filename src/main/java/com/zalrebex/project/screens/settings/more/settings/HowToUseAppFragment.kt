/*
 * Hosts the usage guide screen. On view creation it builds a HowToUseAppScreen from the fragment's
 * context, sizes it to fill the container and returns it as the fragment's view.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.zalrebex.project.screens.BaseScreen

class HowToUseAppFragment : BaseScreen() {
    private var ui: HowToUseAppScreen? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The non-null assertion throws if the fragment has no context when its view is created.
        ui = HowToUseAppScreen(context!!)

        ui?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        return ui
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val TAG = "HowToUseZangiFragment"
    }

}
