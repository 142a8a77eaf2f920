package com.zalrebex.project.items.conversationAdapterItems

import android.graphics.Bitmap
import com.zalrebex.project.core.model.sms.ZangiMessage

/**
 * A thumbnail loaded for one message of a grouped media bubble: the picture, the message, its
 * place (key) in the group, the message's database id, and whether its file exists.
 */
class MessageResult(
    var bitmap: Bitmap?,
    var message: ZangiMessage?,
    val key: Int,
    val id: Long,
    val thumbPath: String?,
    val fileExist: Boolean
)
