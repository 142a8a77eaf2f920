package com.zalrebex.project.core.services.impl;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.FileTransferBean;
import com.zalrebex.project.core.FileWorker.FileTransferManager;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageConversationType;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.OnlineStatus;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Messaging service for chats, files, stickers, typing, online status and group membership. Stored
 * outgoing messages, GIFs and GSM messages are passed on to other methods or to
 * MessagingService.INSTANCE.
 */
public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

    private final static String TAG;
    IConversationManager conversationManager;
    IConversationPresenter presenter;
    private IZangiFileTransferService<ZangiMessage, String> messageFileTransferServiceImpl;
    private IStorageService mStorageService;

    private boolean mShowNotification = false;

    /**
     * Its thread safety, so you can use it inside thread.
     */
    ObjectMapper objMapper;

    /**
     * Keys are chat ids whose profile sync waits for the first server acknowledgement in that
     * chat. Only the keys are read here.
     */
    HashMap<String, String> sincProfileMaps = new HashMap<String, String>();

    private AtomicBoolean isStarted = new AtomicBoolean(false);

    private  boolean typingSent;

    /**
     * Only voice, video and image messages get a live duration, keyed by their message id. Other
     * types are left unchanged.
     */
    void setMessageLiveDuration(ZangiMessage message) {
        switch (message.getMessageType()) {
            case voice:
            case video:
            case image:
                message.setLiveDuration(createAndGetLiveDuration(message.getMsgId()));
                break;
            default:
                break;
        }
    }

    public void serverRecivedMessage(String msgId) {
        String chat;
        ZangiMessage zangiMessage = getStorageService().getMessageById(msgId, true);
        // check that the message exists
        if (zangiMessage == null)
            return;

        // Crypt and edit records are kept only until the server acknowledges them. They are then
        // deleted and get no status update.
        if (zangiMessage.getMessageType() == MessageType.crypt) {
            // When message crypt delete it
            getStorageService().deleteMessage(zangiMessage.getMsgId());
            return;
        }

        if (zangiMessage.getMessageType() == MessageType.edit || zangiMessage.getMessageType() == MessageType.crypt) {
            getStorageService().deleteMessage(zangiMessage.getMsgId());
            return;
        }

        // Acknowledgements for thumbnail messages are ignored.
        if (zangiMessage.isThumbnailMessage())
            return;

        // Status values are ordered, so a status only moves forward. A repeated or late
        // acknowledgement for a message already at serverRecived or beyond changes nothing.
        if (zangiMessage.getStatus().getValue() >= MessageStatus.serverRecived.getValue())
            return;

        // update message
        zangiMessage.setStatus(MessageStatus.serverRecived);
        notifyMessageStatusChanged(zangiMessage);
        getStorageService().updateMessageStatus(zangiMessage);

        // send request profile
        chat = zangiMessage.getChat();
        // The entry is removed before syncing, so only the first acknowledgement in a chat
        // triggers a profile sync.
        if (sincProfileMaps.containsKey(chat)) {
            sincProfileMaps.remove(chat);
            if (zangiMessage.isGroup()) {
                ZangiEngine.getInstance().getStorageService().updateGroupSyncProfile(zangiMessage.getChat());
            } else {
                ZangiEngine.getInstance().getStorageService().updateNumberSync(chat, zangiMessage.getEmail());
            }
        }
        updateChat(zangiMessage, zangiMessage.getChat());
        updateConversationLastMessageForMessageStatusIfNeeded(zangiMessage);
    }

    Conversation storeIncomingMessage(final ZangiMessage message, CryptType _cryptType) {
        // A message without an id is not stored, and the caller gets null.
        if (message.getMsgId() != null) {
            // A message this user sent from another device keeps its original recipient. Any other
            // incoming message is addressed to the current user.
            if (!message.isMyMessageFromOtherDevice()) {
                message.setTo(getUsername());
            }

            message.setCryptInfo(_cryptType);
            // A missing or non-positive server time is replaced by local time. Any other time is
            // shifted by the network sync delta, except for group_create. For example, time 1000
            // with delta 250 is stored as 1250.
            if (message.getTime() <= 0) {
                Log.i(TAG, "tm -> msgId = " + message.getMsgId() + " time = 0");
                message.setTime(System.currentTimeMillis());
            } else if (message.getMessageType() != MessageType.group_create) {
                long time = message.getTime();
                Log.i(TAG, "tm -> msgId = " + message.getMsgId() + " time = " + time + " current time = " + (ZangiEngine.getNetworkSyncTimeDelta() + time));
                message.setTime(time + ZangiEngine.getNetworkSyncTimeDelta());
            }
            return getStorageService().addMessage(message);
        }
        return null;
    }

    @Override
    public void storeOutgoingMessage(ZangiMessage message, CryptType _cryptType) {
        MessagingService.INSTANCE.storeOutgoingMessage(message, _cryptType);
    }

    Boolean setVoiceFileDataToMessageIfNeeded(ZangiMessage message) {
        return Boolean.FALSE;
    }

    @Override
    public int sendMessagePacket(ZangiMessage msg, String setTo) {
        // A null or empty recipient sends nothing.
        if (setTo == null || setTo.length() == 0) {
            return -1;
        }

        Log.i(TAG, "!!!!!Sending sendMessagePacket MSG ID " + msg.getMsgId());
        // Encryption applies only when the flag is on and storage permission is granted. Even
        // then, group and file messages go as plain bytes and only single-chat non-file messages
        // are encrypted.
        if (Constants.IS_ENCRYPTION && CryptManager.INSTANCE.isStoragePermission()) {
            if (msg.isGroup() || msg.isFileMessage()) {
                sendMessageBytes(msg);
            } else {
                encryptAndSendMessage(msg);
            }
        } else {
            sendMessageBytes(msg);
        }
        return -1;
    }

    /**
     * Swaps the stored placeholder for a message under its final id, taken from the uploaded
     * message's rel.
     */
    public void sendMessageAfterSuccessfulUpload(ZangiMessage uploadedMessage) {
        // the temporary upload copy is no longer needed
        File tmpFile = new File(uploadedMessage.getTmpFilePath());
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        String newMsgId = uploadedMessage.getRel();
        String oldMsgId = uploadedMessage.getMsgId();
        ZangiMessage storedMessage = getStorageService().getMessageById(oldMsgId);
        // If the message was deleted while uploading, nothing is sent and the old record is kept.
        if (storedMessage.getMessageType() == MessageType.delete) {
            return;
        }

        if (storedMessage.isGroup()) {
            storedMessage.setConversationType(MessageConversationType.GROUP_CHAT);
        } else {
            storedMessage.setConversationType(MessageConversationType.SINGLE_CHAT);
        }

        // the message is stored again under its final id and the old one keeps the reference
        storedMessage.setRel(storedMessage.getMsgId());
        storedMessage.setMsgId(newMsgId);
        storedMessage.setTransferStatus(MessageTransferStatus.transferNone);
        // thumb_image becomes image. Every other type becomes video.
        storedMessage.setMessageType(storedMessage.getMessageType() == MessageType.thumb_image ? MessageType.image : MessageType.video);

        storeOutgoingMessage(storedMessage, CryptType.NEED_TO_ENCRYPT);
        sendMessagePacket(storedMessage, storedMessage.getTo());

        if (presenter != null) {
            presenter.replaceMessage(storedMessage.getChat(), oldMsgId, newMsgId);
        }
        // The old record is removed last, after the new one has been stored and sent and the
        // presenter has been told about the new id.
        getStorageService().deleteMessage(oldMsgId);
    }

    @Override
    public void sendFile(final ZangiMessage fileMsg, ZangiMessage replyMessage) {
        // When this check fails, the presenter is told memory is full and nothing is stored or
        // uploaded.
        if (!memoryFullOrNot(MainApplication.Companion.getMainContext(), fileMsg)) {
            if (getPresenter() != null) {
                getPresenter().memoryIsFull();
            }
            return;
        }

        fileMsg.setFrom(getUsername());
        String filePath = fileMsg.getFilePath();

        if (fileMsg.getMessageType() == MessageType.image) {
            String thumbKey = fileMsg.getMsgId() + fileMsg.getFileName();
            fileMsg.createThumbnails();
        }

        if (fileMsg.getMessageType() == MessageType.video) {
            fileMsg.createThumbnails();
        }

        // File.length() gives 0 for a missing file, so the original file size is used when the
        // temporary copy is absent or empty.
        long fileSize = new File(fileMsg.getTmpFilePath()).length();
        fileSize = fileSize == 0 ? new File(filePath).length() : fileSize;
        fileMsg.setFileSize(fileSize);

        fileMsg.setExtra(filePath);
        // For example, sender "user" and id "m42" give "user/m42".
        fileMsg.setFileRemotePath(fileMsg.getFrom() + "/"
                + fileMsg.getMsgId());

        String thumbInfo = "";
            thumbInfo = ZangiFileUtils.compressThumbnailForMsgInfo(fileMsg);

        // With this flag set, the compressed thumbnail is not sent in msgInfo.
        if (Constants.SEND_REQUEST_BY_ZANGI_PATH) {
            fileMsg.setMsgInfo("");
        } else {
            fileMsg.setMsgInfo(thumbInfo);
        }

        fileMsg.setMsg(fileMsg.getFileDescription());

        fileMsg.setPersonal(fileMsg.getTo().equals(fileMsg.getFrom()));

        if (replyMessage != null) {
            ZangiMessage reply = cloneMessage(replyMessage);
            getStorageService().addReplyMessage(reply);
            fileMsg.setRepId(reply.getRepId());
            fileMsg.setReplyMessage(reply);
        }

        // A message to oneself is stored and shown but never uploaded.
        if (fileMsg.isPersonal()) {
            fileMsg.setTime(System.currentTimeMillis());
            storeOutgoingMessage(fileMsg, CryptType.NEED_TO_ENCRYPT);
            addToChat(fileMsg);
            return;
        } else {
            fileMsg.setTransferStatus(MessageTransferStatus.transferSending);
            // Only image and video files get a live duration here. Voice files do not.
            switch (fileMsg.getMessageType()) {
                case image:
                case video:
                    fileMsg.setLiveDuration(createAndGetLiveDuration(fileMsg.getMsgId()));
                    break;
                default:
                    break;
            }

            // A resent file updates its existing record and keeps the original time. A new file is
            // stored with the current time.
            ZangiMessage existMessage = getStorageService().getMessageById(fileMsg.getMsgId(), true);
            if (existMessage == null) {
                fileMsg.setTime(System.currentTimeMillis());
                storeOutgoingMessage(fileMsg, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().updateMessage(fileMsg);
            }

            addToChat(fileMsg);
        }

        FileTransferBean transferBean = new FileTransferBean();
        transferBean.configure(fileMsg);
        // Uploads are compressed for users without premium.
        transferBean.setCompress(!PremiumManager.INSTANCE.isPremium());

        FileTransferManager.INSTANCE.uploadFile(transferBean);
    }

    @Override
    public void sendGif(GiphyResult giphyResult, String chat, Boolean isGroup, Boolean isUpdate, ZangiMessage replyMessage) {
        MessagingService.INSTANCE.sendGif(giphyResult, chat, isGroup, isUpdate, replyMessage);
    }

    @Override
    public void sendTyping(final boolean typing, String setTo, final int type) {
        final String finalTo = setTo;
        Runnable typingTask =  new Runnable() {

            @Override
            public void run() {
                // A "stopped typing" signal is sent only after a "typing" signal went out.
                if (!typing && !typingSent) {
                    return;
                }
                    if (!getSignallingService().isRegistered()) {
                        Log.i(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                        return;
                    }

                Log.i(TAG, "Send typing to " + finalTo + " " + typing);

                if (finalTo == null) {
                    return;
                }

                // Typing signals are sent only while the SHOW_TYPING setting is on. It is on by
                // default.
                if (!getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                    return;
                }

                // typingSent changes only after every check has passed and just before sending.
                typingSent = typing;
                InstMessageRequestTyping msg = new InstMessageRequestTyping(finalTo, type, AppUserManager.INSTANCE.getUserEmail() );
                ProjectWrapper.sendTyping(msg.toJsonString() , typing);
            }
        };

        MainApplication.Companion.getMainExecutor().execute(typingTask);
    }

    @Override
    public void sendGSMMessge(final String to, final String message, String email) {
        sendMessagePacket(to, message, email, false, null, null, null, false);
    }

    @Override
    public void sendUserStatus() {
        if (!getSignallingService().isRegistered()) {
            // True marks the online status as still to be delivered once registered.
            getStorageService().setSettings("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        }
        Runnable statusTask = new Runnable() {
            @Override
            public void run() {
                String finalJson = null;
                try {
                    // The stored setting wins. Otherwise the configuration value is used, then
                    // true.
                    boolean isShowStatus = getStorageService().getBooleanSetting("SHOW_ONLINE_STATUS", getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true));
                    OnlineStatus onlineStatus = new OnlineStatus(isShowStatus);

                    finalJson = objMapper.writeValueAsString(onlineStatus);

                    // set onlineStatus flag which is false because its is sync
                    getStorageService().setSettings("DELIVERED_ONLINE_STATUS", String.valueOf(false));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                final String finalJsonF = finalJson;
                ProjectWrapper.sendUserStatus(finalJsonF);
            }
        };

        MainApplication.Companion.getMainExecutor().execute(statusTask);
    }



    @Override
    public boolean start() {
        // The flag is set before the login notification is posted and the file service starts.
        isStarted.set(true);

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.SEND_LOGIN_ACTION, null);

        messageFileTransferServiceImpl.start();
        startReworkMessageFiles();

        Log.i(TAG, "Messaging Service started");
        return true;
    }

    @Override
    public synchronized boolean stop() {
        // Calling stop on a service that is not started does nothing.
        if (!isStarted.get()) {
            return true;
        }

        Log.i(TAG, "MessagingService stopping");
        isStarted.set(false);
        return true;
    }

    @Override
    public void setConversationManager(IConversationManager manager) {
        this.conversationManager = manager;
    }

    @Override
    public void setPresenter(IConversationPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setShowNotification(boolean mShowNotification) {
        this.mShowNotification = mShowNotification;
    }

    @Override
    public void setBackgrounMode(boolean toBackground) {
        // Resending threads start only when returning to the foreground. Moving to the background
        // does nothing here.
        if (!toBackground) {
            startResendingThreads();
        }
    }


    @Override
    public void sendGroupRequest(final String obj) {
        ProjectWrapper.changeRoles(obj);
    }

    @Override
    public void sendKickOrAddGroupUser(Conversation conversation, ChatMember mem) {
        if (conversation == null) {
            return;
        }
        ZangiGroup group = conversation.getZangiGroup();

        // The member is removed, stored and kicked only when both the member and the group exist.
        // Otherwise only the kick event is reported.
        if (mem != null && group != null) {
            group.removeMember(mem);
            mStorageService.updatetGroupTable(group);
            if (presenter != null) {
                presenter.groupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER");
            }
            broadcastGroupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER");
            sendKickMember(conversation, mem);
        } else {
            if (presenter != null) {
                presenter.groupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER");
            }
            broadcastGroupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER");
        }
    }

    @Override
    public void sendJoinToGroup(Conversation conversation, ChatMember chatMember, Boolean isUpdate) {
        if (conversation == null) {
            return;
        }
        // The group is reloaded from storage rather than taken from the given conversation.
        ZangiGroup group = mStorageService.getConversationItemById(conversation.getConversationFildId()).getZangiGroup();
        group.addMember(chatMember);
        conversation.setZangiGroup(group);

        // The group table and listeners are updated only when isUpdate is set. The add-member
        // request is always sent.
        if (isUpdate) {
            mStorageService.updatetGroupTable(group);

            if (presenter != null) {
                presenter.groupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_JOIN_ROOM");
            }

            broadcastGroupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_JOIN_ROOM");
        }
        sendAddMember(conversation, chatMember);
    }

    // leave
    @Override
    public void sendLeaveGroup(Conversation conversation, boolean clearHistory) {
        if (conversation == null) {
            return;
        }
        ZangiGroup group = conversation.getZangiGroup();
        if (group != null) {
            ChatMember mem = new ChatMember(getUsername(), MemberRole.MEMBER);
            group.removeMember(mem);
            conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            mStorageService.updatetGroupTable(group);
            // When clearing history, the leave request is sent before the conversation is deleted,
            // and no leave event is broadcast.
            if (clearHistory) {
                sendLeaveGroup(conversation);
                getStorageService().deleteConversation(conversation);
            } else {
                broadcastGroupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveGroup(conversation);
            }
        }
        // The presenter is told about leaving even when the conversation has no group.
        if (presenter != null) {
            presenter.leavedFromConversation(conversation.getConversationJid(), conversation.getZangiGroup().getActualMembers());
        }
    }

    @Override
    public ZangiMessage sendLocation(String coordinates, boolean isGroup, String msg, ZangiMessage replyMessage) {
        // A location is sent only to the presenter's current conversation. Without one, null is
        // returned.
        if(presenter==null) {
            return null;
        }
        Conversation conversation = presenter.getCurrentConversation();

        if (conversation == null || conversation.getConversationJid() == null) {
            return null;
        }
        return sendLocation(conversation.getConversationJid(), coordinates, isGroup, msg, replyMessage);
    }

    public void showNotifications(List<ZangiMessage> messageList, List<ZangiMessage> deletedMessagesList) {
        int size = messageList.size();
        // With no messages, the deleted list is left as it is.
        if (size == 0) return;

        // The lists are copied before being cleared, so the caller's lists are empty when this
        // returns.
        List<ZangiMessage> notificationMessageList = new ArrayList<>(messageList);
        List<ZangiMessage> deletedMessagesBackList = new ArrayList<>(deletedMessagesList);
        messageList.clear();
        deletedMessagesList.clear();

        checkValidMessages(notificationMessageList, deletedMessagesBackList);

        // A single notification is shown directly. Several are grouped by conversation.
        if (isOneNotification(notificationMessageList)) {
            ZangiMessage msg = notificationMessageList.get(0);
            showNotification(msg);
        } else {
            HashMap<MsgNotification, List<ZangiMessage>> notificationList = sortMessagesByConversationId(notificationMessageList);
            getConversationManager().showNotificationsList(notificationList);
        }
    }

    @Override
    public ZangiMessage sendSticker(String chat, final String key, boolean isGroup, ZangiMessage replyMessage) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(chat);
        message.setChat(chat);
        message.setFrom(getUsername());
        message.setPersonal(chat.equals(getUsername()));
        message.setMsgInfo(key);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMessageType(MessageType.sticker);

        long timeMillis = System.currentTimeMillis();
        message.setTime(timeMillis);
        // The id is built from the time. For example, 1700000000000 gives "msgId1700000000000".
        message.setMsgId("msgId" + String.valueOf(timeMillis));

        if (replyMessage != null) {
            ZangiMessage reply = cloneMessage(replyMessage);
            getStorageService().addReplyMessage(reply);
            message.setRepId(reply.getRepId());
            message.setReplyMessage(reply);
        }

        storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT);

        // A sticker to oneself is stored and shown but not sent.
        if (!message.isPersonal()) {
            sendMessagePacket(message, message.getTo());
        }

        addToChat(message);

        return message;
    }

    @Override
    public void singleStickerDownloaded(boolean complite, ZangiMessage message) {
        if (presenter != null && message != null) {
            presenter.singleStickerDownloaded(complite, message);
        }
    }

}
