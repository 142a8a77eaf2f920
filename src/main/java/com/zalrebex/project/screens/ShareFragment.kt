/*
 * Inflates the share prompt and wires its four buttons. Each button saves the next prompt state
 * through the host's IRateShareInviteActivity and then finishes the activity. Share and "no
 * thanks" both record STATE_INVITE with isLater false, so the invite prompt comes next. Close and
 * later record STATE_SHARE with isLater true, so this prompt can come back. setInterface must be
 * called before any tap, because every handler uses the interface with !!.
 */
package com.zalrebex.project.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.R

/**
 * The "tell your friends" prompt that follows the rate prompt: sharing opens the system share
 * sheet with the app's store link and moves on to the invite prompt; close and later keep it for
 * another time.
 */
class ShareFragment : BaseScreen() {

    private var mIRateShareInviteActivity: IRateShareInviteActivity? = null

    init {
        screenId = ShareFragment::class.java.canonicalName
        screenType = BaseScreen.SCREEN_TYPE.R_SH_IN_SHARE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.screen_share_fragment, container, false)
        view.findViewById<View>(R.id.btn_functional).setOnClickListener {
            // The state is saved before the chooser opens, so this step counts even if the user
            // backs out of the share sheet.
            mIRateShareInviteActivity!!.saveState(RateShareInviteActivity.STATE_INVITE, System.currentTimeMillis(), false)
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            // The store address is built from the running package name, so it follows the app's
            // id.
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_in_profile_desctiption_text) +
                    " http://play.google.com/store/apps/details?id=" + requireActivity().packageName)
            startActivity(Intent.createChooser(share, getString(R.string.share_in_profile_text)))
            activity?.finish()
        }
        // Close and later share one listener, so both record the same state.
        val later = View.OnClickListener {
            mIRateShareInviteActivity!!.saveState(RateShareInviteActivity.STATE_SHARE, System.currentTimeMillis(), true)
            activity?.finish()
        }
        view.findViewById<View>(R.id.close_rate_share_invite_screen).setOnClickListener(later)
        view.findViewById<View>(R.id.btn_later).setOnClickListener(later)
        view.findViewById<View>(R.id.no_tanks).setOnClickListener {
            mIRateShareInviteActivity!!.saveState(RateShareInviteActivity.STATE_INVITE, System.currentTimeMillis(), false)
            activity?.finish()
        }
        return view
    }

    fun setInterface(mIRateShareInviteActivity: IRateShareInviteActivity?) {
        this.mIRateShareInviteActivity = mIRateShareInviteActivity
    }
}
