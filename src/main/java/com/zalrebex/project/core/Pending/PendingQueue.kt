/*
 * Keeps outgoing pendings in a timer-backed queue that is mirrored in PendingDao. It merges loose
 * unlocked pendings into one open batch and sends the oldest timed-out entry through
 * ProjectWrapper. New pendings enter through the add methods, which persist them, put them in the
 * timer and may send them at once. Each timer tick, a reload from the database, and an
 * acknowledgement through removeAndSendNextPending all run createBatchAndSend again. A sent
 * pending is marked locked and saved, so later batching leaves it alone. Queue access is guarded
 * by this instance's monitor, which nested helpers re-enter, while database calls and some sends
 * run outside it.
 */
package com.zalrebex.project.core.Pending

import com.zalrebex.project.core.PendingDao.PendingDao
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.wrapper.ProjectWrapper

import java.lang.ref.WeakReference

class PendingQueue : PendingTimerDelegate {

    /**
     * Holds the queued pendings in objects, along with first, size and the response timeout used
     * when choosing what to send.
     */
    var timer: PendingTimer

    init {
        timer = PendingTimer()
        // The timer holds only a weak reference back, so its onTimerTick calls do not keep this
        // queue alive.
        timer.delegate = WeakReference(this)
    }

    fun forceResendFromDb() {
        synchronized(this) {
            timer.resset()
        }
        // The database is read outside the lock and sorted by ascending time, so older pendings
        // enter the timer first.
        val pendings = PendingDao.get()
        if (pendings.isNotEmpty()) {
            val sortedPendings = pendings.sortedBy { it.time }
            synchronized(this) {
                sortedPendings.forEach {
                    insert(it)
                }
            }

        }
        // This runs even when the database was empty, in which case the timer is empty and nothing
        // is sent.
        createBatchAndSend()
    }

    /**
     * A matching top-level entry is removed together with every child. A matching child is removed
     * from its batch, and a batch left with no children is removed too. Every removed pending is
     * deleted in PendingDao, and top-level entries are also taken out of the timer.
     */
    fun removeMessageFromQueue(msgId: String) {
        synchronized(this) {
            val list = arrayListOf<Pending>()
            timer.objects.entries.forEach {
                val pending = it.value
                if (pending.messageId == msgId) {
                    if (isLogs) {
                        Log.i(TAG, "MQ -> removeMessageFromQueue remove ${pending.messageId ?: throw NullPointerException()}")
                    }
                    list.add(pending)
                    PendingDao.delete(pending.messageId)
                    if (pending.isBatch) {
                        val removedChildren = arrayListOf<Pending>()
                        pending.batches.forEach { pendingChild ->
                            if (isLogs) {
                                Log.i(TAG, "MQ -> removeMessageFromQueue remove from batch ${pendingChild.messageId ?: throw NullPointerException()}")
                            }
                            PendingDao.delete(pendingChild.messageId)
                            removedChildren.add(pendingChild)
                            list.add(pendingChild)
                        }
                        // Children are detached after the loop so the batch list is not changed
                        // while it is being iterated.
                        removedChildren.forEach { pendingChild ->
                            pending.removePendingFromBatch(pendingChild)
                        }

                    }
                } else {
                    if (pending.isBatch) {
                        val removedChildren = arrayListOf<Pending>()
                        pending.batches.forEach { pendingChild ->
                            if (pendingChild.messageId == msgId) {
                                if (isLogs) {
                                    Log.i(TAG, "MQ -> removeMessageFromQueue remove from batch ${pendingChild.messageId ?: throw NullPointerException()}")
                                }
                                PendingDao.delete(pendingChild.messageId)
                                removedChildren.add(pendingChild)
                            }
                        }
                        removedChildren.forEach { pendingChild ->
                            pending.removePendingFromBatch(pendingChild)
                        }
                        // Example: a batch holding only the acknowledged child ends with size 0
                        // and is dropped as well.
                        if (pending.batches.size == 0) {
                            if (isLogs) {
                                Log.i(TAG, "MQ -> removeMessageFromQueue batch ${pending.messageId ?: throw NullPointerException()}")
                            }
                            PendingDao.delete(pending.messageId)
                            list.add(pending)
                        }

                    }

                }
            }
            // Timer removal waits until the iteration over timer.objects has finished.
            list.forEach {
                remove(it)
            }
        }
        if (isLogs) {
            Log.i(TAG, "MQ -> removeMessageFromQueue")
        }
    }

