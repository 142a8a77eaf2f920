/*
 * Holds the settings for a single file upload or download and fills them from one of three
 * sources: a signaling part message for an incoming part, a stored chat message, or a picked
 * contact avatar image. Each configure variant sets the direction, the group flag, the encryption
 * flags, the peer in to, the remote path and the part-transfer fields, and later steps can
 * overwrite values set by earlier ones. The bucket, isPersonal and the media checks are computed
 * when read from the current state. Callers assign the completition and progressCompletition
 * callbacks; this class only stores them.
 */
package com.zalrebex.project.core.FileWorker

import android.graphics.Bitmap

import com.zalrebex.project.core.Signaling.SignalingPartMessage
import com.zalrebex.project.core.gifs.CGSize
import com.zalrebex.project.core.model.contact.ContactsManagerVersionHelper
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Path.PathType

class FileTransferBean() {
    var completition: ((Boolean, FileWorker) -> Unit)? = null
    var progressCompletition: ((Int, Int) -> Unit)? = null
    var uid: String = ""
        set(value) {
            field = value
        }
    var email: String? = null
    var to: String = ""
    var isIncoming: Boolean = false
    var msg: String? = null
    var lenght: Int = 0
    var fileUrl: String? = null
    var image: Bitmap? = null
    var byteData: ByteArray? = null
    var fileExtension: String? = null
    /**
     * The time-based default only serves until a configure call replaces it with the message id.
     */
    var msgId: String = "msgId${System.currentTimeMillis()}"
    var forwardId: String? = null
    var replyId: String? = null
    var isGroup: Boolean = false
    var isExistKey: Boolean = false
    var onlySave: Boolean = false
    var isCompress: Boolean = false
    var isResendMessage: Boolean = false
    var isSecurityOn = false
    var messageType: MessageType = MessageType.text
    var fileSize: String = ""
    var msgInfo: String? = null
    var status : MessageStatus = MessageStatus.pending
    var transferStatus : MessageTransferStatus = MessageTransferStatus.transferNone
    var imageResolution: CGSize = CGSize()
    /**
     * The -1 in this and the next three part fields means the value has not been set; only the
     * configure methods give them real values.
     */
    var partCount : Int = -1
    var partNumber : Int = -1
    var partForDownload : Int = -1
    var spoildPartNumber : Int = -1
    var isPartEnabled: Boolean = false
    var maxSizeForTransfer : Long = -1
    var isConverstionTransfer = true
    var isSendPartMessages = true

    var isPrepare: Boolean = false

    fun configure(message: SignalingPartMessage?) {
        if (message == null) return

        msgId = message.msgId
        // If valueOf yields null for the numeric type, the !! throws instead of leaving the
        // previous type in place.
        messageType = MessageType.valueOf(message.type.toInt())!!
        isGroup = message.convId != message.from
        // Group transfers are never encrypted; direct ones follow the global encryption setting.
        isSecurityOn = if (isGroup) false else Constants.IS_ENCRYPTION
        isExistKey =  if (isGroup) false else Constants.IS_ENCRYPTION
        uid = message.convId
        to = message.from
        // For example, from "A", msgId "m1" and convId "G" give "G/A/m1", while a direct message
        // with convId equal to from gives "A/m1".
        fileRemotePath = this.getEventFileRemotePath(message)
        partCount = message.partCount
        lenght = message.fileSize.toInt()
        partNumber = message.partNumber
        isPartEnabled = if (Constants.IS_PARTS_ENABLED) true else false
        isIncoming = true
    }

    private fun getEventFileRemotePath(message: SignalingPartMessage) : String {
        val path = message.from + "/${message.msgId}"
        // a conversation id that differs from the sender marks a group
        if (message.convId != message.from) return message.convId + "/$path"
        return path
    }

    var fileRemotePath: String = ""

    /**
     * The bucket argument here is the sender's user number, not the bucket property: convId "G",
     * "u1" and "m1" give "G/u1/m1", and a null or empty convId gives "u1/m1".
     */
    private fun makeFileRemotePath(convId: String?, bucket: String, msgId: String) : String {
        var path = bucket + "/" + msgId
        if (convId != null && convId != "") {
            path = convId + "/" + path
        }
        return path
    }

    /**
     * An explicitly set value wins; an empty backing value means unset, so the group or direct
     * default is chosen from isGroup at read time.
     */
    var bucket : String
        get() {
            if (_bucket != "") return _bucket
            return if (isGroup) {
                "voltagroupfiletransfer"
            } else {
                "voltafiletransfer"
            }
        }
        set(value) {
            _bucket = value
        }

    fun changeTransferStatus(tStatus: MessageTransferStatus) {
        transferStatus = tStatus
    }

    /**
     * True for images, videos, their thumbnails, voice notes and generic files; text and all other
     * types are false.
     */
    val isMedia: Boolean
    get() {
        var isMedia = false
        when (messageType) {
            MessageType.image, MessageType.video, MessageType.thumb_image, MessageType.thumb_video, MessageType.voice, MessageType.file -> isMedia = true
            else -> {}
        }
        return isMedia
    }

