/*
 * Hosts a phone-verification view and acts as its delegate. When the view reports the verify
 * click, the fragment opens the registration activity and stores true under
 * "verifyPhoneNumberIcon" in the configuration service.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalrebex.project.Engine
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.register.RegistrationActivity

class VerifayPhoneNumberFR : BaseScreen(), ScreenVerifayPhoneNumberFr.ScreenVerifyPhoneNumberFrDelegate {
    override fun clickVerifyPhoneNUmber() {
        val intent = Intent(context, RegistrationActivity::class.java)
        startActivity(intent)
        Engine.getInstance().configurationService.putBoolean("verifyPhoneNumberIcon", true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needs an attached context; the view is built in code rather than inflated, and setting
        // its delegate routes clicks to clickVerifyPhoneNUmber.
        val frView = ScreenVerifayPhoneNumberFr(context!!)
        frView.delegate = this
        return frView
    }

    override fun onDestroyView() {
         super.onDestroyView()
    }
}