    fun removeMessagesFromQueue() {
        // The database is cleared before the timer, and both end up empty.
        PendingDao.deleteAll()
        synchronized(this) {
            timer.resset()
        }
    }

    private var lastBatchTime = 0L

    // Time for a new batch, kept strictly increasing so ids made from it never repeat.
    private fun nextBatchTime(): Long {
        synchronized(this) {
            val now = System.currentTimeMillis()
            // Example: two calls in the same millisecond 1000 return 1000 and then 1001.
            lastBatchTime = if (now > lastBatchTime) now else lastBatchTime + 1
            return lastBatchTime
        }
    }

    private fun createEmptyLockBatchPendingInDbAndQueue(): Pending {
        val pending = Pending()
        pending.isInternalMessage = true
        pending.time = nextBatchTime()
        // The id follows nextBatchTime, so two batches made in one millisecond still get different
        // ids.
        pending.messageId = "msgId${pending.time}"
        pending.isLock = true
        pending.type = PendingType.lockBatch
        PendingDao.insert(pending)
        synchronized(this) {
            insert(pending)
        }
        return pending
    }

    private fun createEmptyBatchPendingInDbAndQueue(): Pending {
        val pending = Pending()
        pending.isInternalMessage = true
        pending.time = nextBatchTime()
        pending.messageId = "msgId${pending.time}"
        pending.isLock = false
        pending.type = PendingType.batch
        PendingDao.insert(pending)
        // No lock is taken here because the only caller chain, from createBatch, already runs
        // inside createBatchAndSend's synchronized block.
        insert(pending)
        return pending
    }

    private fun createBatchAndSend() {
        // The monitor is held across both the merge and the pick, so no add or removal can
        // interleave between them.
        synchronized(this) {
            if (timer.size > 0) {
                createBatch()
                val pending = getFirstPendingFromQueue()
                if (pending != null) {
                    sendPendingMessageFromQueue(pending)
                } else {
                    if (isLogs) {
                        Log.i(TAG, "pending object's finish")
                    }
                }
            }
        }
    }

    /**
     * Pulls every unlocked non-batch pending out of the timer into the one open batch. It then
     * saves the batch and the children's parentId and puts the batch back into the timer.
     */
    private fun createBatch() {
        val pendings = getPendingsIfNotBatchAndLockFromQueue()
        run loop@{
            val batchPending = createBatchPendingIfNeededAndGet()
            // Example: one loose pending with an empty batch returns early, leaving that pending
            // to be sent alone. Two loose pendings, or a batch that already has children, go on to
            // merge.
            if (pendings.size < 2 && batchPending.batches.size == 0) {
                return
            }
            batchPending.insert(pendings)
            removePendingsFromQueue(pendings)
            PendingDao.update(batchPending)
            updateChildPendingIdsInDb(batchPending)
            // Puts the batch into the timer, which also covers a batch that came from PendingDao
            // rather than from the queue.
            insert(batchPending)
        }
    }

    private fun removePendingsFromQueue(pendings: ArrayList<Pending>) {
        pendings.forEach {
            remove(it)
        }
    }

    private fun getPendingsIfNotBatchAndLockFromQueue(): ArrayList<Pending> {
        val arrayList = arrayListOf<Pending>()

        timer.objects.entries.forEach {
            val pending = it.value
            // Locked entries have already been sent or are lock batches, so they are never merged.
            if (!pending.isBatch && !pending.isLock) {
                arrayList.add(pending)
            }
        }
        return arrayList
    }