    val isImageOrVideoMessage: Boolean
        get() {
            var res = false
            when (messageType) {
                MessageType.image, MessageType.video, MessageType.thumb_image, MessageType.thumb_video -> res = true
                else -> { }
            }
            return res
        }

    /**
     * Cancelled transfers and transfers stopped by low data usage count as failed here too.
     */
    val isMessageTransferStatusFaild: Boolean
        get() {
            return transferStatus == MessageTransferStatus.transferFailed
                    || transferStatus == MessageTransferStatus.transferCancel
                    || transferStatus == MessageTransferStatus.transferFaildByLowDataUsage
        }

    private var _bucket : String = ""

    /**
     * A null message gives an empty path; a group message gives "chat/from/msgId" and a direct one
     * gives "from/msgId".
     */
    fun getFileRemotePath(message: ZangiMessage?) : String {
        if (message == null) return ""
        return if (message.isGroup) {
            "${message.chat}/${message.from}/${message.msgId}"
        } else "${message.from}/${message.msgId}"
    }

    /**
     * The getter ignores the stored field, so setting it has no visible effect: the result is true
     * only when uid is non-empty and equals the current user's number.
     */
    var isPersonal: Boolean = false
    get() {
        return uid != "" && uid == AppUserManager.userNumber
    } set(value) {
        field = value
    }

    fun configure(message: ZangiMessage?) {
        if (message == null) return
        msgId = message.msgId!!
        messageType = message.messageType
        isGroup = message.conversation!!.isGroup()
        // An isExistKey of -1 leaves direct chats on the global encryption setting; any other
        // value also requires it to equal 1. Groups are always unencrypted.
        isSecurityOn = if (message.isExistKey == -1) {
            if (isGroup == true) false else Constants.IS_ENCRYPTION
        } else {
            if (isGroup == true) false else Constants.IS_ENCRYPTION && message.isExistKey == 1
        }
        uid = message.conversation!!.conversationJid
        isExistKey = isSecurityOn == true
        isIncoming = message.isIncoming
        // The peer comes from the sender first, then from the conversation id of a non-group chat,
        // then from the contact's full number; if none applies, to keeps its earlier value.
        if (message.from != null) {
            to = message.from!!
        } else if (message.conversation != null && message.conversation?.isGroup() != true && message.conversation?.conversationJid != null) {
            to = message.conversation!!.conversationJid
        } else if (message.conversation?.contactNumber?.fullNumber != null) {
            to = message.conversation!!.contactNumber!!.fullNumber!!
        }
        // An outgoing message sent from this device reuses its stored remote path; all other
        // messages get one derived from chat, sender and id.
        if (!message.isIncoming && message.getFileRemotePath() != "" && !message.isMyMessageFromOtherDevice) {
            fileRemotePath = message.getFileRemotePath()
        } else {
            fileRemotePath = this.getFileRemotePath(message)
        }
        email = message.email
        status = message.status
        changeTransferStatus(message.transferStatus)
        lenght = message.fileSize.toInt()
        fileSize = message.fileSize.toString()
        fileUrl = message.getFilePath()

        // The receiving side takes the part count from the message, and a count of 0 falls back to
        // a single whole-file part with parts disabled.
        if (message.isIncoming || message.isMyMessageFromOtherDevice) {
            partCount = message.partCount
            isPartEnabled = if (Constants.IS_PARTS_ENABLED) true else false
            if (isOldTransfer(partCount)) {
                partCount = 1
                partNumber = 0
                isPartEnabled = false
            }
        } else {
            // Outgoing parts are used only in direct chats whose contact reports a version above
            // the given threshold, and only while the global flag allows them.
            isPartEnabled = if (Constants.IS_PARTS_ENABLED) {
                !isGroup && ContactsManagerVersionHelper.isContactNumberVersionHigher(message.conversation?.contactNumber, "4.5.4")
            } else false
        }
        // An outgoing transfer without parts replaces the remote path set above with one under the
        // current user's number; the !! throws if that number is null.
        if (isPartEnabled == false && message.isIncoming == false) {
            val convId = if (isGroup) uid else null
            fileRemotePath = makeFileRemotePath(convId, AppUserManager.userNumber!!, msgId)
        }
    }

    /**
     * A null path leaves the bean unchanged; otherwise it is set up as a single-part incoming
     * image in its own bucket and marked as not a conversation transfer.
     */
    fun configureForInternalContactAvatar(selectedImagePath: String?) {
        if (selectedImagePath == null) return
        messageType = MessageType.image
        uid = "123456789"
        isIncoming = true
        to = "123456789"
        fileRemotePath = selectedImagePath + "/image.png"
        // This must follow the assignment above because the local path is derived from
        // fileRemotePath.
        fileUrl = PathManager.getMessagePath(fileRemotePath, PathType.contactAvatar)
        partCount = 1
        partNumber = 0
        bucket = "voltacontactavatar"
        isConverstionTransfer = false
    }

    // a part count of 0 comes from a sender without part transfer
    private fun isOldTransfer(count: Int) : Boolean {
        return count == 0
    }
}
