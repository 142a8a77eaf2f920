/*
 * Stores and reads per-key notification flags through the storage service reached via BaseScreen.
 * Values are saved as "true" or "false" strings.
 */
package com.zalrebex.project.managers

import com.zalrebex.project.screens.BaseScreen

class NotificationManager {

    fun insertNotificationStatus(notificationKey: String?, value: Boolean) {
        BaseScreen.getStorageService().setSettings(notificationKey, value.toString())
    }

    fun getNotificationStatus(notificationKey: String): Boolean? {
        return BaseScreen.getStorageService().getBooleanSettingFromNotificationPreview(notificationKey, null)
    }

    /**
     * Differs from getNotificationStatus only in the default: a missing key yields true here, null
     * there.
     */
    fun getDefaultNotificationStatus(notificationKey: String): Boolean? {
        return BaseScreen.getStorageService().getBooleanSettingFromNotificationPreview(notificationKey, true)
    }

    fun deleteNotificationStatus(notificationKey: String?) {
        BaseScreen.getStorageService().deleteNotificationStatus(notificationKey)
    }
}