    /**
     * A batch is recognised as the first unlocked entry whose type is batch.
     */
    private fun getBatchPendingFromQueue(): Pending? {
        if (timer.objects.size == 0) return null
        timer.objects.entries.forEach {
            val pending = it.value
            if (!pending.isLock && pending.type == PendingType.batch) {
                return pending
            }
        }
        return null
    }

    // First pending whose response timed out, skipping empty batches; falls back to the timer's first pending.
    private fun getFirstPendingFromQueue(): Pending? {
        val currentTime = System.currentTimeMillis()
        var pendingOfResult: Pending? = null
        synchronized(lock = this) {

            timer.objects.entries.forEach {
                pendingOfResult = it.value
                // A null sendTime counts as 0, so such an entry is treated as timed out. Example:
                // with a timeout of 5000 ms, a pending sent 3000 ms ago is skipped.
                if (currentTime - (pendingOfResult?.sendTime ?: 0) > timer.responseTimeOutTime) {
                    if (pendingOfResult?.isBatch == true) {
                        // An empty batch is passed over and the scan keeps looking.
                        if (pendingOfResult?.batches?.size != 0) {
                            return pendingOfResult
                        } else {
                            pendingOfResult = null
                        }
                    } else {
                        return pendingOfResult
                    }
                } else {
                    pendingOfResult = null
                }
            }
        }
        // The fallback uses >=, so timer.first is also taken when it sits exactly at the timeout.
        if (pendingOfResult == null) {
            val pending = timer.first
            if (currentTime - (pending?.sendTime ?: 0) >= timer.responseTimeOutTime) {
                return pending
            } else {
                return null
            }
        } else {
            return pendingOfResult
        }
    }

    private fun getLastSentPendingFromQueue(): Pending? {
        // Returns the first non-batch entry in timer order, or timer.first when every entry is a
        // batch or the timer is empty.
        var lastSendPending: Pending? = timer.first
        synchronized(lock = this) {
            timer.objects.entries.forEach {
                val tempPending = it.value
                if (!tempPending.isBatch) {
                    lastSendPending = tempPending
                    return lastSendPending
                }
            }
        }
        return lastSendPending
    }

    private fun createBatchPendingIfNeededAndGet(): Pending {
        // Prefers the unlocked batch already in the timer, then one stored in PendingDao, and
        // creates and stores a new batch only when both are missing.
        return (getBatchPendingFromQueue() ?: PendingDao.getPendingBatch())
                ?: createEmptyBatchPendingInDbAndQueue()
    }

    private fun updateChildPendingIdsInDb(batchPending: Pending) {
        batchPending.batches.forEach {
            // Only children whose parentId differs are written, so unchanged children cause no
            // database update.
            if (it.parentId != batchPending.id) {
                it.parentId = batchPending.id
                PendingDao.update(it)
            }
        }
    }

    private fun sendPendingMessageFromQueue(pending: Pending) {
        // When offline, the timer is reset and nothing is sent or locked here.
        if (!RegistrationService.isConnected()) {
            if (isLogs) {
                Log.e(TAG, "don't have internet connection can't send messages")
            }
            synchronized(this) {
                timer.resset()
            }
            return
        }
        if (pending.isBatch) {
            sendBatchMessageFromQueue(pending)
        } else {
            if (pending.type == PendingType.setting) {
                sendSettingMessageFromQueue(pending)
            } else {
                sendMessageFromQueue(pending)
            }
        }
        // Locking after the send keeps createBatch from merging this pending into a batch later.
        if (!pending.isLock) {
            pending.isLock = true
            PendingDao.update(pending)
        }
    }

    private fun remove(pending: Pending) {
        timer.remove(pending)
    }

    private fun insert(pending: Pending) {
        timer.addObject(pending)
    }

    private fun insert(pendings: ArrayList<Pending>) {
        pendings.forEach {
            insert(it)
        }
    }

    override fun onTimerTick() {
        // Ticks while offline do nothing, so the timer keeps its entries.
        if (!RegistrationService.isConnected()) {
            return
        }
        createBatchAndSend()
    }

