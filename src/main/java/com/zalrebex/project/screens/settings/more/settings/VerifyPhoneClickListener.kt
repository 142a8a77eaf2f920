/*
 * A single shared click listener that ignores the clicked view and asks the screen service to show
 * VerifayPhoneNumberFR.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.view.View
import com.zalrebex.project.screens.BaseScreen

object VerifyPhoneClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        BaseScreen.getScreenService().showFragment(VerifayPhoneNumberFR::class.java)
    }
}
