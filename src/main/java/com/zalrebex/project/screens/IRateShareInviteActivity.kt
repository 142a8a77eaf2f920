package com.zalrebex.project.screens

/** Keeps which prompt (rate, share, invite) was shown when, and whether "later" was chosen. */
interface IRateShareInviteActivity {
    fun saveState(stateId: Int, time: Long, isLater: Boolean)
}
