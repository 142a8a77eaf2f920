package com.zalrebex.project.core.services.impl;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.FileTransferBean;
import com.zalrebex.project.core.FileWorker.FileTransferManager;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.MessageEvent;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapper;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.gifs.MediaSearchPresenterWrapper;
import com.zalrebex.project.core.managers.AvatarManager;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MessageTypeHelper;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.aws.GroupChatFileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.ZangiMessageFileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.wrapper.MessagingCallback;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Messaging service that builds local chat and info messages, starts file downloads and sends
 * messages. Most message handling is forwarded to MessagingService.INSTANCE.
 */
public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

    private static final String TAG = ZangiMessagingService.class.getCanonicalName();
    private boolean typingSent;
    private final String BAD_MESSAGE = "BAD";

    HashMap<String, String> sincProfileMaps = new HashMap<String, String>();
    private final Object syncObj = new Object();
    private final Object messageSync = new Object();

    private IStorageService mStorageService;
    IConversationPresenter presenter;
    IConversationManager conversationManager;
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    private boolean mShowNotification = false;
    private static final String TAG_AWS_TAG = " _TAG_AWS_TAG_ ";

    ObjectMapper objMapper;
    HashMap<String, byte[]> imageMessageDatas = new HashMap<String, byte[]>();

    private IZangiFileTransferService<ZangiMessage, String> messageFileTransferServiceImpl;
    private IZangiFileTransferService<Conversation, Long> groupFileTransferService;

    private final Object groupLockObj = new Object();

    private IMediaSearchPresenterWrapper gifPresenter = new MediaSearchPresenterWrapper();

    public ZangiMessagingService() {
        mStorageService = ZangiEngine.getInstance().getStorageService();

        // The mapper is lenient: unknown JSON properties are ignored, and unquoted control
        // characters and backslash escapes of any character are accepted.
        objMapper = new ObjectMapper();
        objMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        // Native messaging events reach this service only through this callback, so it must be
        // registered before events arrive.
        ProjectWrapper.setMsgCallBack(new MsgCallback(this));

        messageFileTransferServiceImpl = new ZangiMessageFileTransferServiceImpl(this);
        groupFileTransferService = new GroupChatFileTransferServiceImpl();

        gifPresenter.setListener(this);

        MessagingService.INSTANCE.setMessagingService(this);
        MessagingService.INSTANCE.setStorageService(getStorageService());
        MessagingService.INSTANCE.setConfigurationService(getConfigurationService());
        // The application context is held weakly, so the singleton does not keep it alive.
        MessagingService.INSTANCE.setContext(new WeakReference<>(MainApplication.Companion.getMainContext()));
    }

    static class MsgCallback implements MessagingCallback {

        private final ZangiMessagingService mMessagingService;

        private MsgCallback(ZangiMessagingService messagingService) {
            this.mMessagingService = messagingService;
        }

        /**
         * Every native event is forwarded to MessagingService.INSTANCE; nothing is handled here.
         */
        @Override
        public void handleMessage(final MessageEvent messageEvent) {
            MessagingService.INSTANCE.onEvent(messageEvent);
        }
    }

    private void UpdateMessage(final ZangiMessage message) {
        MessagingService.INSTANCE.updateMessage(message);
    }

    /**
     * Starts the download before persisting, so the stored transfer status is the one the download
     * step set. GIFs get transfer id 1 after their fetch is requested.
     */
    private void _downloadFile(final ZangiMessage fileMsg) {
        downloadFileMessage(fileMsg);
        if (fileMsg.isGif()) {
            fileMsg.setFileTransferId(1);
        }
        getStorageService().updateMessageTransferStatus(fileMsg);
    }

    /**
     * Finishes a stored media message once its upload data is known. Returns null when no message
     * with the bean's id is stored. Personal messages are stored and shown without encryption,
     * live duration or reply handling.
     */
    public static ZangiMessage addMediaMessageToConversation(FileTransferBean model) {
        ZangiMessage msg = ZangiEngine.getInstance().getStorageService().getMessageById(model.getMsgId());
        if (msg == null) {
            return null;
        }

        msg.setChat(model.getTo());
        // An empty remote path keeps whatever path the stored message already has.
        if (!model.getFileRemotePath().equals("")) {
            msg.setFileRemotePath(model.getFileRemotePath());
        }
        String url = model.getFileUrl();
        if (url != null) {
            msg.setExtra(url);
        }
        msg.setPersonal(model.isPersonal());
        msg.setTime(System.currentTimeMillis());
        msg.createThumbnails();
        msg.setMsg(model.getMsg());

        if (msg.isPersonal()) {
            ZangiEngine.getInstance().getStorageService().updateMessageWithoutConversation(msg);
            ZangiEngine.getInstance().getMessagingService().addToChat(msg);
            return msg;
        }
        msg.setCryptInfo(CryptType.NEED_TO_ENCRYPT);
        // A message still compressing keeps that status, so the compress step is not shown as
        // sending.
        if (msg.getTransferStatus() != MessageTransferStatus.transferCompress) {
            msg.changeTransferStatus(MessageTransferStatus.transferSending);
        }

        switch (msg.getMessageType()) {
            case image:
            case video:
                long liveDuration = ZangiEngine.getInstance().getMessagingService().createAndGetLiveDuration(msg.getMsgId());
                msg.setLiveDuration(liveDuration);

                break;
        }
        // A reply id in the bean wins; otherwise the conversation manager's current reply id is
        // used. The replied-to message is stored as a separate copy whose reply id goes on this
        // message.
        String rel = model.getReplyId();
        if (rel == null) {
            rel = ZangiEngine.getInstance().getMessagingService().getConversationManager().getReplyId();
        }
        if (rel != null) {
            ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessageById(rel);
            ZangiMessage messageCopy = ZangiEngine.getInstance().getMessagingService().cloneMessage(message);
            ZangiEngine.getInstance().getStorageService().addReplyMessage(messageCopy);
            msg.setRepId(messageCopy.getRepId());
            msg.setReplyMessage(messageCopy);
        }
        ZangiEngine.getInstance().getStorageService().updateMessageWithoutConversation(msg);
        ZangiEngine.getInstance().getMessagingService().addToChat(msg);
        return msg;
    }

    private void broadcastGroupAvatarEvent(final Conversation conversationItem) {
        // The cached profile image is cleared only when an avatar image view is registered. The
        // change notification is posted in either case.
        if (ZangiEngine.getInstance().getAvatarImageView() != null) {
            AvatarManager.INSTANCE.removeProfileImageCache(conversationItem.getConversationJid(), conversationItem.getDisplayEmail());
        }
        Intent intent = new Intent();
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", conversationItem.getZangiGroup().getFiledUid());
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversationItem.getConversationJid());

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_AVATAR_CHANGED,intent);
    }

    /**
     * Unlike the avatar and image events, this one goes out as a system broadcast with the given
     * action.
     */
    private void broadcastGroupEvent(final Conversation conversationItem, final String intentType) {
        Intent intent = new Intent(intentType);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", conversationItem.getZangiGroup().getFiledUid());
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversationItem.getConversationJid());
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    private void broadcastGroupImageEvent(Conversation conversationItem) {
        Intent intentSend = new Intent();
        intentSend.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", conversationItem.getZangiGroup().getFiledUid());
        intentSend.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversationItem.getConversationJid());
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_IMAGE_CHANGED,intentSend);
    }

    /**
     * A group message can be sent only after its group is created. A group message with no
     * conversation attached is allowed.
     */
    private Boolean canSendMessage(ZangiMessage message) {
        if (message.isGroup() && message.getConversation() != null) {
            return message.getConversation().isGroupCreated();
        }
        return true;
    }

    private void checkValidMessages(List<ZangiMessage> messageList, List<ZangiMessage> deletedMessagesList) {
        for (ZangiMessage deletedMsg : deletedMessagesList) {
            for (ZangiMessage mainMsg : messageList) {
                if (deletedMsg.getRel() != null && deletedMsg.getRel().equals(mainMsg.getMsgId())) {
                    // The break straight after remove is required. Continuing the for-each over a
                    // list just changed would throw ConcurrentModificationException. Only the
                    // first message whose id matches the deleted message's rel is removed.
                    messageList.remove(mainMsg);
                    break;
                }
            }
        }
    }

    /**
     * Builds a group info message that is already seen. It is stored with DO_NOT_DECRYPT and uses
     * the creation timestamp when given, else the current time.
     */
    private void conferenceCallInfoMessage(String roomId, String jid, String text, MessageType messageType, Long creationTimestamp) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(getUsername());
        msg.setChat(roomId);
        msg.setFrom(jid);
        msg.setEmail(text);
        msg.setMsgInfo("");
        msg.setIncoming(true);
        msg.setGroup(true);
        msg.setStatus(MessageStatus.seen);
        long time = creationTimestamp != null ? creationTimestamp : System.currentTimeMillis();
        msg.setMessageType(messageType);
        msg.setTime(time);
        // The id is derived only from the time in milliseconds, so two info messages with the same
        // timestamp share an id.
        msg.setMsgId("msgId" + msg.getTime());

        storeIncomingMessage(msg, CryptType.DO_NOT_DECRYPT);
        addToChat(msg);
    }

    private boolean conversationHaseCreateGroupMessage(String chat) {
        return getStorageService().hasCreatedGroupMessage(chat);
    }

    /**
     * Group info messages are incoming, unread and seen at once, with the id taken from the
     * current millisecond.
     */
    private void createGroupInfoMessage(String jid, String text, String number) {
        ZangiMessage groupMessage = new ZangiMessage();

        long timeMilisec = System.currentTimeMillis();
        groupMessage.setMsgId("msgId" + timeMilisec);
        groupMessage.setTime(timeMilisec);
        groupMessage.setEmail(number);
        groupMessage.setMessageType(MessageType.group_create);
        groupMessage.setIncoming(true);
        groupMessage.setUnread(true);
        groupMessage.setGroup(true);
        groupMessage.setSeen(true);
        groupMessage.setFrom(text);
        groupMessage.setChat(jid);

        generateGroupMessage(groupMessage, jid, MessageType.group_create);
    }

    private void createNewNotificationGroup(ZangiMessage msg, Map<MsgNotification, List<ZangiMessage>> unreadMessages) {
        List<ZangiMessage> tempList = new ArrayList<ZangiMessage>();
        tempList.add(msg);
        unreadMessages.put(getMessageNotification(msg), tempList);
    }

    private void creatorLeaveGroupInfoMessage(String jid, String text, String number) {
        ZangiMessage groupMessage = new ZangiMessage();
        long timeMilisec = System.currentTimeMillis();
        groupMessage.setMsgId("msgId" + timeMilisec);
        groupMessage.setTime(timeMilisec);
        groupMessage.setEmail(number);
        groupMessage.setMessageType(MessageType.leave);
        groupMessage.setIncoming(true);
        groupMessage.setUnread(true);
        groupMessage.setGroup(true);
        groupMessage.setSeen(true);
        groupMessage.setFrom(text);
        groupMessage.setChat(jid);

        generateGroupMessage(groupMessage, jid, MessageType.leave);
    }

    private void deleteGroupInfoMessage(String jid, String text, String number) {
        ZangiMessage groupMessage = new ZangiMessage();

        long timeMilisec = System.currentTimeMillis();
        groupMessage.setMsgId("msgId" + timeMilisec);
        groupMessage.setTime(timeMilisec);
        groupMessage.setEmail(number);
        groupMessage.setMessageType(MessageType.group_delete);
        groupMessage.setIncoming(true);
        groupMessage.setUnread(true);
        groupMessage.setGroup(true);
        groupMessage.setSeen(true);
        groupMessage.setFrom(text);
        groupMessage.setChat(jid);

        generateGroupMessage(groupMessage, jid, MessageType.group_delete);
    }

    private void downloadFileMessage(final ZangiMessage _fileMsg) {
        if (_fileMsg.isGif()) {
            downloadGifMessage(_fileMsg);
            return;
        }
        // A network that is neither Wi-Fi nor mobile keeps option 0, which is the strictest limit
        // of 10,000,000 bytes. The configured default of 4 hits no case below, so it leaves no
        // limit at all.
        int networkLimitOption = 0;
        int imageLimitOption = 0;

        if (ZangiEngine.getInstance().getNetworkService().getActiveNetworkType() == ConnectivityManager.TYPE_WIFI) {
            networkLimitOption = ZangiEngine.getInstance().getConfigurationService().getInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", 4);
        } else if (ZangiEngine.getInstance().getNetworkService().getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE) {
            networkLimitOption = ZangiEngine.getInstance().getConfigurationService().getInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", 4);
        }

        // Map the configured option to a maximum auto-download size in bytes; any other option means no limit
        switch (networkLimitOption) {
            case 0:
                imageLimitOption = 10000000;
                break;

            case 1:
                imageLimitOption = 50000000;
                break;

            case 2:
                imageLimitOption = 100000000;
                break;

            case 3:
                imageLimitOption = 250000000;
                break;
        }

        // The size limit only applies to messages not already marked failed. A message already
        // marked failed (for low data usage or otherwise) is downloaded at any size when this runs
        // again.
        if (imageLimitOption != 0 && imageLimitOption < _fileMsg.getFileSize() && _fileMsg.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage && _fileMsg.getTransferStatus() != MessageTransferStatus.transferFailed) {
            _fileMsg.changeTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
            MessagingService.INSTANCE.updateMessage(_fileMsg);
            if (presenter != null) {
                presenter.updateItem(_fileMsg);
            }
            return;
        }

        _fileMsg.changeTransferStatus(MessageTransferStatus.transferDownloading);
        FileTransferManager.INSTANCE.downloadFileAsync(_fileMsg);
    }

    /**
     * Without a remote path a GIF cannot be fetched, so it is marked failed with transfer id 0 and
     * the chat is refreshed.
     */
    private void downloadGifMessage(final ZangiMessage message) {
        if (message.getFileRemotePath() != null) {
            gifPresenter.getGifsById(message.getFileRemotePath(), message);
        } else {
            message.setTransferStatus(MessageTransferStatus.transferFailed);
            message.setFileTransferId(0);
            getStorageService().updateMessageTransferStatus(message);
            updateChat(message, message.getChat());
        }
    }

    /**
     * Null messages are ignored. Messages marked DO_NOT_ENCRYPT or DO_NOT_DECRYPT are sent as they
     * are. All others are sent from the encryption callback, so sending happens after encryption
     * completes.
     */
    private void encryptAndSendMessage(final ZangiMessage msg) {
        if (msg == null) {
            return;
        }
        byte[] thumb = msg.getByteData();
        // GIF messages carry their GIF thumbnail instead of the general byte data.
        if (msg.isGif()) {
            thumb = msg.getGifThumb();
        }
        if (msg.getCryptInfo() != CryptType.DO_NOT_ENCRYPT && msg.getCryptInfo() != CryptType.DO_NOT_DECRYPT) {
            MessagingService.INSTANCE.encryptMessage(msg, null, msg.getMsg(), msg.getMsgInfo(),
                    msg.getFileRemotePath(), thumb, encrypted -> _lambda$encryptAndSendMessage$2(msg, encrypted));
        } else {
            sendMessageBytes(msg);
        }
    }

    /**
     * Returns the message referenced by rel only if it is a thumbnail message; otherwise null.
     */
    private ZangiMessage findThumbnail(ZangiMessage message) {
        if (message == null) return null;
        ZangiMessage msg = getStorageService().getMessageById(message.getRel());
        return msg != null && msg.isThumbnailMessage() ? msg : null;
    }

    public static ZangiMessage generateAmazonLogMessage(String _path, String _fullFileName, String _conversationJid, boolean _isGroup, String _msgInfo) {
        ZangiMessage temp = new ZangiMessage();

        long timeMillisec = System.currentTimeMillis();
        temp.setTo(_conversationJid);
        temp.setChat(_conversationJid);
        temp.setIncoming(false);
        temp.setGroup(_isGroup);
        temp.setFilePath(_path);
        temp.setTime(timeMillisec);
        temp.setMsg(_fullFileName);
        temp.setMsgInfo(_msgInfo);
        temp.setMsgId("msgId" + String.valueOf(timeMillisec));
        temp.setMessageType(MessageType.text);

        return temp;
    }

    public static ZangiMessage generateDocumentMessage(String _path, String _fullFileName, String _conversationJid, String _mimeType, boolean _isGroup, String _msgInfo) {
        ZangiMessage temp = new ZangiMessage();

        long timeMillisec = System.currentTimeMillis();
        temp.setTo(_conversationJid);
        temp.setChat(_conversationJid);
        temp.setEmail(_mimeType);
        temp.setIncoming(false);
        temp.setGroup(_isGroup);
        temp.setFilePath(_path);
        temp.setTime(timeMillisec);
        temp.setMsg(_fullFileName);
        temp.setMsgInfo(_msgInfo);
        temp.setMsgId("msgId" + String.valueOf(timeMillisec));
        temp.setMessageType(MessageType.file);

        return temp;
    }

    public static ZangiMessage generateGroupMessage(boolean _isGroup, int msgType, String _path, String _conversationJid, int po) {
        ZangiMessage temp = new ZangiMessage();

        long timeMillisec = System.currentTimeMillis();

        // The offset keeps messages built in the same millisecond apart. With po = 0, 1, 2 they
        // get consecutive times and distinct "msgId" + time ids.
        timeMillisec = timeMillisec + po;
        temp.setIncoming(false);
        temp.setGroup(_isGroup);
        temp.setFilePath(_path);
        temp.setTime(timeMillisec);
        temp.setMsgId("msgId" + timeMillisec);
        temp.setMessageType(MessageTypeHelper.Companion.messageTypeFromInt(msgType));

        return temp;

    }

    public static ZangiMessage generateImageMessage(String _conversationJid, String _mimeType, String _path, String _fileDescription, boolean _isGroup) {
        ZangiMessage temp = new ZangiMessage();

        long timeMillisec = System.currentTimeMillis();
        temp.setTo(_conversationJid);
        temp.setChat(_conversationJid);
        temp.setIncoming(false);
        temp.setGroup(_isGroup);
        temp.setFilePath(_path);
        temp.setTime(timeMillisec);
        temp.setMsgId("msgId" + timeMillisec);
        temp.setMessageType(MessageType.image);
        temp.setFileDescription(_fileDescription);

        return temp;
    }

    /**
     * Builds an outgoing message from a transfer bean and stores it at once without a
     * conversation.
     */
    public static ZangiMessage generateMessageForTransfer(FileTransferBean bean) {
        ZangiMessage temp = new ZangiMessage();
        temp.setMsgId(bean.getMsgId());
        temp.setMessageType(bean.getMessageType());
        temp.setEmail(bean.getEmail());
        temp.setExt(bean.getFileExtension());
        temp.setIncoming(false);
        temp.setStatus(bean.getStatus());
        temp.changeTransferStatus(bean.getTransferStatus());
        temp.setFileSize(bean.getLenght());
        temp.setFileRemotePath(bean.getFileRemotePath());
        temp.setMsgInfo(bean.getMsgInfo());
        temp.setMsg(bean.getMsg());
        temp.setTo(bean.getTo());
        temp.setFrom(AppUserManager.INSTANCE.getUserNumber());
        temp.setGroup(bean.isGroup());
        temp.setByteData(bean.getByteData());

        if (bean.getForwardId() != null) {
            temp.setRel(bean.getForwardId());
        }
        if (bean.getFileUrl() != null) {
            temp.setExtra(bean.getFileUrl());
        }
        // Personal messages override the bean's statuses and are marked seen and transfer done.
        if (bean.isPersonal()) {
            temp.setStatus(MessageStatus.seen);
            temp.changeTransferStatus(MessageTransferStatus.transferDone);
        }

        ZangiEngine.getInstance().getStorageService().addMessageWithoutConversation(temp);

        return temp;
    }

    public static ZangiMessage generateVideoMessage(String _conversationJid, String _mimeType, String _filePath, String _fileDescription, boolean _isGroup) {
        ZangiMessage temp = new ZangiMessage();

        long timeMillisec = System.currentTimeMillis();
        temp.setTo(_conversationJid);
        temp.setChat(_conversationJid);
        temp.setIncoming(false);
        temp.setGroup(_isGroup);
        temp.setFilePath(_filePath);
        temp.setTime(timeMillisec);
        temp.setMsgId("msgId" + String.valueOf(timeMillisec));
        temp.setMessageType(MessageType.video);
        temp.setFileDescription(_fileDescription);

        return temp;
    }

    private Conversation getConversationForSendMessageOrDeleteMessage(ZangiMessage msg) {
        long convId = msg.getConvId();
        Conversation conversationItem = mStorageService.getConversationItemById(convId);

        // When the conversation is missing, the message is deleted only if its parent id is below
        // 1. The null conversation is still returned in every case, so callers must handle null.
        if (conversationItem == null && msg.getParentId() < 1) {
            Log.e(TAG, "NO SUCH CONVERSATION id=" + convId);
            ZangiEngine.getInstance().getStorageService().deleteMessage(msg.getMsgId());
        }
        return conversationItem;
    }

    /**
     * Null when no presenter is attached or it has no current conversation.
     */
    private String getCurrJid() {
        if (presenter == null) {
            return null;
        }
        String name = null;
        Conversation conversation = presenter.getCurrentConversation();

        if (conversation != null) {
            name = conversation.getConversationJid();
        }

        return name;
    }

    /**
     * Takes the digits between "gid" and the first "-" as the creation time. If they are longer
     * than the current millisecond clock, the last 5 digits are dropped. Example: an 18-digit
     * prefix against a 13-digit clock keeps its first 13 digits. A jid without "-" makes substring
     * throw, and a non-numeric prefix makes parseLong throw. A null or empty jid returns the given
     * date unchanged.
     */
    private static long getGroupCreatedDateFromJid(String jid, long date) {
        if (jid == null || TextUtils.isEmpty(jid)) {
            return date;
        }
        jid = jid.replace("gid", "");
        String group = jid.substring(0, jid.indexOf("-"));
        // Parsing happens before the length check, so a prefix too large for a long throws even
        // when it would later be shortened.
        long createdDate = Long.parseLong(group);
        String currDate = String.valueOf(System.currentTimeMillis());
        if (group.length() > currDate.length()) {
            group = group.substring(0, group.length() - 5);
            createdDate = Long.parseLong(group);
        }
        return createdDate;
    }
}
