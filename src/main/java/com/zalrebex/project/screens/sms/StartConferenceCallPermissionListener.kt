/*
 * Starts a conference call for a group once the permission request reports that every permission
 * was granted. It then stores 4 under CALL_SCREEN_STATE in the screen service's arguments.
 */
package com.zalrebex.project.screens.sms

import android.util.Pair
import com.zalrebex.project.Engine
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiPermissionUtils

internal class StartConferenceCallPermissionListener(private val group: ZangiGroup) : ZangiPermissionUtils.OnPermissionResult {
    override fun onResult(result: java.util.ArrayList<Pair<String, Boolean>>?, isAllGranted: Boolean) {
        // If any permission is denied, neither the call is started nor the argument set.
        if (isAllGranted) {
            ConferenceManager.startCall(group, true)
            Engine.getInstance().screenService.arguments.putInt(Constants.CALL_SCREEN_STATE, 4)
        }
    }
}
