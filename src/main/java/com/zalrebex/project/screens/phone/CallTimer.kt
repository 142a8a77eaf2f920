/*
 * Shows call text in a TextView, replacing it with a waiting-for-network message when connectivity
 * drops. Callers report status through connectionStatusChanged. For P2P calls, a loss starts a
 * five-second grace period, after which the signalling service's registration decides which text
 * to show. Other calls switch at once.
 */
package com.zalrebex.project.screens.phone

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine

@SuppressLint("AppCompatCustomView")
class CallTimer(context: Context?, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * The value is always stored, so it can be shown again later even while the waiting message is
     * displayed.
     */
    var callText: CharSequence = ""
        set (value) {
            field = value
            if (!isNetwork && !isNetworkProcessing) {
                setText(context!!.getString(R.string.waiting_network))
            } else {
                setText(value)
            }
        }
    private var isNetwork = true;
    private var isNetworkProcessing = false;
    /**
     * Incremented on each P2P loss so that only the latest delayed check acts.
     */
    private var networkCheckId = 0

    fun connectionStatusChanged(status :Boolean, isP2pCall: Boolean) {
        if (!isP2pCall) {
            connectionStatusChangedWOWaiting(status)
            return
        }
        if (status) {
            if (!isNetwork) {
                isNetwork = true
                setText(callText)
            }
        } else if (isNetwork) {
            isNetwork = false
            // Keeps callText visible during the grace period.
            isNetworkProcessing = true
            // Give the signalling service a moment to re-register before showing the waiting text
            val checkId = ++networkCheckId
            postDelayed({
                if (checkId != networkCheckId) return@postDelayed
                val engine = ZangiEngine.getInstance()!!
                if (engine.signallingService!!.isRegistered) {
                    isNetwork = true
                    setText(callText)
                } else if (!isNetwork) {
                    isNetworkProcessing = false
                    setText(context!!.getString(R.string.waiting_network))
                }
            }, 5000)
        }
    }

    fun connectionStatusChangedWOWaiting(status :Boolean) {
        if (status) {
            if (!isNetwork) {
                isNetwork = true
                setText(callText)
            }
        } else if (isNetwork) {
            isNetwork = false
            setText(context!!.getString(R.string.waiting_network))
        }
    }
}
