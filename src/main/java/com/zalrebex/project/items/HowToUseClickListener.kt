/*
 * Shared click listener that ignores the clicked view and asks BaseScreen's screen service to show
 * HowToUseAppFragment.
 */
package com.zalrebex.project.items

import android.view.View

import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.HowToUseAppFragment

object HowToUseClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        BaseScreen.getScreenService().showFragment(HowToUseAppFragment::class.java)
    }

}
