/*
 * Registers a push token with the server through a POST to the push-registration URL.
 * Constants.IS_NEW_SERVER_ENABLED chooses between two parameter layouts. The newer layout carries
 * the token, the engine and app versions, a platform code, the OS/model string and a stored device
 * resource. The older layout sends the token as deviceID with the engine and OS versions. The
 * response is reduced to its raw body.
 */
package com.zalrebex.project.core.Requests

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.HttpMethod
import com.zalrebex.project.core.FileWorker.RequestService
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.wrapper.ProjectWrapper

class RegisterPushRequest(
    pushToken: String,
    appVersion: String,
    isVoip: Boolean,
) : RequestService() {
    init {
        setupRequestService(ProjectWrapper.getUrlByType(UrlConfigType.REGISTER_PUSH_NOTIFICATION.ordinal))
        httpMethod = HttpMethod.POST
        val dic = HashMap<String, Any>()
        // Any value other than true selects the older layout.
        if (Constants.IS_NEW_SERVER_ENABLED == true) {
            dic["pushToken"] = pushToken
            dic["voipPushToken"] = ""
            // The engine version is looked up through the same URL-config table that supplies the
            // endpoint.
            val EngineVersion: String = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
            dic["engineVersion"] = EngineVersion
            dic["appVersion"] = appVersion
            // The platform code is sent as a string: "7" for VoIP tokens and "2" otherwise.
            if (isVoip) {
                dic["platform"] = "7"
            } else {
                dic["platform"] = "2"
            }
            dic["platform_version"] = DeviceManager.getModelSDKString()
            // The device resource is read from the configuration service under a fixed key with a
            // null default.
            val resource: String = ZangiEngine.getInstance().getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
            dic["resource"] = resource
        } else {
            // In the older layout the push token travels as deviceID, and the engine version is
            // sent as version.
            dic["deviceID"] = pushToken
            dic["android"] = "true"
            val engineVersion: String = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal)
            dic["version"] = engineVersion
            dic["osVersion"] = DeviceManager.getModelSDKString()
        }
        createUrl(dic)
    }

    override fun createResponseObject(responseDict: HashMap<Any, Any>): Any {
        return responseDict["body"]!!
    }
}