    fun addMessageToQueue(pending: Pending?) {
        if (pending == null) {
            if (isLogs) {
                Log.e(TAG, "MQ -> Critical Error -> message not send, beacause pending is NULL")
            }
            return
        }
        if (RegistrationService.isConnected()) {
            sendPendingMessageFromQueue(pending)
        } else {
            // When offline, the pending is locked only if the timer is empty. Otherwise it stays
            // unlocked and can later be merged into a batch.
            pending.isLock = timer.size == 0
        }
        // Stored in both the database and the timer, whether or not it was sent.
        PendingDao.insert(pending)
        synchronized(this) {
            insert(pending)
        }
    }

    /**
     * Adds each child that has a messageId to the batch and the database, and only logs the ones
     * without an id.
     */
    fun insertPendingsToBatchAndDB(pendings: ArrayList<Pending>, batchPending: Pending) {
        pendings.forEach {
            if (it.messageId != null) {
                batchPending.insert(it)
                PendingDao.insert(it)
            } else {
                if (isLogs) {
                    Log.e(TAG, "MQ -> Critical Error -> messageId is NULL")
                }
            }
        }
    }

    fun addMessagesToQueue(pendings: ArrayList<Pending>) {
        if (pendings.size == 0) return
        // All are unlocked so that createBatch, called next, can merge them into the open batch.
        pendings.forEach {
            it.isLock = false
        }
        PendingDao.insert(pendings)
        synchronized(this) {
            insert(pendings)
        }
        createBatchAndSend()
    }

    fun addLockMessageToQueue(pending: Pending?) {
        if (pending == null) {
            if (isLogs) {
                Log.e(TAG, "MQ -> Critical Error -> message not send, beacause pending is NULL")
            }
            return
        }
        // Locked before sending so it is never merged. When offline it is only stored and waits
        // for a tick.
        pending.isLock = true
        if (RegistrationService.isConnected()) {
            sendPendingMessageFromQueue(pending)
        }
        PendingDao.insert(pending)
        synchronized(this) {
            insert(pending)
        }
    }

    /**
     * Groups the pendings under a fresh locked batch and sends it at once, apart from the open
     * batch.
     */
    fun addBlockToQueue(pendings: ArrayList<Pending>) {
        if (pendings.size == 0) {
            return
        }
        val batchPending = createEmptyLockBatchPendingInDbAndQueue()
        insertPendingsToBatchAndDB(pendings, batchPending)
        PendingDao.update(batchPending)
        updateChildPendingIdsInDb(batchPending)
        sendPendingMessageFromQueue(batchPending)
    }

    fun isPendingExist(msgId: String): Boolean {
        // Checks the database, not the timer.
        return PendingDao.get(msgId).size > 0
    }

    /**
     * The last-sent entry is captured before removal, and the next pending is sent only when that
     * entry carries msgId. Returns whatever findPendings matched before removal.
     */
    fun removeAndSendNextPending(msgId: String): ArrayList<Pending> {
        var pendingsArray = arrayListOf<Pending>()
        val lastPending = getLastSentPendingFromQueue()
        run {
            pendingsArray = findPendings(msgId)
        }
        removeMessageFromQueue(msgId)
        if (lastPending?.messageId == msgId) {
            createBatchAndSend()
        }
        return pendingsArray
    }

    /**
     * Uses the same matching as removeMessageFromQueue. A top-level match brings its children that
     * have non-null messageIds; otherwise matching children of batches are returned.
     */
    fun findPendings(msgId: String): ArrayList<Pending> {
        val pendings = arrayListOf<Pending>()
        synchronized(this) {
            timer.objects.entries.forEach {
                val pending = it.value
                if (pending.messageId == msgId) {
                    pendings.add(pending)
                    if (pending.isBatch) {
                        pending.batches.forEach { batchChild ->
                            batchChild.messageId?.let {
                                pendings.add(batchChild)
                            }
                        }
                    }
                } else {
                    if (pending.isBatch) {
                        pending.batches.forEach { batchChild ->
                            if (batchChild.messageId == msgId) {
                                batchChild.messageId?.let { pendings.add(batchChild) }
                            }
                        }
                    }
                }
            }
        }
        return pendings
    }

