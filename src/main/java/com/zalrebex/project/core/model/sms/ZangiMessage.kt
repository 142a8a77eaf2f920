/*
 * Models one chat message and moves it between three forms: a database row (the Cursor constructor
 * and its configure helpers), an incoming signaling event or JSON payload (configure and the
 * ZangiMessage function), and an outgoing map or JSON (toMap, toJson). Several values are parsed
 * from msgInfo on first use and cached in private fields: contact infos, file info, system info,
 * amplitudes and the grouped message ids. Local, hidden, temporary, thumbnail and GIF file paths
 * are worked out from msgId, type, extension and extra. Some accessors reach the database or
 * storage service the first time they are read: conversation, zangiMessageInfo, the live duration
 * and the GIF path lookup.
 */
package com.zalrebex.project.core.model.sms

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.Signaling.SignalingMessage
import com.zalrebex.project.core.dataaccess.dao.LiveDurationDao
import com.zalrebex.project.core.dataaccess.dao.ZangiMessageInfoDao
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.CalculationManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.sms.enums.SystemMsgInfoType
import com.zalrebex.project.core.model.sms.info.SystemMessageInfo
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo
import com.zalrebex.project.core.model.sms.links.MessageLink
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class ZangiMessage() : Serializable, Comparable<ZangiMessage>, ObjectType {
    private val TAG = ZangiMessage::class.java.simpleName
    /**
     * The getters of msgId, msg, msgInfo, ext, chat, description and title turn a stored null into
     * an empty string and keep it, so reading them never gives null even after null was assigned.
     */
    var msgId: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    var msg: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    var msgInfo: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    var from:String? = null
    var to:String? = null
    var email:String? = null
    var time:Long = 0
    /**
     * Defaults to text. The cursor constructor sets it directly, and any assignment to msgType
     * sets it indirectly.
     */
    var messageType = MessageType.text
    var ext: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    var conversationType:MessageConversationType? = null
    /**
     * Assigning msgType also recomputes messageType from the string, which is how configure and
     * the JSON-filling function set the enum. Reading msgType returns only the last string
     * assigned; the cursor path never sets it.
     */
    var msgType:String? = null
        set(value) {
            field = value
            messageType = MessageTypeHelper.messageTypeFromString(value)
        }
    var partCount:Int = 0
    var firstName:String? = null
    var lastName:String? = null
    var avatarHash:String? = null
    /**
     * Stays -1 until a row, event or payload sets it. toMap overwrites it with 0, or with 1 when
     * any encrypted field is sent in place of a plain one.
     */
    var isExistKey = -1
    var chat: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    /**
     * Text from the extra column. For messages this device sent, the cursor path also copies it
     * into the local file path. For GIF messages it names the temp thumbnail, is passed to
     * Giphy.gifPath, and stands in for an empty remote path.
     */
    @JsonIgnore
    var extra: String = ""
    /**
     * Backing value for getFilePath. An empty string means not resolved yet, which makes
     * getFilePath build a path from msgId and type.
     */
    @JsonIgnore
    private var _filePath:String? = ""
    private var _fileRemotePath: String = ""

    /** Property forms of the accessor functions below (kept under other JVM names). */
    var filePath: String?
        @JvmName("filePathValue") get() = getFilePath()
        @JvmName("filePathChange") set(value) = setFilePath(value)
    var fileRemotePath: String
        @JvmName("fileRemotePathValue") get() = getFileRemotePath()
        @JvmName("fileRemotePathChange") set(value) = setFileRemotePath(value)
    var zangiFileInfo: ZangiFileInfo?
        @JsonIgnore @JvmName("zangiFileInfoValue") get() = getZangiFileInfo()
        @JvmName("zangiFileInfoChange") set(value) = setZangiFileInfo(value)
    var groupMessagesIds: String?
        @JvmName("groupMessagesIdsValue") get() = getGroupMessagesIds()
        @JvmName("groupMessagesIdsChange") set(value) = setGroupMessagesIds(value)
    var messagesIdsList: List<Long>?
        @JvmName("messagesIdsListValue") get() = getMessagesIdsList()
        @JvmName("messagesIdsListChange") set(value) = setMessagesIdsList(value)
    val thumbPath: String
        @JsonIgnore @JvmName("thumbPathValue") get() = getThumbPath()
    val contactMessageInfo: List<ContactMessageInfo>
        @JsonIgnore @JvmName("contactMessageInfoValue") get() = getContactMessageInfo()
    val amplitudes: FloatArray?
        @JsonIgnore @JvmName("amplitudesValue") get() = getAmplitudes()
    @JsonIgnore
    var cachedThumb:Bitmap? = null
    var id:Long = 0
    @JsonIgnore
    var conversation: Conversation? = null
        get() {
            if (field == null) {
                // The first read loads the conversation for chat from storage and caches it. A
                // null result is not cached, so the lookup repeats on every read until one is
                // found.
                field = ZangiEngine.getInstance().storageService.getConversationItemByChat(chat)
            }
            return field
        }
        set(value) {
            // Setting a conversation keeps convId in step: it takes the conversation's
            // conversationFildId, or -1 when the conversation is cleared.
            convId = if (value != null) value.conversationFildId else -1
            field = value
        }
    @JsonIgnore
    @get:JsonIgnore
    @set:JsonIgnore
    var timeString:String? = null
    var isUnread:Boolean = false
    @JsonIgnore
    var isIncoming:Boolean = false
    var isVoiceMessageListened:Boolean = false
    var isPersonal: Boolean = false
    /**
     * Used by toMap: when present and not yet profile-synced, the outgoing group message carries
     * our profile name and avatar hash.
     */
    var zGroup:ZangiGroup? = null
    @JsonIgnore
    private var systemMessageInfo:SystemMessageInfo? = null
    @JsonIgnore
    var isGroup:Boolean = false
    @JsonIgnore
    var isSeen:Boolean = false
    var isVerified:Boolean = false
    @JsonIgnore
    var convId:Long = 0
    var rel:String? = null

    @JsonIgnore
    var isEdited:Boolean = false

    @JsonIgnore
    var isSilent = false
    /**
     * Set from incoming JSON payloads and reported by isZangi.
     */
    var internal: Boolean = false

    var fileSize:Long = 0

    @JsonIgnore
    var galleryVideoId = -1

    /**
     * Set by configure when the sender number equals the signed-in user's number. Such messages
     * are marked not incoming, and their extra is never taken as a local path.
     */
    var isMyMessageFromOtherDevice = false
    var blocked:Boolean = false

    @JsonIgnore
    @get:JsonIgnore
    @set:JsonIgnore
    var isFirstInGroup = false

    var isGeneratedFromPush = false
    @JsonIgnore
    var cryptInfo: CryptType? = null
        get() {
            // An unset crypt info reads as DO_NOT_ENCRYPT, and that value is then stored.
            if (field == null) {
                field = CryptType.DO_NOT_ENCRYPT
            }
            return field
        }
    /**
     * When non-null, encryptMessage, encryptMessageInfo and encryptFileRemotePath each replace
     * their plain counterpart in toMap and force isExistKey to 1. The cursor fills them only for
     * outgoing rows, and ressetEncryption clears them together with the encrypted thumbnail.
     */
    var encryptMessage:String? = null
    var encryptMessageInfo:String? = null
    var encryptFileRemotePath:String? = null
    var encryptThumbnailData:ByteArray? = null

    /**
     * Sent by toMap as reset 1 or 0, and set by configure from the event's reset value.
     */
    var isReset = false
    var isOutgoingSMS = false

    @JsonIgnore
    var aspectRatio: Int = -1

    /**
     * Filled together with the ids list from the grouped-ids string, one ratio per grouped message
     * in the same order.
     */
    var aspectRatioList: List<Int>? = null
    var isE2e: String? = null
    var isE2ESupport: Int = 0
    var resendCount: Int = 0

    var fileHeight: Int = 0
    @JsonIgnore
    var fileWidth: Int = 0
    @JsonIgnore
    var fileDescription: String? = null
    var repId: String? = null
    var parentId: Long = 0
    @JsonIgnore
    private var _groupMessagesIds: String? = null

    /**
     * Null until it is set directly or parsed from _groupMessagesIds by getMessagesIdsList.
     */
    private var _messagesIdsList: List<Long>? = null

    /**
     * Builds a message from a database row. Common columns are read first because they decide
     * messageType and isIncoming. Type-specific columns come next, then the encryption columns,
     * which depend on isIncoming already being set. Every column is optional, and a missing column
     * leaves the field's default. Thumb and event types read no type-specific columns.
     */
    constructor(cursor: Cursor) : this() {
        configureMessage(cursor)

        when (messageType) {
            MessageType.image,
            MessageType.video,
            MessageType.file,
            MessageType.voice -> {
                configureMedia(cursor)
            }
            MessageType.text -> {
                configureUrlMessage(cursor)
            }
            MessageType.sticker -> {
                configureStickerMessage(cursor)
            }
            MessageType.contact -> {
                configureContactMessage(cursor)
            }
            else -> {}
        }

        configureEncryptionFromCursor(cursor)
    }

    private fun configureContactMessage(cursor: Cursor) {
        // Parses the contact list from msgInfo on the executor from
        // MainApplication.getMainExecutor rather than while the row is being read.
        // getContactMessageInfo checks under a lock, so a caller that reads it first simply parses
        // it itself.
        MainApplication.getMainExecutor().execute(Runnable {
            getContactMessageInfo()
        })
    }

    /**
     * Reads the crypt state, resend count, key flag and, for outgoing rows only, the encrypted
     * payload columns.
     */
    private fun configureEncryptionFromCursor(cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex("e2e_encrypt_info")

        if (columnIndex > -1) {
            // A stored -1 becomes DECRYPTED_OK or ENCRYPTED_OK by direction. isIncoming is already
            // known here because configureMessage ran first.
            setCryptInfo(cursor.getInt(columnIndex))
        }

        columnIndex = cursor.getColumnIndex("table_message_resend_count")
        if (columnIndex > -1) {
            resendCount = cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("table_message_exist_key")
        if (columnIndex > -1) {
            setIsExistKey(cursor.getInt(columnIndex))
        }

        // Incoming rows keep the encrypt fields null, so toMap would send their plain values.
        if (!isIncoming) {

            columnIndex = cursor.getColumnIndex("table_message_encrypt_message")
            if (columnIndex > -1) {
                encryptMessage = cursor.getString(columnIndex)
            }
            columnIndex = cursor.getColumnIndex("table_message_encrypt_thumb")
            if (columnIndex > -1) {
                encryptThumbnailData = cursor.getBlob(columnIndex)
            }

            columnIndex = cursor.getColumnIndex("table_message_encrypt_info")
            if (columnIndex > -1) {
                encryptMessageInfo = cursor.getString(columnIndex)
            }

            columnIndex = cursor.getColumnIndex("table_message_remote_path")
            if (columnIndex > -1) {
                encryptFileRemotePath = cursor.getString(columnIndex)
            }
        }
    }

    @JsonIgnore
    var byteData:ByteArray? = null
    @JsonIgnore
    private var seenDelivered = false
    @JsonIgnore
    var imageUrl: String? = null
    @JsonIgnore
    var zangiMessageInfo:ZangiMessageInfo? = null
        get() {
            // Loads on first read when getAndSetMessageInfoFromCursor stored only a row id. The
            // info row is fetched by that id. If the row is missing or has no msgId, a fresh info
            // reset to this msgId is used instead. The id is then set to -1 so later reads return
            // the cached value.
            if (zangiMessageInfoColValue != -1L) {
                var byId = ZangiMessageInfoDao(MainApplication.getMainContext()).getById(zangiMessageInfoColValue)
                if (byId == null) {
                    byId = ZangiMessageInfo()
                    byId.reset(msgId)
                } else if (byId.msgId == null) {
                    byId = ZangiMessageInfo()
                    byId.reset(msgId)
                }
                field = byId
                zangiMessageInfoColValue = -1
            }
            return field
        }
    @JsonIgnore
    var isYouTubeVideoUrl:Boolean = false
    @JsonIgnore
    var isVideoUrl:Boolean = false
    @JsonIgnore
    var description: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    @JsonIgnore
    var title: String? = ""
        get() {
            if (field == null) {
                field = ""
            }
            return field
        }
    @JsonIgnore
    @get:JsonIgnore
    @set:JsonIgnore
    var fileDuration = 0

    @JsonIgnore
    var cannonicalUrl:String? = null

    @JsonIgnore
    private var mSpannedHtml: Spanned? = null

    // -1 means the message info is already loaded; otherwise it is the row id to load lazily
    private var zangiMessageInfoColValue:Long = -1

    @JsonIgnore
    var messageLinks = ArrayList<MessageLink>()

    /**
     * Volatile because getContactMessageInfo reads it outside the lock before deciding to parse;
     * null means not parsed yet.
     */
    @JsonIgnore
    @Volatile
    private var contactMessageInfos: List<ContactMessageInfo>? = null

    @JsonIgnore
    @get:JsonIgnore
    @set:JsonIgnore
    var isNewInGroupMessage: Boolean = false

    @JsonIgnore
    var replyMessage: ZangiMessage? = null

    var status = MessageStatus.pending
    var transferStatus: MessageTransferStatus =
        MessageTransferStatus.transferNone

    /**
     * Cache for getAmplitudes; null means msgInfo has not been parsed yet.
     */
    private var _amplitudes: FloatArray? = null
    @JsonIgnore
    var didVoiceListen:Boolean = false
    @JsonIgnore
    private var showDate:Boolean = false

    @JsonIgnore
    private var needToDownload: Boolean = false

    @JsonIgnore
    private var liveDuration: LiveDuration? = null

    /**
     * Row id of a live duration still to be loaded by getLiveDuration; -1 means nothing is
     * pending.
     */
    var liveDurationColValue:Long = -1

    @JsonIgnore
    private var mfileTransferId = 0

    /**
     * Voice rows add the duration, the raw bytes and the listened flag. Only a stored 1 means
     * listened.
     */
    private fun configureVoiceMessage(cursor: Cursor) {
        var columnIndex =
            cursor.getColumnIndex("file_duration")
        if (columnIndex > -1) {
            fileDuration = cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("msg_byte_data")
        if (columnIndex > -1) {
            byteData = cursor.getBlob(columnIndex)
        }

        columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE")
        if (columnIndex > -1) {
            didVoiceListen = cursor.getInt(columnIndex) == 1
        }
    }

    /**
     * Only an exact stored 1 marks the sticker as needing a download.
     */
    private fun configureStickerMessage(cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex("need_to_download")
        if (columnIndex > -1) {
            setNeedToDownload(1 == cursor.getInt(columnIndex))
        }
    }

    /**
     * Text rows carry link-preview data. Each video flag is true only when its stored integer is
     * exactly 1.
     */
    private fun configureUrlMessage(cursor: Cursor) {
        var columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_DESCRIPTION")
        if (columnIndex > -1) {
            description = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("TABLE_MESSAGE_TITLE")
        if (columnIndex > -1) {
            title = cursor.getString(columnIndex)
        }

        columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_CANNONICAL_URL")
        if (columnIndex > -1) {
            cannonicalUrl = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("table_message_image_url")
        if (columnIndex > -1) {
            imageUrl = cursor.getString(columnIndex)
        }

        columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_IS_VIDEO_URL")
        if (columnIndex > -1) {
            isVideoUrl = cursor.getInt(columnIndex) == 1
        }

        columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL")
        if (columnIndex > -1) {
            isYouTubeVideoUrl = cursor.getInt(columnIndex) == 1
        }
    }

    /**
     * Reads the columns shared by image, video, file and voice rows, then runs a per-type step;
     * file rows have no extra step. extra is read last because getAndSetExtraFromCursor needs
     * isIncoming and isMyMessageFromOtherDevice, which configureMessage set earlier.
     */
    private fun configureMedia(cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex("ext")
        if (columnIndex > -1) {
            ext = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("TABLE_MESSAGE_PART_COUNT")
        if (columnIndex > -1) {
            partCount = cursor.getInt(columnIndex)
        }

        columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_TRANSFER_STATUS")
        if (columnIndex > -1) {
            transferStatus = MessageTransferStatus.fromInt(cursor.getInt(columnIndex))
        }

        columnIndex = cursor.getColumnIndex("file_size")
        if (columnIndex > -1) {
            fileSize = cursor.getLong(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("msg_file_transfer_id")
        if (columnIndex > -1) {
            setFileTransferId(cursor.getInt(columnIndex))
        }

        if (messageType == MessageType.image) {
            configureImageMessage(cursor)
        } else if (messageType == MessageType.video) {
            configureVideoMessage(cursor)
        } else if (messageType == MessageType.voice) {
            configureVoiceMessage(cursor)
        }

        getAndSetExtraFromCursor(cursor)
    }

    /**
     * Image rows add the preview URL, parent id, grouped ids, raw bytes and aspect ratio.
     */
    private fun configureImageMessage(cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex("table_message_image_url")
        if (columnIndex > -1) {
            imageUrl = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("TABLE_MESSAGE_FIELD_PARENT_ID")
        if (columnIndex > -1) {
            parentId = cursor.getLong(columnIndex)
        }

        columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID")
        if (columnIndex > -1) {
            // Goes through setGroupMessagesIds so the ids list and aspectRatioList are built from
            // the same string.
            setGroupMessagesIds(cursor.getString(columnIndex))
        }

        columnIndex = cursor.getColumnIndex("msg_byte_data")
        if (columnIndex > -1) {
            byteData = cursor.getBlob(columnIndex)
        }

        columnIndex =
            cursor.getColumnIndex("table_message_aspect_ratio")
        if (columnIndex > -1) {
            aspectRatio = cursor.getInt(columnIndex)
        }
    }

    /**
     * Video rows read the same duration, byte-data and aspect-ratio columns as voice and image
     * rows, plus both video URL flags.
     */
    private fun configureVideoMessage(cursor: Cursor) {
        var columnIndex =
            cursor.getColumnIndex("TABLE_MESSAGE_IS_VIDEO_URL")
        if (columnIndex > -1) {
            isVideoUrl = 1 == cursor.getInt(columnIndex)
        }
        columnIndex = cursor.getColumnIndex("TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL")
        if (columnIndex > -1) {
            isYouTubeVideoUrl = cursor.getInt(columnIndex) == 1
        }

        columnIndex =
            cursor.getColumnIndex("file_duration")
        if (columnIndex > -1) {
            fileDuration = cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("msg_byte_data")
        if (columnIndex > -1) {
            byteData = cursor.getBlob(columnIndex)
        }

        columnIndex =
            cursor.getColumnIndex("table_message_aspect_ratio")
        if (columnIndex > -1) {
            aspectRatio = cursor.getInt(columnIndex)
        }
    }

    /**
     * Reads the columns every message type has. type comes first so the constructor can branch on
     * messageType afterwards. Integer flags mean true only when they equal 1, except the outgoing
     * SMS flag, where any positive value counts.
     */
    private fun configureMessage(cursor: Cursor) {
        var columnIndex = cursor.getColumnIndex("type")
        if (columnIndex > -1) {
            var type = cursor.getInt(columnIndex)
            messageType = MessageTypeHelper.messageTypeFromInt(type)
        }

        columnIndex = cursor.getColumnIndex("message_id")
        if (columnIndex > -1) {
            id = cursor.getLong(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("date")
        if (columnIndex > -1) {
            time = cursor.getLong(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("chatWith")
        if (columnIndex > -1) {
            chat = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("msgFrom")
        if (columnIndex > -1) {
            from = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("msgTo")
        if (columnIndex > -1) {
            to = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("message_msg")
        if (columnIndex > -1) {
            msg = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("msgId")
        if (columnIndex > -1) {
            msgId = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("relID")
        if (columnIndex > -1) {
            rel = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("isUnread")
        if (columnIndex > -1) {
            isUnread = 1 == cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("status")
        if (columnIndex > -1) {
            status = MessageStatus.fromInt(cursor.getInt(columnIndex))
        }

        columnIndex = cursor.getColumnIndex("isIncoming")
        if (columnIndex > -1) {
            isIncoming = 1 == cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("isGroup")
        if (columnIndex > -1) {
            isGroup = 1 == cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("seen")
        if (columnIndex > -1) {
            isSeen = 1 == cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("info")
        if (columnIndex > -1) {
            msgInfo = cursor.getString(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("conv_id")
        if (columnIndex > -1) {
            convId = cursor.getLong(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("message_edit")
        if (columnIndex > -1) {
            isEdited = 1 == cursor.getInt(columnIndex)
        }

        columnIndex = cursor.getColumnIndex("table_message_is_outgoing_sms")
        if (columnIndex > -1) {
            isOutgoingSMS = cursor.getInt(columnIndex) > 0
        }

        columnIndex = cursor.getColumnIndex("TABLE_MESSAGE_VERIFIED")
        if (columnIndex > -1) {
            isVerified = cursor.getInt(columnIndex) == 1
        }

        columnIndex = cursor.getColumnIndex("TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE")
        if (columnIndex > -1) {
            isMyMessageFromOtherDevice = cursor.getInt(columnIndex) == 1
        }

        // These two steps run last because they use msgId, which is set above: the message info
        // falls back to a reset for msgId, and the reply is looked up through the storage service.
        getAndSetMessageInfoFromCursor(cursor)
        getAndSetReplyMessageFromDb(cursor)
    }

    private fun getAndSetLiveDurationFromCursor(cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex("msg_Live_duration")
        val liveDurationIdColIndex =
            cursor.getColumnIndex("message_live_duration_id")
        if (columnIndex > -1 && liveDurationIdColIndex > -1) {
            val liveDurationDao = LiveDurationDao(MainApplication.getMainContext())
            val storedLiveDuration = liveDurationDao.getByCursor(cursor)
            if (null != storedLiveDuration) {
                this.setLiveDuration(storedLiveDuration)
            }
            liveDurationColValue = -1
        } else {
            liveDurationColValue = cursor.getLong(columnIndex)
        }
    }

    /**
     * When both columns are present, the row was joined with the message info, so the info is
     * built from the same cursor and marked loaded; a missing msgId in it is reset to this
     * message's. When only the info id column is present, its value is kept for the lazy
     * zangiMessageInfo getter. With neither column, nothing changes.
     */
    private fun getAndSetMessageInfoFromCursor(cursor: Cursor) {
        val messageInfoId = cursor.getColumnIndex("messageInfo_id")
        val mySsColIndex = cursor.getColumnIndex("msg_calulation_info")
        if (mySsColIndex > -1 && messageInfoId > -1) {
            zangiMessageInfoColValue = -1

            val info = ZangiMessageInfo(cursor)

            if (info.msgId == null) {
                info.reset(msgId)
            }
            zangiMessageInfo = info
        } else if (mySsColIndex > -1) {
            zangiMessageInfoColValue = cursor.getLong(mySsColIndex)
        }
    }

    /**
     * A null extra column becomes an empty string. Only for messages this device sent itself does
     * extra also become the local file path, which getFilePath then returns instead of building
     * one.
     */
    private fun getAndSetExtraFromCursor(cursor: Cursor) {
        val columnIndex = cursor.getColumnIndex("extra")
        if (columnIndex > -1) {
            extra = cursor.getString(columnIndex) ?: ""
        }
        if (!isIncoming && !isMyMessageFromOtherDevice && columnIndex > -1) {
            _filePath = extra
        }
    }

    private fun getAndSetReplyMessageFromDb(cursor: Cursor) {
        val columnIndex =
            cursor.getColumnIndex("reply_message_id")
        if (columnIndex > -1) {
            val replyId = cursor.getLong(columnIndex)
            // 0 and -1 both mean no reply. Any other id loads the reply message from storage by
            // its database id.
            if (replyId != -1L && replyId != 0L) {
                this.replyMessage =
                    ZangiEngine.getInstance().storageService
                        .getMessageByDbID(replyId)
            }
        }
    }

    /**
     * Drops anything after the first '/' and compares the bare number with the signed-in user's
     * number, e.g. "123/abc" matches a user number "123". A null from gives false.
     */
    private fun isMessageFromMeFromMyOtherDevice(from: String?): Boolean {
        if (from == null) {
            return false
        }

        var fromNumber: String = from
        if (fromNumber.contains("/")) {
            val fromArray = from.split("/")
            if (fromArray.size > 0) {
                fromNumber = fromArray[0]
            }
        }

        return fromNumber == AppUserManager.userNumber
    }

    /**
     * Fills this message from a JSON payload string; it is a plain function despite its name.
     * Group payloads carry "sender/groupId" in from, which is split into from and chat, while
     * single and untyped payloads use from as both. A missing time means now. Any parse or cast
     * error is logged, and the fields set before it stay set.
     */
    fun ZangiMessage(result: String?, to: String?) {
        var mapper = ObjectMapper()
        try {
            val result_map = mapper.readValue(result, HashMap::class.java)

            if (result_map.containsKey("type")) {
                conversationType = MessageConversationType.fromString(result_map["type"] as String? ?: "")
            }

            if (conversationType != null) {
                if (conversationType == MessageConversationType.GROUP_CHAT) {
                    val tmp_from: String = result_map["from"] as String
                    from = tmp_from.split("/").toTypedArray()[0]
                    chat = tmp_from.split("/").toTypedArray()[1]
                } else if (conversationType == MessageConversationType.SINGLE_CHAT) {
                    val tmp_from: String = result_map["from"] as String? ?: ""
                    chat = tmp_from
                    from = chat
                }
            } else {
                val tmp_from: String = result_map["from"] as String? ?: ""
                chat = tmp_from
                from = chat
            }
            // time and fileSize arrive as strings and are parsed to Long; a null value gives 0.
            time = if (result_map.containsKey("time")) {
                (result_map["time"] as String?)?.toLong() ?: 0
            } else {
                System.currentTimeMillis()
            }
            if (result_map.containsKey("internal")) {
                internal = result_map.get("internal") as Boolean
            }
            if (result_map.containsKey("email")) {
                email = result_map["email"] as String?
            }
            if (result_map.containsKey("isExistKey")) {
                isExistKey = result_map["isExistKey"] as Int
            }
            if (result_map.containsKey("blocked")) {
                blocked = result_map["blocked"] as Boolean
            }
            if (result_map["fileSize"] != null) {
                fileSize = (result_map["fileSize"] as String?)?.toLong() ?: 0
            }

            // Assigning msgType also sets messageType.
            msgType = result_map["msgType"] as String?
            msg = result_map["msg"] as String? ?: ""
            msgId = result_map["msgId"] as String? ?: ""
            msgInfo = result_map["msgInfo"] as String? ?: ""
            alias = result_map["alias"] as String?

            setFileRemotePath(result_map["fileRemotePath"] as String? ?: "")
            this.to = to
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    var alias:String? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var groupMessagesSet: ArrayList<ZangiMessage>? = null

    /**
     * Creates the set on first use and appends the message unless an entry with the same msgId is
     * already there, so duplicates by id are dropped.
     */
    @JsonIgnore
    fun addGroupMessageItem(message: ZangiMessage) {
        if (groupMessagesSet == null) {
            groupMessagesSet = ArrayList()
        }
        var isInList = false
        for (i in groupMessagesSet!!.indices) {
            if (groupMessagesSet!![i].msgId == message.msgId) {
                isInList = true
            }
        }
        if (!isInList) {
            groupMessagesSet!!.add(message)
        }
    }

    @JsonIgnore
    fun addLink(_messageLink: MessageLink) {
        messageLinks.add(_messageLink)
    }

    fun changeTransferStatus(tStatus: MessageTransferStatus) {
        Log.i(TAG, "transferStatus -> change message status to " + tStatus.value + " id = " + msgId)
        transferStatus = tStatus
    }

    /**
     * Copies a signaling event into this message, then sets the sender and chat by conversation
     * type. A sender number equal to the current user's marks the message as coming from another
     * own device and not incoming. Group events carry "sender/groupId" in from: the sender's
     * profile is refreshed from the event's name and avatar hash, chat becomes the group id and
     * from becomes the bare sender.
     */
    fun configure(event: SignalingMessage) {
        msgType = event.msgType
        to = event.to
        from = event.from
        email = event.email
        alias = event.alias
        if (event.time != null && event.time != "") {
            // time is overwritten only when the event carries a non-empty value.
            time = if (event.time != null) event.time?.toLong() ?: 0 else 0
        }
        msg = event.msg ?: ""
        msgId = event.msgId ?: ""

        if (event.fileSize != null && event.fileSize != "") {
            try {
                // A malformed size is ignored, keeping the previous fileSize.
                fileSize = java.lang.Long.valueOf(event.fileSize!!)
            } catch (e: Exception) {
            }

        }

        msgInfo = event.msgInfo ?: ""
        setFileRemotePath(event.fileRemotePath ?: "")
        repId = event.repId
        rel = event.rel
        ext = event.ext ?: ""
        conversationType = MessageConversationType.fromString(event.type ?: "")
        partCount = event.partCount
        firstName = event.firstName
        lastName = event.lastName
        avatarHash = event.avatarHash
        isExistKey = event.isExistKey
        isReset = event.reset == 1
        isMyMessageFromOtherDevice = isMessageFromMeFromMyOtherDevice(event.from)
        isIncoming = !isMyMessageFromOtherDevice
        isEdited = event.isEdit

        if (conversationType == MessageConversationType.GROUP_CHAT) {
            isGroup = true
        }

        // Only statuses above transferCloud's value are taken from the event; lower ones leave the
        // current transferStatus.
        if (event.transferStatus > MessageTransferStatus.transferCloud.value) {
            transferStatus = MessageTransferStatus.fromInt(event.transferStatus)
        }

        when (conversationType) {
            // A group sync event refreshes the profile named by from, then becomes a single chat
            // whose chat is from.
            MessageConversationType.GROUP_CHAT_SYNC -> {
                val instance = ZangiEngine.getInstance()
                instance.zangiProfileService.updateProfileFromSync(
                    firstName,
                    lastName,
                    avatarHash,
                    from
                )
                chat = from ?: ""
                conversationType = MessageConversationType.SINGLE_CHAT
            }
            MessageConversationType.GROUP_CHAT -> {
                if (from != null) {
                    if (from!!.contains("/")) {
                        val fromParts = from!!.split("/").toTypedArray()
                        val sender = fromParts[0]
                        val instance = ZangiEngine.getInstance()
                        instance.zangiProfileService.updateProfileFromSync(
                            firstName,
                            lastName,
                            avatarHash,
                            sender
                        )
                        chat = fromParts[1]
                        this@ZangiMessage.from = sender

                        isGroup = true
                    }
                }
                conversationType = MessageConversationType.GROUP_CHAT
            }
            MessageConversationType.SINGLE_CHAT_SYNC -> {
                chat = from ?: ""
            }
            // An unknown type with a '/' in from is still split and flagged as a group, but no
            // profile is refreshed.
            MessageConversationType.unknown -> {
                if (from != null) {
                    if (from!!.contains("/")) {
                        val fromParts = from!!.split("/").toTypedArray()
                        val sender = fromParts[0]

                        chat = fromParts[1]
                        this@ZangiMessage.from = sender

                        isGroup = true
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * GIF thumbnails live in the temp directory, named after extra plus ".jpg". Every other type
     * uses PathManager's thumbnail path for the key from getFileRemotePathLikeIos, e.g. group
     * "g1", sender "555" and msgId "m7" give the key "g1/555/m7".
     */
    @JsonIgnore
    fun getThumbPath(): String {
        var path = ""
        if (isGif()) {
            path = PathManager.TEMP_DIR + extra + ".jpg"
        } else {
            val fileRemotePathLikeIos = getFileRemotePathLikeIos()
            path = PathManager.getMessagePath(fileRemotePathLikeIos, PathType.thumbnail)
        }

        return path
    }

    /**
     * Returns true at once when a non-empty thumbnail file already exists, and also when result is
     * null or empty, in which case nothing is written. Otherwise it decodes the Base64 image,
     * stores its aspect ratio on zangiMessage and in storage, and writes the bitmap. Any failure
     * returns false. The path comes from this message, while the aspect ratio goes to the
     * argument.
     */
    fun createThumbnailFromBase64(result: String?, zangiMessage: ZangiMessage): Boolean {
        val thumbPath = getThumbPath()
        val file = File(thumbPath)
        if (file.exists() && file.length() > 0) {
            return true
        }

        if (result != null && result.length > 0) {
            try {
                val responseBytes = Base64.decode(result, Base64.DEFAULT)
                val input = ByteArrayInputStream(responseBytes)
                val bitmap = BitmapFactory.decodeStream(input)
                val aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(bitmap)
                if (aspectRatio != -1) {
                    zangiMessage.aspectRatio = aspectRatio
                }
                val ins = ZangiEngine.getInstance()
                ins.storageService.updateAspectRatio(zangiMessage)

                ZangiFileUtils.writeBitmapToFile(thumbPath, bitmap)
            } catch (e: Exception) {
                Log.e(TAG, e.message)
                return false
            }
        }

        return true
    }

    /**
     * Unlike createThumbnailFromBase64, this decodes the bytes and saves the aspect ratio even
     * when the thumbnail file already exists; only the file write is skipped then. Errors are
     * logged and swallowed.
     */
    fun createThumbnailFromByteData(result: ByteArray?, message: ZangiMessage) {
        val thumbPath = getThumbPath()
        val file = File(thumbPath)

        if (result != null && result.size > 0) {
            try {
                val input = ByteArrayInputStream(result)
                val bitmap = BitmapFactory.decodeStream(input)
                val aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(bitmap)
                if (aspectRatio != -1) {
                    message.aspectRatio = aspectRatio
                }
                val ins = ZangiEngine.getInstance()
                ins.storageService.updateAspectRatio(message)

                if (!file.exists() || file.length() <= 0) {
                    ZangiFileUtils.writeBitmapToFile(thumbPath, bitmap)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }
        }
    }

    @JsonIgnore
    fun setFileTransferId(id: Int) {
        mfileTransferId = id
    }

    /**
     * Gives sender/msgId for single chats and chat/sender/msgId for groups, e.g. "555/m7" or
     * "g1/555/m7". A null sender appears as the text "null".
     */
    fun getFileRemotePathLikeIos(): String {
        val sender = from
        if (isGroup) {
            return chat + "/" + sender + "/" + msgId
        }
        return sender + "/" + msgId
    }

    /**
     * Makes a thumbnail from the local media only when no non-empty thumbnail exists yet. It tries
     * getFilePath first, then extra, and stops if neither file exists. Only image and video types
     * produce a bitmap. On success the aspect ratio is updated on this object but not in storage,
     * and the cache entry keyed by the bare msgId is removed.
     */
    fun createThumbnails() {
        val thumbPath = getThumbPath()
        val file = File(thumbPath)
        if (file.exists() && file.length() > 0) {
            return
        }

        var path: String? = getFilePath()
        var sourceFile = File(path)
        if (!sourceFile.exists()) {
            path = extra
            sourceFile = File(path)
            if (!sourceFile.exists()) {
                return
            }
        }

        var bitmap: Bitmap? = null
        if (messageType == MessageType.image) {
            bitmap = ZangiFileUtils.scaleImage(path, ZangiFileUtils.getThumbnailSize())
        } else if (messageType == MessageType.video) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path ?: "", MediaStore.Images.Thumbnails.MINI_KIND)
        }

        if (bitmap != null) {
            ZangiFileUtils.writeBitmapToFile(thumbPath, bitmap)
            val aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(bitmap)
            if (aspectRatio != -1) {
                this@ZangiMessage.aspectRatio = aspectRatio
            }
            CacheManager.removeFromCache(this@ZangiMessage.msgId!!)
        }
    }

    /**
     * Looks first in the memory cache under "thumb_" plus msgId, then in the thumbnail file, then
     * builds a bitmap from the local image or video and writes it to the thumbnail path. Any
     * exception is swallowed, and the bitmap obtained so far, or null, is returned. Only non-null
     * bitmaps are cached.
     */
    @JsonIgnore
    fun getThumbnail(context: Context?): Bitmap? {
        var bitmap = CacheManager.getBitmapFromMemCache("thumb_" + msgId!!)
        if (bitmap != null) {
            return bitmap
        }
        try {
            val file = File(getThumbPath())
            if (!file.exists()) {
                if (File(getFilePath()).exists()) {
                    if (messageType == MessageType.image) {
                        bitmap = ZangiFileUtils.scaleImageMinimum(getFilePath(), ZangiFileUtils.getThumbnailSize())
                    } else if (messageType == MessageType.video) {
                        bitmap = ZangiFileUtils.getResizeVideoBitmap(
                            ThumbnailUtils.createVideoThumbnail(getFilePath() ?: "", MediaStore.Images.Thumbnails.MINI_KIND),
                            ZangiFileUtils.getThumbnailSize(),
                            context
                        )
                    }
                    ZangiFileUtils.writeBitmapToFile(getThumbPath(), bitmap, false)
                }
            } else {
                bitmap = BitmapFactory.decodeFile(file.path)
            }
            if (bitmap != null) {
                CacheManager.addBitmapToMemoryCache("thumb_" + msgId!!, bitmap)
            }
        } catch (e: Exception) {
        }
        return bitmap
    }

    /**
     * Reads the whole GIF thumbnail into an array sized from the file length. A missing file gives
     * an empty array, and the error is only printed.
     */
    @JsonIgnore
    fun getGifThumb(): ByteArray {
        val file = File(PathManager.TEMP_DIR + extra + ".jpg")
        val size = file.length().toInt()
        val bytes = ByteArray(size)
        try {
            val stream = BufferedInputStream(FileInputStream(file))
            stream.read(bytes, 0, size)
            stream.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bytes
    }

    /**
     * Uses the in-memory grouped set when it is non-empty; otherwise counts the ids parsed from
     * the grouped-ids string, or returns 0.
     */
    @JsonIgnore
    fun getGroupMessagesCount(): Int {
        if (groupMessagesSet != null && !groupMessagesSet!!.isEmpty()) {
            return groupMessagesSet!!.size
        }
        return if (getMessagesIdsList() != null) getMessagesIdsList()!!.size else 0
    }

    /**
     * Both branches give the same temp path built from the local file name.
     */
    @JsonIgnore
    fun getTmpFilePath(): String {
        if (isThumbnailMessage()) {
            return  PathManager.TEMP_DIR + getFileName()
        }
        return  PathManager.TEMP_DIR + getFileName()
    }

    /**
     * Adds "compress" and msgId with every "msgId" substring removed, e.g. msgId "msgId42" and
     * file "a.jpg" give TEMP_DIR + "compress42a.jpg".
     */
    @JsonIgnore
    fun getTmpCompressFilePath(): String {
        if (isThumbnailMessage()) {
            return  PathManager.TEMP_DIR + "compress" + (if (msgId != null) msgId!!.replace("msgId", "") else "") + getFileName()
        }
        return  PathManager.TEMP_DIR + "compress" + (if (msgId != null) msgId!!.replace("msgId", "") else "") + getFileName()
    }

    @JsonIgnore
    fun isVideoMessage(): Boolean {
        return messageType === MessageType.video || messageType === MessageType.thumb_video
    }

    @JsonIgnore
    fun isThumbnailMessage(): Boolean {
        return messageType === MessageType.thumb_image || messageType === MessageType.thumb_video
    }

    /**
     * Lists the event-like types that are not user content; getMsgStrictType maps this same list
     * to MESSAGE_TYPE_STRICT_EVENT.
     */
    @JsonIgnore
    fun isInfoMessage(): Boolean {
        return when (messageType) {
            MessageType.mute,
            MessageType.unMute,
            MessageType.group,
            MessageType.thumb_video,
            MessageType.join,
            MessageType.remove,
            MessageType.leave,
            MessageType.rename,
            MessageType.call,
            MessageType.thumb_image -> true
            else -> false
        }
    }

    /**
     * Maps the type to a category code: events give 122, user content 100, the unread marker 126,
     * a system invite 131, complied 133 and system info 122. Any other type, or a system message
     * whose info or enumType is missing, returns -1. With withoutIncrement the code is lowered by
     * 100, e.g. an image gives 0 and an invite 31, while -1 is returned unshifted.
     */
    @JsonIgnore
    fun getMsgStrictType(withoutIncrement: Boolean): Int {
        var strictType = MESSAGE_TYPE_STRICT_EVENT
        when (messageType) {
            MessageType.mute,
            MessageType.unMute,
            MessageType.group,
            MessageType.thumb_video,
            MessageType.join,
            MessageType.remove,
            MessageType.leave,
            MessageType.rename,
            MessageType.call,
            MessageType.thumb_image -> {
            }
            MessageType.text,
            MessageType.image,
            MessageType.video,
            MessageType.audio,
            MessageType.voice,
            MessageType.location,
            MessageType.file,
            MessageType.e2e_message,
            MessageType.sticker,
            MessageType.contact -> {
                strictType = MESSAGE_TYPE_STRICT_MESSAGE
            }
            MessageType.unread_info -> {
                strictType = MESSAGE_TYPE_UNREAD_INFO
            }
            MessageType.system -> {
                val info = getSystemMessageInfo()
                if (info == null || info.enumType == null) {
                    return -1
                }
                when (info.enumType) {
                    SystemMsgInfoType.INVITE -> strictType = MESSAGE_TYPE_STRICT_SYSTEM_INVITE
                    SystemMsgInfoType.INFO -> {
                    }
                    SystemMsgInfoType.COMPLIED -> strictType = MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED
                    else -> return -1
                }
            }
            else -> return -1
        }
        return if (withoutIncrement) strictType - MESSAGE_TYPE_STRICT_INCREMENT else strictType
    }

    /**
     * Includes both thumb types and file and voice, but not audio.
     */
    @JsonIgnore
    fun isFileMessage(): Boolean {
        return messageType === MessageType.image || messageType === MessageType.video || messageType === MessageType.thumb_image || messageType === MessageType.thumb_video || messageType === MessageType.voice || messageType === MessageType.file
    }

    /**
     * Returns the chat id for group messages and an empty string otherwise.
     */
    fun groupId(): String {
        return if (isGroup) {
            chat ?: ""
        } else {
            ""
        }
    }

    @JsonIgnore
    fun isImageMessage(): Boolean {
        return messageType === MessageType.image || messageType === MessageType.thumb_image
    }

    /**
     * Returns the text after the last '/' of the local path. A path without '/' is returned whole,
     * and an empty path gives an empty name.
     */
    @JsonIgnore
    fun getFileName(): String {
        return if (getFilePath() == "") {
            ""
        } else getFilePath()!!.substring(getFilePath()!!.lastIndexOf("/") + 1)
    }

    fun getIsExistKey(): Int {
        return isExistKey
    }

    fun setIsExistKey(isExistKey: Int) {
        this.isExistKey = isExistKey
    }

    /**
     * Puts the message back to unseen and pending and drops the encrypted payloads, so toMap sends
     * the plain fields until they are set again.
     */
    fun ressetMessage() {
        isSeen = false
        status = MessageStatus.pending
        ressetEncryption()
    }

    fun ressetEncryption() {
        encryptMessage = null
        encryptMessageInfo = null
        encryptThumbnailData = null
        encryptFileRemotePath = null
    }

    @JsonIgnore
    fun getVideoScreenPath(): String {
        return getThumbPath()
    }

    /**
     * Reports the internal flag that JSON payloads can set.
     */
    @JsonIgnore
    fun isZangi(): Boolean {
        return internal
    }

    @JsonIgnore
    fun getFileTransferId(): Int {
        return mfileTransferId
    }

    fun getImg(): ByteArray? {
        return img
    }

    fun setImg(img: ByteArray) {
        this.img = img
    }

    @JsonIgnore
    private var img:ByteArray? = null

    @JsonIgnore
    fun setmSpannedHtml(mSpannedHtml: Spanned?) {
        this.mSpannedHtml = mSpannedHtml
    }

    @JsonIgnore
    fun getSpanned(): Spanned? {
        return mSpannedHtml
    }

    @JsonIgnore
    fun getCalculationObject(): MessageCalculation {
        val messageCalculation = MessageCalculation()
        getCalculationObject(messageCalculation)
        return messageCalculation
    }

    /**
     * Fills the given object through CalculationManager; a null argument throws at the !!
     * operator.
     */
    @JsonIgnore
    fun getCalculationObject(messageCalculation: MessageCalculation?): MessageCalculation {
        CalculationManager.getCalculationObject(messageCalculation!!, this)
        return messageCalculation
    }

    /**
     * Returns the part of from that names the sender: the second part when the first contains
     * "gid", otherwise the part before any '/'. E.g. "555/g1" gives "555", "gid9/555" gives "555",
     * and an empty or null from gives "".
     */
    fun getSenderNumber(): String{
        var fromNumber: String = from ?: ""
        if (fromNumber != "") {
            val fromArray:List<String> = fromNumber.split("/")
            if (fromArray.isNotEmpty()) {
                fromNumber = if (fromArray.size > 1 && fromArray[0].contains("gid")) {
                    fromArray[1]
                } else fromArray[0]
            }
        }

        return fromNumber
    }

    /**
     * A value other than -1 is used as an ordinal into CryptType's values. -1 picks DECRYPTED_OK
     * for incoming and ENCRYPTED_OK for outgoing messages, so isIncoming must be set first.
     */
    @JsonIgnore
    fun  setCryptInfo(info:Int){
        if(info != -1){
            cryptInfo = CryptType.values()[info]
        }
        else if(isIncoming){
            cryptInfo = CryptType.DECRYPTED_OK
        }
        else{
            cryptInfo = CryptType.ENCRYPTED_OK
        }
    }

    /**
     * A confirmation sent back to the sender: it carries this msgId and uses from as the
     * recipient, with null turned into an empty string.
     */
    class MsgConfirmation(msg: ZangiMessage) {
        var msgId:String? = ""
        var to:String = ""

        init {
            this.msgId = msg.msgId
            this.to = if (msg.from == null) "" else msg.from!!
        }
    }

    /**
     * Writes a MsgConfirmation with msgId and to as JSON; Jackson write errors propagate as
     * IOException.
     */
    @Throws(IOException::class)
    fun toConfirmJson(): String {
        val msgCon = MsgConfirmation(this)
        val mapper = ObjectMapper()
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
        return mapper.writeValueAsString(msgCon)
    }

    /**
     * JSON text of toMap, so it has the same side effects on isExistKey and syncProfileMaps.
     */
    fun toJson(): String {
        val data = toMap()
        val jsonObject = JSONObject(data)
        return jsonObject.toString()
    }

    /**
     * Builds the outgoing payload and changes state along the way. isExistKey is reset to 0 and
     * set to 1 when any encrypted field replaces a plain one. For a group not yet profile-synced,
     * or a contact not yet synced, it records msgId in the messaging service's syncProfileMaps,
     * adds our avatar hash and names, and appends "|syncProfile" to the type value.
     */
    fun toMap(): HashMap<String, Any> {
        val data = HashMap<String, Any>()

        data["to"] = to as Any
        data["email"] = email ?: ""

        isExistKey = 0

        if (encryptMessage != null) {
            data["msg"] = encryptMessage as Any

            isExistKey = 1
        } else {
            data["msg"] = msg as Any
        }

        try {
            data["time"] = time.toString()
        } catch (e: Exception) {

        }

        data["msgId"] = msgId as Any
        data["msgType"] = MessageTypeHelper.stringFromMessageType(messageType)
        data["fileSize"] = fileSize.toString()
        data["outgoingSMS"] = isOutgoingSMS.toString()
        data["ext"] = ext as Any
        data["transferStatus"] = transferStatus.value

        if (encryptMessageInfo != null) {

            data["msgInfo"] = encryptMessageInfo as Any

            isExistKey = 1
        } else {

            data["msgInfo"] = msgInfo as Any
        }

        // A join message to a group carries a member role ordinal: ADMIN when the conversation's
        // adminState is ALL_ADMIN, MEMBER otherwise. No role is added when the conversation is not
        // found.
        if (messageType == MessageType.join && isGroup == true) {
            var conversation = ZangiEngine.getInstance().storageService.getConversationItemByChat(to)
            if (conversation != null) {
                if (conversation.adminState == AdminState.ALL_ADMIN) {
                    data["role"] = MemberRole.ADMIN.ordinal
                } else data["role"] = MemberRole.MEMBER.ordinal
            }

        }

        // Picks the remote path. The encrypted path wins if present. For media and file messages
        // the stored remote path is used, or the key from getFileRemotePathLikeIos when that is
        // empty. Other types send an empty string.
        if (encryptFileRemotePath != null) {

            data["fileRemotePath"] = encryptFileRemotePath as Any

            isExistKey = 1
        } else if (isMedia() || messageType == MessageType.file) {
            if (getFileRemotePath() != "") {
                data["fileRemotePath"] = getFileRemotePath()
            } else {
                data["fileRemotePath"] = getFileRemotePathLikeIos()
            }
        } else {
            data["fileRemotePath"] = ""
        }

        var type:String? = ""
        if (isGroup) {
            type = MessageConversationType.GROUP_CHAT.value

            if (zGroup != null) {
                zGroup.let {
                    if (!it!!.isSyncProfile) {
                        ZangiEngine.getInstance().messagingService.syncProfileMaps!![it.filedUid] = msgId
                        var myProfile: Profile? = ZangiEngine.getInstance().zangiProfileService.myProfile
                        var avatar_hash:String? = null
                        var firstName:String? = null
                        var lastName:String? = null
                        if (myProfile != null) {
                            avatar_hash = myProfile.img
                            firstName = myProfile.getFirstName()
                            lastName = myProfile.getLastName()
                        }
                        data["avatarHash"] = avatar_hash ?: ""
                        data["firstName"] = firstName ?: ""
                        data["lastName"] = lastName ?: ""
                        type += "|syncProfile"
                    }
                }
            }
        } else {
            type = MessageConversationType.SINGLE_CHAT.value

            // Reading conversation may load it from storage. The sync key is the contact's full
            // number when non-empty, else the number with '+' removed (e.g. "+1555" gives "1555"),
            // else the number converted to E.164 without plus using the local zip code.
            if (conversation?.contactNumber != null) {

                if (!conversation?.contactNumber!!.isSyncProfile) {
                    val syncKey = if (conversation?.contactNumber!!.fullNumber != ""
                        && conversation?.contactNumber!!.fullNumber!!.isNotEmpty()) {
                        conversation?.contactNumber!!.fullNumber
                    } else if (conversation?.contactNumber!!.number != null
                        && conversation?.contactNumber!!.number!!.startsWith("+")) {
                        conversation?.contactNumber!!.number!!.replace("+", "")
                    } else {
                        val zip_code:String = ZangiEngineUtils.getZipCode()

                        ZangiEngineUtils.getE164WithoutPlus(conversation?.contactNumber!!.number, zip_code, false)
                    }

                    ZangiEngine.getInstance().messagingService.syncProfileMaps!![syncKey] = msgId

                    val myProfile: Profile? = ZangiEngine.getInstance().zangiProfileService.myProfile
                    var avatar_hash:String? = null
                    var firstName:String? = null
                    var lastName:String? = null
                    if (myProfile != null) {
                        avatar_hash = myProfile.img
                        firstName = myProfile.getFirstName()
                        lastName = myProfile.getLastName()
                    }
                    data["avatarHash"] = avatar_hash ?: ""
                    data["firstName"] = firstName ?: ""
                    data["lastName"] = lastName ?: ""
                    type += "|syncProfile"
                }
            }
        }
        // Only the bounds of the thumbnail file are decoded, and they are sent as "widthxheight",
        // e.g. "320x240".
        if (isImageOrVideoMessage()) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            BitmapFactory.decodeFile(getThumbPath(), options)

            var resolution:String? = options.outWidth.toString() + "x" + options.outHeight

            data["resolution"] = resolution as Any
        }

        data["partCount"] = partCount
        data["type"] = type as Any

        if (rel != null) {
            data["rel"] = rel as Any
        }

        // The reply is referenced by its rel value, not by its msgId.
        if (replyMessage != null) {
            data["repId"] = replyMessage!!.rel as Any
        }

        data["reset"] = if (isReset) 1 else 0

        if (isExistKey == 1) {
            data["isExistKey"] = isExistKey
        } else {
            data["isExistKey"] = 0
        }

        return data
    }

    /**
     * The file type is not included here; toMap checks MessageType.file separately.
     */
    fun isMedia(): Boolean {
        return when (messageType) {
            MessageType.image,
            MessageType.video,
            MessageType.voice,
            MessageType.thumb_image,
            MessageType.thumb_video-> {
                true
            }
            else -> {
                false
            }
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("\nZangiMessage object {")
        sb.append("\n from    = ").append(from)
        sb.append("\n to      = ").append(to)
        sb.append("\n email   = ").append(email)
        sb.append("\n msg     = ").append(msg)
        sb.append("\n msgInfo = ").append(msgInfo)
        sb.append("\n type    = ").append(messageType)
        sb.append("\n chat    = ").append(chat)
        sb.append("\n filePath    = ").append(getFilePath())
        sb.append("\n outgoingSMS    = ").append(isOutgoingSMS)
        sb.append("\n }")
        sb.append("\n")

        return sb.toString()
    }

    /**
     * Pulls one field out of a raw JSON payload without building a message. Malformed JSON or a
     * non-string value is logged and gives null.
     */
    fun tryToFindFrom(result: String?): String? {
        return try {
            val result_map = ObjectMapper().readValue(result, HashMap::class.java)
            result_map["from"] as String?
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            null
        }
    }

    /**
     * Same lookup as tryToFindFrom, for the msgId field.
     */
    fun tryToFindMsgId(result: String?): String? {
        return try {
            val result_map = ObjectMapper().readValue(result, HashMap::class.java)
            result_map["msgId"] as String?
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            null
        }
    }

    fun getThumbWithHaight() {
    }

    /**
     * Parses msgInfo once, under a lock on this message, as a list of ContactMessageInfo with
     * lenient Jackson settings. If that fails, it falls back to a generic JSON list converted by
     * getContactInfosFromMaps. An empty msgInfo or a failed parse gives an empty list, which is
     * cached so later calls do not parse again.
     */
    @JsonIgnore
    fun getContactMessageInfo(): List<ContactMessageInfo> {
        if (contactMessageInfos == null) {
            synchronized(this) {
                if (contactMessageInfos == null) {
                    val mapper = ObjectMapper()
                    mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
                    mapper.configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false
                    )
                    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
                    try {
                        if (msgInfo != "") {
                            contactMessageInfos = mapper.readValue(
                                msgInfo,
                                object : TypeReference<List<ContactMessageInfo>>() {
                                })
                        }

                    } catch (e: Exception) {
                        try {
                            if (msgInfo != "") {
                                val tmp_map = Json.fromJson(msgInfo!!, List::class.java)
                                contactMessageInfos = ContactMessageInfo.getContactInfosFromMaps(tmp_map as List<Map<String, Any>>)

                            }
                        } catch (e: Exception) {
                            Log.e(TAG, e.localizedMessage)
                        }

                    }

                }
            }
        }
        if (contactMessageInfos == null) {
            contactMessageInfos = ArrayList()
        }
        return contactMessageInfos!!
    }

    @JsonIgnore
    @Volatile
    private var _zangiFileInfo:ZangiFileInfo? = null

    /**
     * Parses msgInfo once as ZangiFileInfo, locking on the class, so every message shares the
     * lock. An IOException caches an empty ZangiFileInfo. An empty msgInfo leaves null, so the
     * check repeats on every call.
     */
    fun getZangiFileInfo(): ZangiFileInfo? {
        if (_zangiFileInfo == null) {
            synchronized(ZangiMessage::class.java) {
                if (_zangiFileInfo == null) {
                    val mapper = ObjectMapper()
                    try {
                        if (msgInfo != "") {
                            _zangiFileInfo = mapper.readValue(msgInfo, object : TypeReference<ZangiFileInfo>() {

                            })
                        }
                    } catch (e: IOException) {
                        _zangiFileInfo = ZangiFileInfo()
                        Log.e("ZangiMessageFile", e.toString())
                    }
                }
            }
        }
        return _zangiFileInfo
    }

    fun setZangiFileInfo(zangiFileInfo: ZangiFileInfo?) {
        this._zangiFileInfo = zangiFileInfo
    }

    fun setSystemMessageInfo(systemMessageInfo:SystemMessageInfo?) {
        this.systemMessageInfo = systemMessageInfo
    }

    /**
     * Parsed on first use and cached. A parse error is logged and keeps null, so an unparseable
     * msgInfo is parsed again on every call; setSystemMessageInfo can supply a value and skip
     * parsing.
     */
    fun getSystemMessageInfo():SystemMessageInfo? {
        if (systemMessageInfo == null) {
            if (msgInfo != "") {
                synchronized(ZangiMessage::class.java) {
                    try {
                        systemMessageInfo = ObjectMapper().readValue(
                            msgInfo,
                            object : TypeReference<SystemMessageInfo>() {}
                        )
                    } catch (e:IOException) {
                        Log.d(TAG, "getSystemMessageInfo e = $e")
                    }
                }
            }
        }
        return systemMessageInfo
    }

    @JsonIgnore
    override fun getType():ObjTypesEnum {
        return ObjTypesEnum.ZANGI_MESSAGE
    }

    /**
     * Orders by time, then by msgId when times are equal, e.g. two messages at time 1000 with ids
     * "a" and "b" sort "a" first.
     */
    override fun compareTo(other: ZangiMessage):Int {
        var result = time.compareTo(other.time)
        if (result == 0) {
            result = msgId!!.compareTo(other.msgId!!)
        }
        return result
    }

    /**
     * Parses msgInfo as a JSON array of numbers into floats, e.g. "[0.1,0.5]" gives two values,
     * and caches the result. In debug builds a parse error propagates to the caller; otherwise it
     * is logged and an empty array is cached.
     */
    fun getAmplitudes():FloatArray? {
        if (_amplitudes == null) {
            if (Constants.IS_DEBUG) {

                val jsonAmplitudes = JSONArray(msgInfo)
                _amplitudes = FloatArray(jsonAmplitudes.length())
                for (i in 0 until jsonAmplitudes.length()) {
                    _amplitudes!![i] = jsonAmplitudes.getDouble(i).toFloat()
                }
            } else {
                try {
                    val jsonAmplitudes = JSONArray(msgInfo)
                    _amplitudes = FloatArray(jsonAmplitudes.length())
                    for (i in 0 until jsonAmplitudes.length()) {
                        _amplitudes!![i] = jsonAmplitudes.getDouble(i).toFloat()
                    }
                } catch (e:Exception) {
                    _amplitudes = FloatArray(0)
                    Log.e(TAG, e.localizedMessage)
                }

            }
        }

        return _amplitudes
    }

    fun isNeedToDownload():Boolean {
        return needToDownload
    }

    fun setNeedToDownload(needToDownload:Boolean) {
        this.needToDownload = needToDownload
    }

    @JsonIgnore
    fun isShowDate():Boolean {
        return showDate
    }

    @JsonIgnore
    fun setShowDate(showDate:Boolean) {
        this.showDate = showDate
    }

    /**
     * Chooses the bucket name from the isGroup argument, not from this message's own isGroup
     * field.
     */
    @JsonIgnore
    fun getPictureBucket(isGroup: Boolean):String {
        return if (isGroup) {
            "examplegroupfiletransfer"
        } else "examplefiletransfer"
    }

    fun isImageOrVideoMessage():Boolean {
        return messageType === MessageType.image || messageType === MessageType.video || messageType === MessageType.thumb_image || messageType === MessageType.thumb_video
    }

    fun isImage():Boolean {
        return messageType === MessageType.image || messageType === MessageType.thumb_image
    }

    /**
     * Counts a cancel and each specific failure reason as failed.
     */
    fun isMessageTransferStatusFaild():Boolean {
        return transferStatus === MessageTransferStatus.transferFailed || transferStatus === MessageTransferStatus.transferCancel || transferStatus === MessageTransferStatus.transferFaildByLowDataUsage || transferStatus === MessageTransferStatus.transferFaildByEncryption || transferStatus === MessageTransferStatus.transferFaildByPremium
    }

    fun isInSendingProcess():Boolean {
        return transferStatus === MessageTransferStatus.transferSending || transferStatus === MessageTransferStatus.transferDownloading
    }

    /**
     * Resolves the local path and stores it. Incoming file messages always use PathManager's
     * message path. Otherwise, when none is stored, it builds INCOMING_DIR plus msgId and an
     * extension by type, e.g. msgId "m1" for a video gives "m1.mp4". Extensionless PDF-typed files
     * are named from msg or the file name plus the file type. If that file is missing but exists
     * in the hidden incoming directory, that path is used. GIFs always end with Giphy.gifPath of
     * extra, first loading extra and the remote path from storage when both are empty.
     */
    fun getFilePath(): String? {
        if (isIncoming && messageType == MessageType.file) {
            return PathManager.getMessagePath(this)
        }

        var extension = ""
        if (messageType === MessageType.video) {
            extension = ".mp4"
        } else if (messageType === MessageType.image) {
            extension = if (isGif()) ".gif" else ".jpg"
        } else if (messageType == MessageType.voice) {
            extension = ".m4a"
        }

        if (_filePath == "") {
            if (TextUtils.isEmpty(extension) && getZangiFileInfo() != null
                    && getZangiFileInfo()?.getFileType() != null
                    && getZangiFileInfo()?.getFileType()?.lowercase()?.contains("pdf") == true) {
                _filePath = PathManager.INCOMING_DIR + incomingFileName((if (msg != null && msg != "") msg else getZangiFileInfo()?.getFileName()) + "." + getZangiFileInfo()?.getFileType())
            } else {
                _filePath = PathManager.INCOMING_DIR + incomingFileName(msgId + extension)
            }

            var file: File = File(_filePath)
            if (!file.exists()) {
                if (TextUtils.isEmpty(extension) && getZangiFileInfo() != null
                        && getZangiFileInfo()?.getFileType() != null
                        && getZangiFileInfo()?.getFileType()?.lowercase()?.contains("pdf") == true) {
                    val pdfPath = PathManager.INCOMING_DIR_HIDDEN + incomingFileName((if (msg != null && msg != "") msg else getZangiFileInfo()?.getFileName()) + "." + getZangiFileInfo()?.getFileType())
                    val hiddenPdfFile = File(pdfPath)
                    if (hiddenPdfFile.exists()) {
                        _filePath = pdfPath
                    }
                } else {
                    val hiddenFile = File(PathManager.INCOMING_DIR_HIDDEN + incomingFileName(msgId + extension))
                    if (hiddenFile.exists()) {
                        _filePath = PathManager.INCOMING_DIR_HIDDEN + incomingFileName(msgId + extension)
                    }
                }
            }
        }

        if (isGif()) {
            if (extra == "" && getFileRemotePath() == "") {
                val ins = ZangiEngine.getInstance()
                val message = ins.storageService.getMessageById(msgId)
                extra = message!!.extra
                setFileRemotePath(message.getFileRemotePath())
            }
            try {
                _filePath = Giphy.gifPath(extra)
            } catch (e: Exception) {}
        }

        if (_filePath == null) {
            _filePath = ""
        }

        return _filePath
    }

    /**
     * Keeps only the last path segment, e.g. "a/b.jpg" gives "b.jpg"; "." and ".." become empty.
     */
    private fun incomingFileName(name: String): String {
        val fileName = File(name).name
        return if (fileName == "." || fileName == "..") "" else fileName
    }

    fun setFilePath(filePath: String?) {
        this._filePath = filePath
    }

    /**
     * For a GIF with no stored remote path, extra stands in as the remote path.
     */
    fun getFileRemotePath(): String {
        if (isGif() && _fileRemotePath == "") {
            return extra
        }
        return _fileRemotePath
    }

    fun setFileRemotePath(value: String) {
        _fileRemotePath = value
    }

    /**
     * True when the local file exists and is at least fileSize bytes long; with fileSize 0, any
     * existing file passes.
     */
    @JsonIgnore
    fun isValidFile(): Boolean {
        val file = File(getFilePath())
        return file.exists() && file.length() >= fileSize
    }

    /**
     * Only the exact lowercase extension "gif" counts.
     */
    @JsonIgnore
    fun isGif(): Boolean {
        return ext!!.isNotEmpty() && ext == "gif"
    }

    /**
     * Any non-empty extension passes as long as the transfer is not in a failed state.
     */
    @JsonIgnore
    fun isValidGif(): Boolean {
        if (isMessageTransferStatusFaild()) {
            return false
        }
        return ext!!.isNotEmpty()
    }

    @JsonIgnore
    fun setLiveDuration(liveDuration: LiveDuration?) {
        this.liveDuration = liveDuration
    }

    /**
     * If a row id is pending, loads that live duration once, keeps the previous value when the row
     * is missing, and clears the id so later calls return the cached value.
     */
    @JsonIgnore
    fun getLiveDuration(): LiveDuration? {
        if(liveDurationColValue != -1L) {
            val liveDurationDao = LiveDurationDao(MainApplication.getMainContext())
            val storedLiveDuration = liveDurationDao.getById(liveDurationColValue)
            if (null != storedLiveDuration) {
                setLiveDuration(storedLiveDuration)
            }
            liveDurationColValue = -1
        }
        return liveDuration
    }

    var voiceData: ByteArray? = null

    fun getGroupMessagesIds(): String? {
        return _groupMessagesIds
    }

    /**
     * Parses comma-separated "id/ratio" pairs into the ids list and aspectRatioList, e.g.
     * "12/0,15/1" gives ids [12, 15] and ratios [0, 1]. A null or empty value changes only the raw
     * string and leaves both lists as they were.
     */
    fun setGroupMessagesIds(value: String?) {
        _groupMessagesIds = value
        if (!_groupMessagesIds.isNullOrEmpty()) {
            val tmpId = ArrayList<Long>()
            val tmpAspectRatio = ArrayList<Int>()
            for ((index, group) in _groupMessagesIds!!.split(",").toList().withIndex()) {
                val parts = group.split("/")
                tmpId.add(index, parts[0].toLong())
                tmpAspectRatio.add(index, parts[1].toInt())
            }

            setMessagesIdsList(tmpId)
            aspectRatioList = tmpAspectRatio
        }
    }

    /**
     * Builds the same two lists from the raw string only when no ids list has been set, so a list
     * set directly takes precedence.
     */
    fun getMessagesIdsList(): List<Long>? {
        if (_messagesIdsList == null && !_groupMessagesIds.isNullOrEmpty()) {
            val tmpId = ArrayList<Long>()
            val tmpAspectRatio = ArrayList<Int>()

            for ((index, group) in _groupMessagesIds!!.split(",").toList().withIndex()) {
                val parts = group.split("/")
                tmpId.add(index, parts[0].toLong())
                tmpAspectRatio.add(index, parts[1].toInt())
            }

            _messagesIdsList = tmpId
            aspectRatioList = tmpAspectRatio
        }
        return _messagesIdsList
    }

    fun setMessagesIdsList(messagesIdsList: List<Long>?) {
        this._messagesIdsList = messagesIdsList
    }

    /**
     * Category codes returned by getMsgStrictType; MESSAGE_TYPE_STRICT_INCREMENT is the amount
     * withoutIncrement subtracts.
     */
    companion object {
        const val MESSAGE_TYPE_STRICT_EVENT = 122
        const val MESSAGE_TYPE_STRICT_INCREMENT = 100
        const val MESSAGE_TYPE_STRICT_MESSAGE = 100
        const val MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED = 133
        const val MESSAGE_TYPE_STRICT_SYSTEM_INVITE = 131
        const val MESSAGE_TYPE_UNREAD_INFO = 126

        val VERTICAL = 0
        var HORIZONTAL = 1
            private set
        var SQUARE = 2
            private set
    }
}
