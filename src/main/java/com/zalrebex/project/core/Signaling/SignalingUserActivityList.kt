/*
 * Signaling payload holding a mutable list of per-user entries, empty by default.
 */
package com.zalrebex.project.core.Signaling

import java.util.ArrayList

class SignalingUserActivityList : SignalingBase() {
    var statusList: ArrayList<SignalingUserInfo> = ArrayList()
}
