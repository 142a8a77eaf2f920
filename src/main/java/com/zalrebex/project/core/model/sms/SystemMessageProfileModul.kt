/*
 * Turns incoming notification messages into ordinary single-chat text messages from the number
 * carried in their JSON info. It also keeps a local profile for that number in step with the
 * info's label and image. getSystemMessageProfile parses msgInfo with Gson, rewrites the message
 * fields, then hands the alias and parsed info to the private helper. That helper either creates a
 * profile and starts an avatar download, or updates the existing profile.
 */
package com.zalrebex.project.core.model.sms

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.google.gson.Gson

object SystemMessageProfileModul {
    /**
     * A new profile is saved before its path is set and its avatar download starts. An existing
     * profile changes only when the info carries an image: a stored img that differs from the
     * image filename renames the profile and downloads again, while a matching one only updates
     * the first name when the label differs.
     */
    private fun systemMessageProfileCreateOrUpdate(alias: String, messageInfo: SystemMessageInfo) {
        val zangiProfileService = ZangiEngine.getInstance().zangiProfileService

        val getProfile = zangiProfileService.getUserProfile(alias)
        var filename: String? = null
        var bucket = ""
        var key = ""

        messageInfo.image?.let {
            filename = it.filename
            bucket = it.bucket ?: ""
            key = it.key ?: ""
        }

        if (getProfile == null) {
            val profile = Profile()
            profile.firstName = messageInfo.label
            profile.lastName = ""
            zangiProfileService.saveUserProfileValues(profile, alias);
            if (messageInfo.image != null) {
                // The path joins bucket and key with '*', e.g. bucket "b" and key "k/1.png" give
                // "b*k/1.png"; a missing bucket or key becomes an empty string.
                profile.path = bucket + "*" + key
                ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, alias, "avatar", bucket, key, filename)
            }
        } else {
            if (messageInfo.image != null) {
                if (getProfile.img != filename) {
                    getProfile.firstName = messageInfo.label
                    ZangiProfileServiceImpl.getInstance().updateProfile(getProfile, alias)
                    getProfile.path = bucket + "*" + key
                    ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(getProfile, alias, "avatar", bucket, key, filename)
                } else {
                    if (getProfile.firstName != messageInfo.label) {
                        getProfile.firstName = messageInfo.label
                        ZangiProfileServiceImpl.getInstance().updateProfile(getProfile, alias)
                    }
                }
            }
        }

    }

    fun getSystemMessageProfile(msg: ZangiMessage): ZangiMessage {
        if (msg.messageType !== MessageType.notification) {
            return msg

        }
        val systemMessageInfo = Gson().fromJson(msg.msgInfo, SystemMessageInfo::class.java)
        if (systemMessageInfo != null) {
            var alias = systemMessageInfo.number
            if (alias != null) {
                // A leading plus is dropped, e.g. "+123" becomes "123", and that value becomes
                // from, alias and chat.
                if (alias.startsWith("+")) {
                    alias = alias.substring(1)
                }
                msg.from = alias
                msg.alias = alias
                msg.msgInfo = "NOTIFICATION"
                msg.chat = msg.from ?: ""
                msg.conversationType = MessageConversationType.SINGLE_CHAT
                msg.firstName = systemMessageInfo.label
                msg.messageType = MessageType.text
                if (systemMessageInfo.verified != null) {
                    systemMessageInfo.verified?.let {
                        msg.isVerified = it
                    }
                }
                systemMessageProfileCreateOrUpdate(alias, systemMessageInfo)
            }
        }
        return msg
    }
}
