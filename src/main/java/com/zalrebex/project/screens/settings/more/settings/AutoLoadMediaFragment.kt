/*
 * Screen for choosing the largest file size that downloads automatically, for the connection type
 * given in the "connectionType" argument. onCreate reads the stored step before the view exists,
 * the view reports each change through the delegate callback into seekBarProgress, and the value
 * is written back only when the back key is pressed.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.screens.BaseScreen

class AutoLoadMediaFragment() : BaseScreen(), AutoLoadFragmentView.AutoLoadFragmentViewDelegate {

    private var rootView: AutoLoadFragmentView? = null
    private var connectionType: Int? = null
    private var seekBarProgress: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.let {
            // Bundle.getInt returns 0 for a missing key, so an absent argument counts as cellular;
            // with no arguments at all connectionType stays null, nothing is read and progress
            // stays 0.
            connectionType = it.getInt("connectionType")
        }

        // 0 is cellular, 1 is Wi-Fi
        if (connectionType == 0) {
            // The default of 4 is the last step, "Any".
            seekBarProgress = ZangiEngine.getInstance().configurationService.getInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", 4)
        } else if (connectionType == 1) {
            seekBarProgress = ZangiEngine.getInstance().configurationService.getInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", 4)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = AutoLoadFragmentView(context, seekBarProgress, this)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view must be focused to receive key events, so the back key reaches the listener
        // below.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener { _, keyCode, event ->
            if (event!!.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        saveSeekBarProgress()
                        activity?.onBackPressed()
                    }
                }
            }
            // Returns true for back on both down and up, consuming the event so back is handled
            // only by this listener.
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Any connectionType other than 0 or 1 stores nothing.
     */
    fun saveSeekBarProgress() {
        if (connectionType == 0) {
            (ZangiEngine.getInstance().configurationService.putInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", seekBarProgress, true))
        } else if (connectionType == 1) {
            ZangiEngine.getInstance().configurationService.putInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", seekBarProgress, true)
        }
    }

    override fun seekBaronProgressChangedListener(progress: Int) {
        seekBarProgress = progress
    }


}
