/*
 * Hosts the premium screen. It sets a PremiumActivityView as the content, then fills
 * frame_container with MyPremiumsFragment when PremiumManager.isPremium is true, or with
 * PremiumFragment otherwise.
 */
package com.zalrebex.project.screens.settings.premium

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.screens.sms.AppModeNotifierActivity

class PremiumActivity : AppModeNotifierActivity() {

    private fun replaceFragment(fragment: Fragment) {
        val frgManger = supportFragmentManager
        val transaction = frgManger?.beginTransaction()?.replace(R.id.frame_container, fragment)
        transaction?.commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before replaceFragment, because the transaction targets frame_container,
        // which exists only inside PremiumActivityView.
        setContentView(PremiumActivityView(this))
        if (PremiumManager.isPremium) {
            replaceFragment(MyPremiumsFragment())
        } else {
            replaceFragment(PremiumFragment())
        }
    }
}
