/*
 * Tracks the chat messages a user has selected, keeping three parallel lists: the messages, their
 * type values and their list positions. Adding or removing an item updates these lists and tells
 * the delegate the new selection size and whether any selected type is location, image, video,
 * sticker, file or voice. Each list is created lazily by its getter on first use. The
 * delete-everywhere check combines message direction, each message's time check and whether the
 * open conversation is personal.
 */
package com.zalrebex.project.screens

import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.utils.DateTimeUtils

class ConversationSelectionManager(var isGroup: Boolean) {
    /**
     * Null until first read through the getter; isEmpty treats null as an empty selection.
     */
    private var _selectedMessages: ArrayList<ZangiMessage>? = null
    private var _selectedMessagesTypes: ArrayList<Int>? = null
    private var _positionsList: ArrayList<Int>? = null

    var delegate: Delegate? = null

    // region Public methods
    fun addItem(_currentMessage: ZangiMessage, position: Int) {
        // A negative position means none is recorded; the message is still selected.
        if(position >= 0) {
            positionsList.add(position)
        }
        selectedMessages.add(_currentMessage)
        // The delegate's type flag is recomputed before the size is reported.
        addType(_currentMessage.messageType.value)
        if (delegate != null) delegate!!.selectionSizeChanged(selectedMessages.size)
    }


    val positionsList: ArrayList<Int>
        get() {
        if (_positionsList == null) _positionsList = ArrayList()
        return _positionsList!!
    }

    val selectedMessages: ArrayList<ZangiMessage>
        get () {
        if (_selectedMessages == null) _selectedMessages = ArrayList()
        return _selectedMessages!!
    }


    interface Delegate {
        fun selectionSizeChanged(size: Int)
        fun messagesTypesChanged(hasComponentsWithContextMenu: Boolean)
    }

    /**
     * True only when no selected message is incoming, every message passes the time check and the
     * open conversation is not personal; an empty selection therefore gives true unless the
     * conversation is personal.
     */
    fun canDeleteEverywhereSelectedMessages(): Boolean {
        var canDeleteEverywhere = !hasIncomingMessage(selectedMessages)
        canDeleteEverywhere = canDeleteEverywhere && canDeleteEverywhere(selectedMessages)

        val currentConversation = ConversationManager.getCurrentConversation()
        if (currentConversation != null && currentConversation!!.isPersonal) {
            canDeleteEverywhere = false
        }

        return canDeleteEverywhere
    }

    // endregion

    fun canDeleteEverywhere(zangiMessage: ZangiMessage): Boolean {
        // Returns exactly what DateTimeUtils.isPast2Days reports for the message time.
        return DateTimeUtils.isPast2Days(zangiMessage.time)
    }

    // region Private methods
    private fun addType(type: Int?) {
        if(type == null) return
        // Duplicates are kept, so selecting two images adds the image value twice and removing one
        // still leaves the media flag true.
        selectedMessagesTypes.add(type)
        computeFunctionalityBasedOnTypes()
    }

    private val selectedMessagesTypes: ArrayList<Int>
        get() {
        if (_selectedMessagesTypes == null) _selectedMessagesTypes = ArrayList()
        return _selectedMessagesTypes!!
    }

    private fun hasIncomingMessage(messages: List<ZangiMessage>): Boolean {
        for (message in messages) {
            if (message.isIncoming) return true
        }
        return false
    }

    private fun canDeleteEverywhere(messages: List<ZangiMessage>): Boolean {
        for (message in messages) {
            if (canDeleteEverywhere(message)==false) return false
        }
        return true
    }

    fun removeItem(_currentMessage: ZangiMessage, position: Int) {
        if(position >= 0) {
            // Integer.valueOf makes this remove the stored value rather than the element at that
            // index.
            _positionsList?.remove(Integer.valueOf(position))
        }
        selectedMessages.remove(_currentMessage)
        removeType(_currentMessage.messageType.value)
        if (delegate != null) delegate!!.selectionSizeChanged(selectedMessages.size)
    }

    fun clearSelectedMessages() {
        // Positions are not cleared here; callers use clearPositionsList for that.
        selectedMessages.clear()
        selectedMessagesTypes.clear()
        if (delegate != null) delegate!!.selectionSizeChanged(selectedMessages.size)
        if (delegate != null) delegate!!.messagesTypesChanged(false)
    }

    fun clearPositionsList(){
        _positionsList?.clear()
    }

    fun isEmpty(): Boolean {
        return _selectedMessages == null || selectedMessages.isEmpty()
    }

    private fun removeType(type: Int?) {
        if(type == null) return
        selectedMessagesTypes.remove(Integer.valueOf(type))
        computeFunctionalityBasedOnTypes()
    }

    /**
     * Runs after every add and remove, and the delegate is notified each time even when the flag
     * has not changed.
     */
    private fun computeFunctionalityBasedOnTypes() {
        if (selectedMessagesTypes.contains(MessageType.location.value) || selectedMessagesTypes.contains(MessageType.image.value) || selectedMessagesTypes.contains(MessageType.video.value) || selectedMessagesTypes.contains(MessageType.sticker.value) ||
            selectedMessagesTypes.contains(MessageType.file.value) || selectedMessagesTypes.contains(MessageType.voice.value)) {
            if (delegate != null) delegate!!.messagesTypesChanged(true)
        } else {
            if (delegate != null) delegate!!.messagesTypesChanged(false)
        }
    }

    // endregion
}
