/*
 * Keeps a short, thread-shared history of call ids with a status for each, so callers can tell
 * whether a call id was already seen and in which state. Entries sit in order of insertion in one
 * list, and the oldest is dropped once the list is full. Public methods take syncObject before
 * touching the list. updateCallIdStatus reuses the unlocked add path while it already holds the
 * lock.
 */
package com.zalrebex.project.core.utils

import java.util.ArrayList
import java.util.HashMap

object CallIdStacks {
    private val TAG = CallIdStacks::class.java.canonicalName
    /**
     * Each entry is a map holding the id under CALL_ID and the status under STATUS.
     */
    private val calls = ArrayList<HashMap<String, Any>>()
    private var maxCount = 5
    /**
     * Kept equal to calls.size by every add and remove.
     */
    private var currentIndex = 0
    private var CALL_ID = "callId"
    private var STATUS = "status"
    private var syncObject = Any()

    enum class CallIdStacksStatusType {
        IN_CALL,
        CALL_FINISHED
    }

    /**
     * When the stack is full, the oldest entry is removed and this call is repeated. Once
     * currentIndex drops back to maxCount, the new entry takes its place.
     */
    private fun _addCallId(callId: String?, status: CallIdStacksStatusType?) {
        if (callId == null) {
            Log.i(TAG, "CallIdStacks -> addCallId callId is null")
            return
        }
        // With maxCount 5, six adds take currentIndex from 0 to 6. A seventh add lowers it to 5,
        // removes the first entry and adds the new one, so the list holds at most six entries.
        Log.i(TAG, "CallIdStacks -> addCallId callId $callId status $status")
        if (currentIndex <= maxCount) {
            val entry = HashMap<String, Any>()
            // Both callers pass a non-null status, so this cast and the !! below hold.
            entry[STATUS] = status as Any
            entry[CALL_ID] = callId
            calls.add(entry)
            currentIndex++
        } else {
            // Stack is full: drop the oldest entry and retry
            currentIndex --
            if (calls.size > 0) {
                calls.removeAt(0)
            }
            addCallIdWOSync(callId, status!!)
        }
    }

    /**
     * Entry point for callers not already holding syncObject.
     */
    fun addCallId(callId: String?, statusVal: CallIdStacksStatusType) {
        Log.i(TAG, "CallId Stacks -> addCallId Waiting for synchronized")
        synchronized(syncObject) {
            _addCallId(callId, statusVal)
        }
    }

    /**
     * Adds without taking the lock. The shown callers reach it while already holding syncObject.
     */
    fun addCallIdWOSync(callId: String?, statusVal: CallIdStacksStatusType) {
        Log.i(TAG, "CallIdStacks -> addCallIdWOSync")
        _addCallId(callId, statusVal)
    }

    /**
     * Returns true if any entry has this id, whatever its status.
     */
    fun checkCallId(callId: String?): Boolean {
        if (callId == null) {
            Log.i(TAG, "CallIdStacks -> checkStatus callId is null")
            return false
        }
        Log.i(TAG, "CallIdStacks -> checkCallId Waiting for synchronized")
        synchronized(syncObject) {
            Log.i(TAG, "CallIdStacks -> checkCallId callId $callId")
            for (map in calls) {
                if (map[CALL_ID] == callId) {
                    Log.i(TAG, "CallIdStacks -> checkCallId CallId already exist $callId")
                    return true
                }
            }
        }
        Log.i(TAG, "CallIdStacks -> checkCallId CallId not exist $callId")
        return false
    }

    /**
     * Only the first entry with this id is compared. An id that is absent gives false, just like a
     * different status.
     */
    fun checkStatus(callId: String?, statusVal: CallIdStacksStatusType): Boolean {
        if (callId == null) {
            Log.i(TAG, "CallIdStacks -> checkStatus callId is null")
            return false
        }
        Log.i(TAG, "CallIdStacks -> checkStatus Waiting for synchronized")
        synchronized(syncObject) {
            Log.i(TAG, "CallIdStacks -> checkStatus callId $callId status $statusVal")
            for (map in calls) {
                if (map[CALL_ID] == callId) {
                    if (map[STATUS] == statusVal) {
                        Log.i(TAG, "CallIdStacks -> checkStatus CallId's status $statusVal already exist  $callId")
                        return true
                    } else {
                        Log.i(TAG, "CallIdStacks -> checkStatus CallId's status $statusVal not exist  $callId")
                        return false
                    }
                }
            }
        }
        return false
    }

    /**
     * Removes any existing entry for the id and adds it again at the end with the new status. This
     * also moves the id to newest, and an absent id is simply added.
     */
    fun updateCallIdStatus(callId: String?, statusVal: CallIdStacksStatusType) {
        if (callId == null) {
            Log.i(TAG, "CallIdStacks -> updateCallIdStatus callId is null")
            return
        }
        Log.i(TAG, "CallIdStacks -> updateCallIdStatus Waiting for synchronized")
        synchronized(syncObject) {
            Log.i(TAG, "CallIdStacks -> updateCallIdStatus callId $callId status $statusVal")
            for (map in calls) {
                if (map[CALL_ID] == callId) {
                    // Lowered together with the removal so that the count still equals the list
                    // size.
                    currentIndex--
                    calls.remove(map)
                    break
                }
            }
            addCallIdWOSync(callId, statusVal)
        }
    }
}
