/*
 * Turns a signaling user-activity list into LastActivity records and hands them to every
 * registered LastActivityModel listener. Listeners are added and removed under the object's own
 * lock. onReciveOnlineStatus builds the records first, outside that lock, then holds it while
 * calling each listener. createLastActivity also forwards each number's engine version to
 * ContactsManagerVersionHelper.
 */
package com.zalrebex.project.core.UserLastActivity

import com.zalrebex.project.core.Signaling.SignalingUserActivityList
import com.zalrebex.project.core.model.contact.ContactsManagerVersionHelper

object LastActivityManager {

    private val activities = ArrayList<LastActivityModel>()
    private val syncObj = Any()

    fun addModel(activity: LastActivityModel) {
        synchronized(this) {
            activities.add(activity)
        }
    }

    fun removeModel(activity: LastActivityModel) {
        synchronized(this) {
            activities.remove(activity)
        }
    }

    fun createLastActivity(event: SignalingUserActivityList): ArrayList<LastActivity> {
        val list = ArrayList<LastActivity>()
        for (conact in event.statusList) {
            val act = conact.activity
            val engineVersion = conact.engineVersion ?: ""
            // A missing activity gives an empty number; e.g. "123@host" becomes "123", and a
            // number without "@" is kept whole.
            var number = act?.number ?: ""
            // Keep only the part before "@"
            val nums = number.split("@")
            if (nums.isNotEmpty()) {
                number = nums[0]
            }
            synchronized(syncObj) {
                val item = LastActivity()
                item.id = number
                val status = act?.status ?: ""
                // A missing activity yields state avalabile and lastActivity 0.
                val lastActivity = act?.lastActivity ?: 0
                item.status = LastActivityState.fromString(status)
                item.lastActivity = lastActivity.toLong()
                list.add(item)
            }
            ContactsManagerVersionHelper.changeContactNumberEngineVersionAsync(number, engineVersion)
        }

        return list
    }

    fun onReciveOnlineStatus(response: SignalingUserActivityList) {
        val newList = LastActivityManager.createLastActivity(response)
        synchronized(this) {
            // The loop walks a copy, so a listener that calls removeModel from its callback on the
            // same thread does not disturb it; the monitor is reentrant, so that call does not
            // block.
            for (activity in ArrayList(activities)) {
                activity.onReciveStatus(newList)
            }
        }
    }
}
