/*
 * Keeps, for each notification type, a list of owner and callback pairs. addObserver appends to a
 * type's list, and removeObserver drops entries whose owner is the same object. Posting runs a
 * block through mainThread or mainThreadAsync, and that block first copies the type's callbacks
 * under the map's lock, then calls them outside it. Every read and write of the map locks on the
 * map itself. An owner that is never removed keeps its callbacks, and whatever they capture,
 * reachable.
 */
package com.zalrebex.project.core.utils

/**
 * App-wide publish/subscribe: observers register a callback per notification type under an owner
 * object, and drop all of them with removeObserver(owner). Callbacks run on the main thread.
 */
object NotificationCenter {

    enum class NotificationType {
        ACTION_UI_EVENT, ADD_FAVORITE, ADD_NEW_RECENT_STICKER,
        ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION, BACKGROUND_MODE_CHANGED, BACKGROUND_TASK_FINISH,
        BALANCE_TRANSFER, BECOME_BACKGROUND, BECOME_FOREGROUND, BLOCK_AND_UNBLOCK_CONTACT, CALL_CLOSED,
        CALL_FORGROUND_NOTIFICATION, CAMERA_ROTATED, CHANGE_TABS_WHEN_STARTED_GROUP_CALL,
        CLEAR_SELECTED_ITEMS, CONFERENCE_ACTIVE_USER_DATA, CONNECTION_STATUS_CHANGED,
        CONTACT_ACCESS_ALLOW, CONTACT_ACCESS_DENIED, CONTACT_CHANGED, CONTACT_FINISH_IMPORT,
        CONTACT_LIST_CHANGED, CONVERSATION_BADGES_CHANGED, CONVERSATION_CHANGED,
        CONVERSATION_CONTACT_NUMBER_CHANGED, CONVERSATION_DELETED,
        CONVERSATION_LIST_ITEM_SET_UNCHECKED, CRASH, CREATE_TRANSFER_ID, DEVICE_WAS_ROTATED,
        EMOJI_LOADED, ENGINE_START_2, FILE_DELETED, FILE_DOWNLOADED_INPROGRESS, FILE_DOWNLOAD_COMPLETE,
        GIF_OPENED, GROUP_AVATAR_CHANGED, GROUP_CHANGED, GROUP_IMAGE_CHANGED, GROUP_KICK,
        GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT, IMAGE_BROWSER_CLOSE_ANIMATION_END,
        IMAGE_VIDEO_EDIT_ACTIVITY, INCOMING_SHARED_MEDIA_MESSAGE, INTERNET_CONECTED,
        INTERNET_CONECTION_FAILED, INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, MEDIA_FILE_COMPRESS,
        MEDIA_FILE_UPLOADING_COMPLETED, MEDIA_FILE_UPLOADING_FAILD, MEDIA_FILE_UPLOADING_PROGRESS,
        MESSAGE_STATUS_CHANGED, MESSAGE_STATUS_CHANGED_LIST, MISSED_NOTIFICATION, MUTE_CHANGED,
        PLAY_SOUND_FOR_MESSAGE_RECIVED, PROFILE_CHANGED, PROFILE_IMAGE_CHANGE,
        RECREATE_HOME_BY_DARK_LIGHT_MODE_CHANGE, REGISTRATION_EVENT, REGISTRATION_SUCCESS,
        REMOVE_BITMAP_FROM_CACHE, REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE, REPLACE_CALL_ID,
        SAVE_FILE, SEND_LOGIN_ACTION, SHOW_TYPING, STICKER_DOWNLOAD_COMPLETE,
        STICKER_DOWNLOAD_PROGRESS, STICKER_ITEM_PARAMS_CHANGED, UIDeviceProximityStateDidChange,
        UPDATE_ALL_CONVERSATIONS, UPDATE_BOTTOM_SHEET_GIF_STATE, UPDATE_CHILDE_MESSAGE,
        UPDATE_DATE_IN_CONVERSATION, UPDATE_GALLERY, UPDATE_GROUP_MESSAGE_ITEM, UPDATE_RECENT_ITEM,
        UPDATE_RECENT_LIST, UPDATE_TIME_IN_CONVERSATION, UPDATE_TME_ZONE
    }

    /**
     * Owners are compared by identity (===), so two equal but distinct owners each remove only
     * their own entries.
     */
    private class Observer(val owner: Any, val callback: (Any?) -> Unit)

    private val observers = HashMap<NotificationType, ArrayList<Observer>>()

    fun addObserver(owner: Any, type: NotificationType, callback: (Any?) -> Unit) {
        synchronized(observers) {
            // Nothing deduplicates: registering the same owner and callback twice for one type
            // adds two entries, and the callback then runs twice per post.
            observers.getOrPut(type) { ArrayList() }.add(Observer(owner, callback))
        }
    }

    fun addObserver(owner: Any, callback: (Any?) -> Unit, vararg types: NotificationType) {
        // Each type gets its own entry holding the same callback; an empty vararg registers
        // nothing.
        for (type in types) addObserver(owner, type, callback)
    }

    fun removeObserver(owner: Any) {
        synchronized(observers) {
            // Lists that become empty stay in the map.
            for (list in observers.values) list.removeAll { it.owner === owner }
        }
    }

    fun removeObserver(owner: Any, type: NotificationType) {
        synchronized(observers) {
            observers[type]?.removeAll { it.owner === owner }
        }
    }

    private fun callbacks(type: NotificationType): List<(Any?) -> Unit> {
        synchronized(observers) {
            // The copy is made under the lock, so the loop that runs the callbacks iterates a list
            // that later add or remove calls cannot change; a type never registered gives an empty
            // list.
            return observers[type]?.map { it.callback } ?: emptyList()
        }
    }

    /** Runs the callbacks now when called on the main thread, else posts them to it. */
    fun postNotificationName(type: NotificationType, obj: Any?) {
        // The callbacks are copied before the loop starts, so an observer removed by an earlier
        // callback still receives this post.
        mainThread { for (callback in callbacks(type)) callback(obj) }
    }

    /** Always posts the callbacks to the main thread, behind what is already queued. */
    fun postNotificationNameAsync(type: NotificationType, obj: Any?) {
        // The callbacks are read when the queued block runs, not at this call, so observers added
        // in between still receive it.
        mainThreadAsync { for (callback in callbacks(type)) callback(obj) }
    }
}
