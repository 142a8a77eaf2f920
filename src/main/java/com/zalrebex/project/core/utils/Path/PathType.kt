/*
 * Numbers the kinds of stored media and picks one for a message. The companion's valueOf turns a
 * number back into its constant, or null.
 */
package com.zalrebex.project.core.utils.Path

import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage

enum class PathType(var value: Int) {

    none(0), image(1), video(2), voice(3), file(4), gif(5), gifTemp(6), thumbnail(7), contactAvatar(8);

    companion object : EnumCompanion<Int, PathType>(values().associateBy(PathType::value)) {
        fun getPathTypeByMessage(message: ZangiMessage?): PathType {
            if (message == null || message.type == null) return none
            // GIF is checked first, so it wins over messageType. Thumbnail types share their full
            // type. gifTemp, thumbnail and contactAvatar are never returned here.
            if (message.isGif()) return gif
                return when(message.messageType) {
                    MessageType.image, MessageType.thumb_image -> image
                    MessageType.video, MessageType.thumb_video -> video
                    MessageType.file -> file
                    MessageType.voice -> voice
                    else -> none
                }
        }
    }
}