    /**
     * Delivery and seen send the json, while their acks send only the messageId. Every other type
     * is treated as a message and sent internally or as SMS.
     */
    private fun sendMessageFromQueue(pending: Pending) {
        val json = pending.json
        val type = pending.messageType
        if (type == PendingMessageType.delivery) {
            if (isLogs) {
                Log.i(TAG, "SIGNALING_EVENT -> send delivery $json")
            }
            ProjectWrapper.sendDeliveryMessage(json)
        } else if (type == PendingMessageType.deliveryAck) {
            if (isLogs) {
                Log.i(TAG, "SIGNALING_EVENT -> send deliveryAck $json")
            }
            ProjectWrapper.messageProcessEnd(pending.messageId)
        } else if (type == PendingMessageType.seen) {
            if (isLogs) {
                Log.i(TAG, "SIGNALING_EVENT -> send seen $json")
            }
            ProjectWrapper.sendMessageSeen(json)
        } else if (type == PendingMessageType.seenAck) {
            if (isLogs) {
                Log.i(TAG, "SIGNALING_EVENT -> send seenAck $json")
            }
            ProjectWrapper.messageSeenAck(pending.messageId)
        } else {  //send messages
            Log.i(TAG, "SIGNALING_EVENT -> send message $json")
            // An empty json is dropped from the queue and the database, and the next pending is
            // tried.
            if (json == "") {
                remove(pending)
                PendingDao.delete(pending.messageId)
                createBatchAndSend()
            } else {
                if (pending.isInternalMessage) {
                    ProjectWrapper.sendMessage(json.toByteArray(), null)
                } else {
                    ProjectWrapper.sendOutSms(json.toByteArray())
                }
                // Only this branch records sendTime, which getFirstPendingFromQueue compares with
                // the timeout.
                pending.sendTime = System.currentTimeMillis()
            }
        }
    }

    private fun sendBatchMessageFromQueue(pending: Pending) {
        val map = pending.map
        // A batch without a map is dropped from the timer only, not from the database, and the
        // next pending is tried.
        if (map == null) {
            remove(pending)
            createBatchAndSend()
            return
        }
        // The type only changes the log line, since both kinds are sent the same way.
        if (pending.type == PendingType.batch) {
            if (isLogs) {
                Log.i(TAG, "SIGNALING_EVENT -> send batch $map")
            }
        } else if (pending.type == PendingType.lockBatch) {
            if (isLogs) {
                Log.i(TAG, "SIGNALING_EVENT -> send lock batch $map")
            }
        }
        ProjectWrapper.sendMessageBatch(map)
    }

    private fun sendSettingMessageFromQueue(pending: Pending) {
        val json = pending.json
        // An empty json is dropped from the queue and the database without trying the next
        // pending.
        if (json == "") {
            remove(pending)
            PendingDao.delete(pending.messageId)
            return
        }
        json.let {

            // Other message types send nothing, yet the caller still marks the pending as locked.
            when (pending.messageType) {

                PendingMessageType.muteMemberInConference -> {
                    ProjectWrapper.sendMuteConference(it)
                }
                PendingMessageType.muteUnMuteAllMembersInConference -> {
                    ProjectWrapper.sendMuteAllConference(it)
                }
                PendingMessageType.changeConferenceInitiator -> {
                    ProjectWrapper.sendChangeInitiatorConference(it)
                }
                PendingMessageType.cancelMemberInConferenece -> {
                    ProjectWrapper.sendCancelMember(it)
                }
                PendingMessageType.checkConferenceCallExist -> {
                    ProjectWrapper.sendConfCallExistenceInGroup(it)
                }
                PendingMessageType.holdUnlholdInConference -> {
                    ProjectWrapper.sendHoldUnholdConference(it)
                }
                else -> {
                }
            }
        }
    }
}
