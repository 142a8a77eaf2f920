/*
 * Shows one of three prompt fragments, rate, share or invite, chosen by a state number kept in the
 * Engine storage service. onCreate reads the stored state and either shows the matching fragment
 * or finishes at once. Each fragment reports back through saveState, which stores the next state,
 * the time and a count of 'later' answers. The state changes when a caller passes a different
 * stateId, or when 'later' has been answered enough times in a row.
 */
package com.zalrebex.project.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log

class RateShareInviteActivity : AppCompatActivity(), IRateShareInviteActivity {
    private val TAG = RateShareInviteActivity::class.java.canonicalName



    /**
     * Holds the default until onCreate replaces it with the stored value; onBackPressed saves
     * whatever is held here.
     */
    var mCurrentState = STATE_RATE

    companion object {
        const val STATE_RATE = 0
        const val STATE_SHARE = 1
        const val STATE_INVITE = 2
        /**
         * A 'later' on invite can push the state to this value, and onCreate then finishes without
         * showing anything.
         */
        const val STATE_NOSTATE = 3
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving with back counts as a 'later' answer on the current screen.
        saveState(mCurrentState, System.currentTimeMillis(), true)
        Log.i(TAG, "onBackPressed(), last_show_time = " + System.currentTimeMillis())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rate_share_invite)

        // All three values are stored as strings and parsed here, and a stored value that is not a
        // number makes toInt throw.
        mCurrentState = Engine.getInstance().storageService.getStringSetting(Constants.RATE_SHARE_INVITE_SCREEN_STATE, STATE_RATE.toString()).toInt()
        val storedIncrement = Engine.getInstance().storageService.getStringSetting(Constants.RATE_SHARE_INVITE_LATER_INCREMENT, "0").toInt()
        val isRatedClicked = Engine.getInstance().storageService.getStringSetting(Constants.IS_RATTED_CLICKED, false.toString()).toBoolean()

        /*If rate clicked finish Activcity and break this chain*/
        if (mCurrentState == STATE_RATE && isRatedClicked) {
            finish()
            return
        }
        Log.i(TAG, "State = " + mCurrentState)
        Log.i(TAG, "Increment = $storedIncrement")
        // Each branch replaces the content of main_layout_general and runs the transaction at
        // once; states 3 and above finish the activity.
        when (mCurrentState) {
            STATE_RATE -> {
                val screenRate = RateZangiApp()
                screenRate.setInterface(this)
                supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, screenRate).commitAllowingStateLoss()
                supportFragmentManager.executePendingTransactions()
            }
            STATE_SHARE -> {
                val shareFragment = ShareFragment()
                shareFragment.setInterface(this)
                supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, shareFragment).commitAllowingStateLoss()
                supportFragmentManager.executePendingTransactions()
            }
            STATE_INVITE -> {
                val inviteFragment = InviteFragment()
                inviteFragment.setInterface(this)
                supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, inviteFragment).commitAllowingStateLoss()
                supportFragmentManager.executePendingTransactions()
            }
            else -> finish()
        }
    }

    /**
     * With isLater, a stored increment below 3 goes up by one and the state stays the same. At 3,
     * the saved state becomes stateId + 1 and the count resets. For example, increment 3 on rate
     * with isLater gives state 1 (share) and increment 0, so the fourth 'later' in a row moves on.
     * Without isLater, stateId is stored as given and the count resets.
     */
    override fun saveState(stateId: Int, time: Long, isLater: Boolean) {
        var state = stateId
        var increment = Engine.getInstance().storageService.getStringSetting(Constants.RATE_SHARE_INVITE_LATER_INCREMENT, "0").toInt()
        if (isLater) {
            when {
                increment >= 3 -> {
                    state += 1
                    increment = 0
                }
                else -> {
                    increment += 1
                }
            }
        } else {
            increment = 0
        }

        Engine.getInstance().storageService.setSettings(Constants.RATE_SHARE_INVITE_SCREEN_STATE, state.toString())
        Engine.getInstance().storageService.setSettings(Constants.RATE_SHARE_INVITE_LAST_TIME, time.toString())
        Engine.getInstance().storageService.setSettings(Constants.RATE_SHARE_INVITE_LATER_INCREMENT, increment.toString())
    }
}
