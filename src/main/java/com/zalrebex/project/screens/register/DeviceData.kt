/*
 * Gathers device and app descriptors into mutable fields that initData fills from Build, stored
 * configuration and the engine. Until initData runs, every field is null except platform.
 */
package com.zalrebex.project.screens.register

import android.os.Build
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.utils.ZangiConfigurationEntry
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.screens.BaseScreen
import java.net.URLEncoder
import java.util.UUID

class DeviceData {

    var appVersion: String? = null
    var engineVersion: String? = null
    var osVersion: String? = null
    var platformVersion: String? = null
    var deviceToken: String? = null
    var deviceName: String? = null
    var pushToken: String? = null
    /**
     * Fixed value, also reassigned in initData.
     */
    var platform: String = "2"
    var language : String? = null
    /**
     * initData does not set these three fields, so they stay null unless a caller assigns them.
     */
    var countryName : String? = null
    var countryCode : String? = null
    var regionCode : String? = null

    fun initData(currentLanguage : String) {
        // The device token is created once as a random UUID, persisted under this key and reused
        // on later calls, so it stays stable across runs until the stored value is removed.
        val deviceTokenId = BaseScreen.getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (null == deviceTokenId) {
            val tmp = UUID.randomUUID().toString()
            BaseScreen.getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", tmp, true)
            deviceToken = tmp
        } else {
            deviceToken = deviceTokenId
        }
        deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        platformVersion = Build.VERSION.RELEASE
        appVersion = "1.6.9"
        engineVersion = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
        platform = "2";
        osVersion = DeviceManager.getModelSDKString()
        // An empty string is used when no push registration id is stored.
        pushToken = ZangiEngine.getInstance().configurationService.getString(ZangiConfigurationEntry.PROPERTY_REG_ID, "")
        // URL-encoded as UTF-8, so a value such as "pt BR" becomes "pt+BR".
        language = URLEncoder.encode(currentLanguage, "UTF-8")
    }
}
