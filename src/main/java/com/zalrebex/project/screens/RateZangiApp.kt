/*
 * Shows the rate prompt and turns each of its four buttons into a saved state through the
 * interface given by setInterface, then finishes the host activity. The rate button and the
 * no_tanks view move on to share without counting a 'later'. Close and later keep the rate state
 * and add to the 'later' count, so the same prompt comes back until that count moves it on. The
 * rate button also opens the app's store page.
 */
package com.zalrebex.project.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log

class RateZangiApp : BaseScreen() {

    private val TAG = RateZangiApp::class.java.canonicalName

    private var mIRateShareInviteActivity: IRateShareInviteActivity? = null

    init {
        screenId = TAG
        screenType = BaseScreen.SCREEN_TYPE.R_SH_IN_RATE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.screen_rate_fragment, container, false)
        val btnFunc: View = view.findViewById(R.id.btn_functional)
        btnFunc.setOnClickListener {
            // The state is saved before the store page is opened, so it is stored even when no
            // activity can handle the link.
            mIRateShareInviteActivity!!.saveState(RateShareInviteActivity.STATE_SHARE, System.currentTimeMillis(), false)
            rateApplication(activity)
            activity?.finish()
        }
        val close: View = view.findViewById(R.id.close_rate_share_invite_screen)
        close.setOnClickListener(View.OnClickListener {
            mIRateShareInviteActivity!!.saveState(RateShareInviteActivity.STATE_RATE, System.currentTimeMillis(), true)
            activity?.finish()
        })
        val btnCancel: View = view.findViewById(R.id.btn_later)
        btnCancel.setOnClickListener(View.OnClickListener {
            mIRateShareInviteActivity!!.saveState(RateShareInviteActivity.STATE_RATE, System.currentTimeMillis(), true)
            activity?.finish()
        })
        val noTankLaoyt: View = view.findViewById<View>(R.id.no_tanks)
        noTankLaoyt.setOnClickListener(View.OnClickListener {
            mIRateShareInviteActivity!!.saveState(RateShareInviteActivity.STATE_SHARE, System.currentTimeMillis(), false)
            activity?.finish()
        })
        return view
    }

    private fun rateApplication(activity: Activity?) {
        // The store URL is built from the host's package name, and activity must not be null here.
        val uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity!!.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivityForResult(goToMarket, 100)
            // This line is reached only when the store intent starts without
            // ActivityNotFoundException. The activity's onCreate checks this flag together with
            // the rate state.
            Engine.getInstance().storageService.setSettings(Constants.IS_RATTED_CLICKED, true.toString())
        } catch (e: ActivityNotFoundException) {
            Log.i(TAG, e.message)
        }
    }

    /**
     * This must be called before any click, because every listener dereferences the stored
     * interface with !!.
     */
    fun setInterface(mIRateShareInviteActivity: IRateShareInviteActivity?) {
        this.mIRateShareInviteActivity = mIRateShareInviteActivity
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
