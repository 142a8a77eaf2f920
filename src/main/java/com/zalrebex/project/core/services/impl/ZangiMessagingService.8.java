package com.zalrebex.project.core.services.impl;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.BadMessageBean;
import com.zalrebex.project.core.FileWorker.FileTransferBean;
import com.zalrebex.project.core.FileWorker.FileTransferManager;
import com.zalrebex.project.core.FileWorker.FileWorkerStatic;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.FileWorker.MessagingServiceEncryption;
import com.zalrebex.project.core.Signaling.SignalingTyping;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.endtoend.enums.MessageField;
import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.managers.TypingManager;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.TypingObject;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {
    private static final String TAG;
    IConversationManager conversationManager;
    IConversationPresenter presenter;
    private IZangiFileTransferService<Conversation, Long> groupFileTransferService;
    private IStorageService mStorageService;

    /**
     * Decrypts a one-to-one incoming message in place, but only when encryption is on and storage
     * permission is granted. Group messages never reach decrypt. Returns FALSE only for a reported
     * bad message with no pending reset whose status is not transferFaildByEncryption. Every other
     * path returns TRUE after setting the file extra.
     */
    Boolean tryToDecrypt(ZangiMessage message) {
        String senderNumber = ZangiEngineUtils.getNumberFromJid(message.getFrom());
        if (Constants.IS_ENCRYPTION) {
            CryptManager instance = CryptManager.INSTANCE;
            if (instance.isStoragePermission()) {
                Map<MessageField, Object> map = null;
                if (!message.isGroup()) {
                    // TreeMap iterates keys in MessageField declaration order, so decrypt receives
                    // the fields in a fixed order whatever the insertion order is.
                    TreeMap<MessageField, Object> fields = new TreeMap<>();
                    fields.put(MessageField.A_MSG_TEXT, message.getMsg());
                    fields.put(MessageField.C_MSG_INFO, message.getMsgInfo());
                    // The thumbnail is added only when present, and the remote path only for file
                    // messages. Decrypt therefore sees just the fields this message carries.
                    if (message.getByteData() != null) {
                        fields.put(MessageField.B_MSG_THUMB, message.getByteData());
                    }
                    if (message.isFileMessage()) {
                        fields.put(MessageField.D_FILE_MSG_REMOTE_PATH, message.getFileRemotePath());
                    }
                    map = instance.decrypt(message.getMsgId(), senderNumber, fields, message.getIsExistKey(), message.isReset());
                }
                boolean isBadMessage = false;
                // A null result on a one-to-one message means decryption failed, so the sender's
                // reset flag is cleared and the message counts as bad. For group messages map also
                // stays null, but that is not treated as a failure.
                if (map == null) {
                    if (!message.isGroup()) {
                        instance.setReset(false, senderNumber);
                        isBadMessage = true;
                    }
                }
                // A pending reset for the sender marks the message bad even when decryption
                // returned fields.
                boolean reset = instance.getResset(senderNumber);
                if (reset) {
                    isBadMessage = true;
                }
                if (isBadMessage) {
                    Log.e(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_HETO___  __OUTGOING__BAD_  MSG_ID =  MESSAGE = " + message.getMsgId());
                    BadMessageBean bean = new BadMessageBean();
                    if (message.getChat() != null) {
                        bean.setTo(message.getChat());
                    }
                    if (message.getEmail() != null) {
                        bean.setEmail(message.getEmail());
                    }
                    if (message.getMsgId() != null) {
                        bean.setMsgId(message.getMsgId());
                    }
                    bean.setReset(reset);
                    // Multi-part messages (partCount non-zero) have text and info blanked. Both
                    // the message and the report are marked transferFaildByEncryption. That status
                    // later makes the method return TRUE and skips setting the extra.
                    if (message.getPartCount() != 0) {
                        message.setMsg("");
                        message.setMsgInfo("");
                        MessageTransferStatus messageTransferStatus = MessageTransferStatus.transferFaildByEncryption;
                        message.changeTransferStatus(messageTransferStatus);
                        bean.setTransferStatus(messageTransferStatus);
                    }
                    MessagingServiceEncryption.INSTANCE.sendCryptMessage(bean);
                    // Without a pending reset, a bad message is dropped unless it was just marked
                    // failed above. With a reset pending it always continues.
                    if (!reset) {
                        if (message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                            return Boolean.FALSE;
                        }
                    }
                }
                // Decrypted values are copied back only for one-to-one messages not already in a
                // failed transfer state. File messages move to transferDownloading. The remote
                // path is replaced only when the decrypted value is non-null. The thumbnail is
                // always overwritten with whatever the map holds.
                if (!message.isGroup() && !message.isMessageTransferStatusFaild()) {
                    message.setMsg((String) map.get(MessageField.A_MSG_TEXT));
                    message.setMsgInfo((String) map.get(MessageField.C_MSG_INFO));
                    if (message.isFileMessage()) {
                        message.changeTransferStatus(MessageTransferStatus.transferDownloading);
                        String fileRemotePath = (String) map.get(MessageField.D_FILE_MSG_REMOTE_PATH);
                        if (fileRemotePath != null) {
                            message.setFileRemotePath(fileRemotePath);
                        }
                    }
                    message.setByteData((byte[]) map.get(MessageField.B_MSG_THUMB));
                }
            }
        }
        // Runs whether or not encryption is on. For a GIF the extra is its remote path. For other
        // files it is sender number + "/" + msgId, e.g. number 37411 and id "msgId1234" give
        // "37411/msgId1234". It is never set when the transfer failed by encryption.
        String senderNumber2 = ZangiEngineUtils.getNumberFromJid(message.getFrom());
        if (message.isFileMessage()) {
            if (message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                if (message.isGif()) {
                    message.setExtra(message.getFileRemotePath());
                } else {
                    message.setExtra(senderNumber2 + "/" + message.getMsgId());
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * For group events the jid becomes the group id instead of the sender. Events with a null
     * sender, from the current user or from a blocked number are ignored. A missing email becomes
     * "".
     */
    void typingRecived(SignalingTyping event) {
        Boolean isGroup = Boolean.FALSE;
        String jid = event.getFrom();
        if (event.is_group() != 0) {
            isGroup = Boolean.TRUE;
            jid = event.getGroupId();
        }
        String from = event.getFrom();
        if (from != null) {
            if (!from.equals(AppUserManager.INSTANCE.getUserNumber())) {
                String email = event.getEmail();
                if (email == null) {
                    email = "";
                }
                boolean isBlocked = ZangiEngine.getInstance().getZangiBlockContactService().getZangiBlockNumber(from) != null;
                if (isBlocked) {
                    return;
                }
                TypingObject typingObject = new TypingObject(from, email, jid, isGroup);
                TypingManager.INSTANCE.setTypingObject(typingObject);
                TypingManager.INSTANCE.notifyForTyping();
            }
        }
    }

    /**
     * The presenter is updated only when attached. CONVERSATION_CHANGED is always posted, keyed by
     * the message's chat.
     */
    void updateChat(ZangiMessage msg, String cJid) {
        if (this.presenter != null) {
            Log.i(TAG, "presenter get message with id -> " + msg.getMsgId());
            this.presenter.updateConversationWithMessage(msg, cJid);
        }
        Log.i(TAG, "aspect updateChat ");
        Intent intent = new Intent();
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", msg.getChat());
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent);
    }

    public void updateDeleteMessageNotificationWhenExist(ZangiMessage message) {
        this.conversationManager.updateNotificationFromDeleteMsg(message);
    }

    public void updateEditedMessageNotificationWhenExist(ZangiMessage message) {
        this.conversationManager.updateNotificationFromEditedMessage(message);
    }

    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public void updateGroupInfo(String jid) {
        // A null jid is ignored; otherwise the stored conversation's group info is sent.
        if (jid == null) {
            return;
        }
        sendChatGroupINFOJson(getStorageService().getConversationItemByChat(jid));
    }

    /**
     * Reports success for any id without acting on it; pause(ZangiMessage) returns this result.
     */
    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public boolean pause(int _id) {
        return true;
    }

    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public void sendBalanceTransfer(String user, String message, String amount) {
    }

    /**
     * Targets the presenter's current conversation. Nothing is sent without a presenter, a current
     * conversation or its jid.
     */
    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public void sendSticker(final String stickerKey, boolean isGroup, ZangiMessage replyMessage) {
        IConversationPresenter presenter = this.presenter;
        if (presenter == null) {
            return;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation != null && conversation.getConversationJid() != null) {
            sendSticker(conversation.getConversationJid(), stickerKey, isGroup, replyMessage);
        }
    }

    void sendBadMessage(String remoteJid) {
    }

    /**
     * Only messages still in transferNone restart: outgoing ones through an upload callback,
     * incoming ones through a download callback. Any other state is left unchanged.
     */
    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public void resume(ZangiMessage _zangiMessage) {
        if (_zangiMessage != null) {
            if (_zangiMessage.getTransferStatus() == MessageTransferStatus.transferNone && !_zangiMessage.isIncoming()) {
                new UploadEventCallback(_zangiMessage, _zangiMessage.getChat(), _zangiMessage.getTo());
            } else if (_zangiMessage.getTransferStatus() == MessageTransferStatus.transferNone) {
                new DownloadEventCallback(_zangiMessage, _zangiMessage.getChat());
            }
            _zangiMessage.isGroup();
        } else {
            Log.e(TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL resume");
        }
    }

    /**
     * A null message yields false; otherwise the result of cancelling its file transfer id.
     */
    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public boolean cancel(ZangiMessage _zangiMessage) {
        boolean result = false;
        if (_zangiMessage != null) {
            result = cancel(_zangiMessage.getFileTransferId());
        } else {
            Log.d(TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL cancel().result = " + false);
        }
        return result;
    }

    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public boolean pause(ZangiMessage _zangiMessage) {
        boolean result = false;
        if (_zangiMessage != null) {
            result = pause(_zangiMessage.getFileTransferId());
        } else {
            Log.d(TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL cancel().result = " + false);
        }
        return result;
    }

    /**
     * Looks the message up by id and defers to the message overload.
     */
    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public boolean cancel(String _msgId) {
        return cancel(getStorageService().getMessageById(_msgId));
    }

    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public void updateConversationUnreadMessageCount(Conversation conversation) {
        this.mStorageService.updateConversationUnreadMesssageCount(conversation);
    }

    /**
     * The group id goes under both the room-id key and the c_jid key, so receivers reading either
     * key find it.
     */
    private void broadcastGroupEvent(String gUId, String intentType) {
        Intent intent = new Intent(intentType);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", gUId);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", gUId);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public ZangiMessage sendLocation(String jid, String coordinates, boolean isGroup, String message, ZangiMessage replyMessage) {
        final ZangiMessage msg = new ZangiMessage();
        msg.setTo(jid);
        msg.setChat(jid);
        msg.setFrom(getUsername());
        msg.setPersonal(jid.equals(getUsername()));
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMsg(message);
        msg.setMsgInfo(coordinates);
        msg.setMessageType(MessageType.location);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setAspectRatio(ZangiMessage.Companion.getHORIZONTAL());
        // The reply is cloned and stored on its own, so the new message refers to the copy, not
        // the caller's object.
        if (replyMessage != null) {
            ZangiMessage clone = cloneMessage(replyMessage);
            getStorageService().addReplyMessage(clone);
            msg.setRepId(clone.getRepId());
            msg.setReplyMessage(clone);
        }
        storeOutgoingMessage(msg, CryptType.NEED_TO_ENCRYPT);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg, msg.getTo());
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                ZangiMessagingService.this.getStorageService().saveLocationImage(msg);
                ZangiMessagingService.this.addToChat(msg);
            }
        };
        Executor executor = MainApplication.Companion.getMainExecutor();
        executor.execute(r);
        return msg;
    }

    /**
     * Text messages start already in transferDone. When info is given, a missing hasSmile or
     * hasLink defaults to 1 and both widths to -1. That info row is stored before the message
     * itself.
     */
    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public ZangiMessage sendMessagePacket(final String user, final String message, String email, boolean isGroup, Map<String, Integer> info, ZangiMessage replyMessage, String msgInfo, Boolean isOutGoingSMS) {
        ZangiMessage msg = new ZangiMessage();
        msg.setOutgoingSMS(isOutGoingSMS);
        msg.setTo(user);
        msg.setChat(user);
        msg.setEmail(email);
        msg.setFrom(getUsername());
        msg.setPersonal(user.equals(getUsername()));
        msg.setMsg(message);
        msg.setIncoming(false);
        msg.setGroup(isGroup);
        msg.setMessageType(MessageType.text);
        msg.setTransferStatus(MessageTransferStatus.transferDone);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        msg.setMsgInfo(msgInfo);
        if (info != null) {
            ZangiMessageInfo messageParam = new ZangiMessageInfo();
            messageParam.setMsgId(msg.getMsgId());
            if (info.containsKey("hasSmile")) {
                messageParam.setHasSmile(info.get("hasSmile").intValue());
            } else {
                messageParam.setHasSmile(1);
            }
            if (info.containsKey("hasLink")) {
                messageParam.setHasLink(info.get("hasLink").intValue());
            } else {
                messageParam.setHasLink(1);
            }
            messageParam.setWidth(-1.0f);
            messageParam.setlWidth(-1.0f);
            getStorageService().addMessageInfo(messageParam);
            msg.setZangiMessageInfo(messageParam);
        }
        // The stored clone is linked through repId so the reply can be resolved later.
        if (replyMessage != null) {
            ZangiMessage clone = cloneMessage(replyMessage);
            getStorageService().addReplyMessage(clone);
            msg.setRepId(clone.getMsgId());
            msg.setReplyMessage(clone);
        }
        // Storing comes before sending, and personal messages are only stored.
        storeOutgoingMessage(msg, CryptType.NEED_TO_ENCRYPT);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg, msg.getTo());
        }
        addToChat(msg);
        return msg;
    }

    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public void uploadGroupChatAvatars(final Conversation conversation, final boolean sendSize) {
        ZangiGroup group = conversation.getZangiGroup();
        group.addChangeGroupAvatarState();
        this.mStorageService.updatetGroupTable(group);
        Log.i(TAG, "uploading group avatars");
        this.groupFileTransferService.uploadFile(conversation, new AwsEventCallback() {
            @Override // com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
            public void onCreateId(int _id) {
            }

            @Override // com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
            public void onProgress(int _id, long _progress) {
            }

            @Override // com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
            public void onError(int _id, Object _obj) {
            }

            @Override // com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
            public void onComplete(int _id, String _filePath) {
                Log.i("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + _filePath);
                // Only completion of the avatar file counts; other finished paths are ignored.
                // With sendSize, only the avatar size is set to 100. The change-avatar state then
                // stays set and no change message is sent.
                if (_filePath.endsWith("avatar.png") || _filePath.endsWith("avatar")) {
                    if (sendSize) {
                        conversation.getZangiGroup().setAvatarSize((long) 100);
                        return;
                    }
                    Log.i(ZangiMessagingService.TAG, "uploading group avatars SUCCESSFUL grid=" + conversation.getZangiGroup().getFiledUid());
                    conversation.getZangiGroup().removeChangeGroupAvatarState();
                    ZangiMessagingService.this.mStorageService.updatetGroupState(conversation.getZangiGroup());
                    ZangiMessagingService.this.sendChangeGroupAvatar(conversation, conversation.getZangiGroup());
                    return;
                }
            }

            @Override // com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
            public void onFailed(int _id) {
            }

            @Override // com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
            public void onLowMemory(int _id) {
                if (ZangiMessagingService.this.presenter != null) {
                    ZangiMessagingService.this.presenter.memoryIsFull();
                }
            }

            @Override // com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
            public void onFetchFailed() {
            }
        }, 0);
    }

    @Override // com.zalrebex.project.core.services.IZangiMessagingService
    public void uploadFile(final ZangiMessage message, String chat, String setTo) {
        Log.i(TAG, "Start uploading " + message.getMsgId());
        Long fileLength = FileWorkerStatic.INSTANCE.getFileLenght(message.getFilePath());
        if (fileLength != null) {
            message.setFileSize(fileLength);
        }
        MessagingService.INSTANCE.updateMessageAndNotifyView(message);
        FileTransferBean bean = new FileTransferBean();
        bean.configure(message);
        bean.setCompress(!PremiumManager.INSTANCE.isPremium());
        FileTransferManager.INSTANCE.uploadFile(bean);
    }

    /**
     * The sender is the user's email when one is set, otherwise the username. msgInfo carries the
     * user's own number. The message goes out unencrypted and is always sent, with no personal
     * check.
     */
    private void sendChangeGroupAvatar(Conversation conv, ZangiGroup group) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(conv.getZangiGroup().getFiledUid());
        msg.setChat(conv.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            msg.setFrom(getUsername());
        } else {
            msg.setFrom(getUserEmail());
        }
        msg.setMsgInfo(ZangiEngineUtils.getNumberFromJid(getUsername()));
        msg.setIncoming(false);
        msg.setGroup(true);
        msg.setMessageType(MessageType.change_avatar);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        storeOutgoingMessage(msg, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(msg, msg.getTo());
        addToChat(msg);
        Log.info("GROUP_SENDING ", "sendChangeGroupAvatar, msg ", msg.toString());
    }

    /**
     * Builds a local incoming group system message that is already marked seen. It copies sender,
     * email, info, conversation and time from msg. The id derives from that time, e.g. time 1234
     * gives "msgId1234". It is stored without decryption and added to the chat before notifying.
     * The notification is skipped when the current user owns the group.
     */
    private void generateGroupMessage(ZangiMessage msg, String conversationJid, MessageType messageType) {
        ZangiMessage newMessage = new ZangiMessage();
        newMessage.setTo(getUsername());
        newMessage.setChat(conversationJid);
        newMessage.setFrom(msg.getFrom());
        newMessage.setEmail(msg.getEmail());
        newMessage.setMsgInfo(msg.getMsgInfo());
        newMessage.setIncoming(true);
        newMessage.setGroup(true);
        newMessage.setStatus(MessageStatus.seen);
        newMessage.setConvId(msg.getConvId());
        newMessage.setConversation(msg.getConversation());
        long now = msg.getTime();
        newMessage.setMessageType(messageType);
        newMessage.setTime(now);
        newMessage.setMsgId("msgId" + newMessage.getTime());
        Conversation conv = storeIncomingMessage(newMessage, CryptType.DO_NOT_DECRYPT);
        addToChat(newMessage);
        MsgNotification msgNotification = new MsgNotification();
        msgNotification.setGroup(true);
        if (conv != null) {
            if (conv.getZangiGroup() != null) {
                msgNotification.setDisplayName(conv.getZangiGroup().getFiledName());
            }
            msgNotification.setJid(conv.getConversationJid());
        } else {
            // Without a stored conversation the notification falls back to empty display name and
            // jid.
            msgNotification.setDisplayName("");
            msgNotification.setJid("");
        }
        msgNotification.setDisplayEmail(newMessage.getEmail());
        msgNotification.setDisplayNumber(ZangiEngineUtils.getNumberFromJidWithPlus(newMessage.getFrom()));
        msgNotification.setMessage(newMessage.getMsg());
        // With no conversation the role is null, which differs from OWNER, so the notification is
        // still shown.
        MemberRole groupRole = conv != null ? conv.getMemberType(AppUserManager.INSTANCE.getUserNumber()) : null;
        MemberRole memberRole = MemberRole.OWNER;
        if (groupRole != memberRole) {
            this.conversationManager.showNotification(msgNotification, newMessage);
        }
    }

    /**
     * The same map, with status as its value, is posted to both the single-message and the list
     * status notifications.
     */
    private void notifyMessageStatusChanged(String msgId, String from, MessageStatus status) {
        Map<String, Object> paramChanged = new HashMap<>();
        paramChanged.put("jid", from);
        paramChanged.put("msgId", msgId);
        paramChanged.put("status", status.getValue());
        NotificationCenter instance = NotificationCenter.INSTANCE;
        instance.postNotificationName(NotificationCenter.NotificationType.MESSAGE_STATUS_CHANGED, paramChanged);
        instance.postNotificationName(NotificationCenter.NotificationType.MESSAGE_STATUS_CHANGED_LIST, paramChanged);
    }

    /**
     * msgInfo is the user's number, or "<number>|<email>" when an email is set. Like the avatar
     * change, it is stored unencrypted, sent, then added to the chat.
     */
    private void sendLeaveGroup(Conversation conv) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(conv.getZangiGroup().getFiledUid());
        msg.setChat(conv.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            msg.setFrom(getUsername());
        } else {
            msg.setFrom(getUserEmail());
        }
        String nemMber = ZangiEngineUtils.getNumberFromJid(getUsername());
        String str = !TextUtils.isEmpty(getUserEmail()) ? nemMber + "|" + getUserEmail() : nemMber;
        msg.setMsgInfo(str);
        msg.setIncoming(false);
        msg.setGroup(true);
        msg.setMessageType(MessageType.leave);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        storeOutgoingMessage(msg, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(msg, msg.getTo());
        addToChat(msg);
        Log.info("GROUP_SENDING ", "sendLeaveGroup, msg ", msg.toString());
    }
}
