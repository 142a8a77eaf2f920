/*
 * Coordinates the app's chat traffic. Outgoing text, media, sticker, location and group-control
 * messages are built and stored, then routed through sendMessagePacket to optional encryption and
 * a Pending entry in MessagingService's queue. Incoming messages enter through messageRecived,
 * which deduplicates by id, decrypts, stores, applies group events through processGroupMessage,
 * then announces the message or starts its file download, and returns whether to notify. Transfers
 * report back through FileTransferManager, UploadEventCallback and DownloadEventCallback, which
 * fill in thumbnails, sizes and statuses, and the upload callback then sends the message. Group
 * requests set persistent state flags that GroupCheckThread replays until the server result
 * methods clear them, and start must run before checkGroups does anything.
 */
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
import android.content.Context;
import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.RoomManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.AdminState;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageConversationType;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import java.io.File;
import java.nio.charset.Charset;
import kotlin.Unit;
import com.zalrebex.project.core.Pending.Pending;
import com.zalrebex.project.core.Pending.PendingMessageType;
import com.zalrebex.project.core.Pending.PendingType;
import com.zalrebex.project.core.Signaling.SignalingGroupInfo;
import com.zalrebex.project.core.ZFramework.ZFileManager;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.dataaccess.dao.MemberConfigurationDAO;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.model.MessageCalculation;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.sms.MemberConfigeState;
import com.zalrebex.project.core.model.sms.MemberConfiguration;
import com.zalrebex.project.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.VoiceDuration;
import android.graphics.Bitmap;
import android.util.Pair;
import com.zalrebex.project.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.model.sms.LiveDuration;
import com.zalrebex.project.core.model.sms.SmileGetterItem;
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;
import android.content.res.Resources;
import com.zalrebex.project.core.Signaling.SignalingMessage;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.utils.NetUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import java.io.IOException;
import android.content.SharedPreferences;
import android.widget.Toast;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.model.sms.info.ConversationSize;
import java.util.HashSet;
import java.util.Set;
import com.zalrebex.project.core.managers.PremiumManager;
import com.zalrebex.project.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.project.core.model.sms.OnlineStatus;
import com.zalrebex.project.core.FileWorker.BadMessageBean;
import com.zalrebex.project.core.FileWorker.FileWorkerStatic;
import com.zalrebex.project.core.FileWorker.MessagingServiceEncryption;
import com.zalrebex.project.core.Signaling.SignalingTyping;
import com.zalrebex.project.core.endtoend.enums.MessageField;
import com.zalrebex.project.core.managers.TypingManager;
import com.zalrebex.project.core.model.sms.TypingObject;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import com.zalrebex.project.core.utils.contactutils.Utils;

/**
 * Messaging service that builds local chat and info messages, starts file downloads and sends
 * messages. Most message handling is forwarded to MessagingService.INSTANCE.
 * It also handles group events, notifications, queued sends and resends. The presenter may be
 * null, and every call to it is guarded. Incoming messages are processed one at a time under
 * messageSync.
 */
public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

    private static final String TAG = ZangiMessagingService.class.getCanonicalName();


    /**
     * Last typing state actually sent. sendTyping skips a stop-typing signal while this is false,
     * and its executor task writes the new value just before sending.
     */
    private  boolean typingSent;

    private final String BAD_MESSAGE = "BAD";


    /**
     * Chats keyed by chat id that wait for a profile sync. serverRecivedMessage removes a chat's
     * entry on the first server acknowledgement in that chat and asks storage to mark the group or
     * number as synced. getSyncProfileMaps exposes the same map to other code.
     */
    HashMap<String, String> sincProfileMaps = new HashMap<String, String>();

    /**
     * Lock for bitmap scaling and thumbnail writing in onCompleted and in the upload and download
     * completion callbacks, so only one scale-and-write runs at a time.
     */
    private final Object syncObj = new Object();

    /**
     * Held by messageRecived for its whole body, so the lookup of an existing id and the insert of
     * the new message cannot interleave when the same id arrives twice at once.
     */
    private final Object messageSync = new Object();


    /**
     * Storage service taken from the engine once, at construction. Some methods use this field and
     * others call getStorageService(), which is the one handed to MessagingService.INSTANCE.
     */
    private IStorageService mStorageService;

    /**
     * Set through setPresenter. Methods such as addToChat, editMessage and sendSticker copy it
     * into a local first, so the null check and the call use the same reference.
     */
    IConversationPresenter presenter;

    /**
     * Set through setConversationManager and used for notifications and thumbnail cache eviction.
     * showNotification, showNotifications, generateGroupMessage and the
     * update...NotificationWhenExist methods call it without a null check, so it must be set
     * before those paths run.
     */
    IConversationManager conversationManager;

    /**
     * Set by start and cleared by stop. checkGroups and connect do nothing while it is false.
     * start writes it without holding the object lock that stop takes.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);

    /**
     * When true, messageRecived keeps the notification even when the screen is on, the app is in
     * the foreground and the conversation is open.
     */
    private boolean mShowNotification = false;

    private static final String TAG_AWS_TAG = " _TAG_AWS_TAG_ ";


    /**
     * Its thread safety, so you can use it inside thread.
     */
    ObjectMapper objMapper;


  /**
   * Byte data per message id, served by getQuickCHatImageByteData. removeMessageImagesByteList
   * replaces the map with null, after which every lookup returns null.
   */
  HashMap<String, byte[]> imageMessageDatas = new HashMap<>();


    /**
     * Transfer service for message files. cancel, resume and transfer callback registration all go
     * through it, keyed by each message's file transfer id.
     */
    private IZangiFileTransferService<ZangiMessage, String> messageFileTransferServiceImpl;

    /**
     * Transfer service for group avatar files, keyed by conversation. It is used by
     * downloadGroupChatAvatars and uploadGroupChatAvatars.
     */
    private IZangiFileTransferService<Conversation, Long> groupFileTransferService;


    /**
     * Held by GroupCheckThread for a full pass over all groups, so two checkGroups calls cannot
     * replay group requests at the same time.
     */
    private final Object groupLockObj = new Object();


    /**
     * Looks up media by remote id for downloadGifMessage. The constructor registers this service
     * as its listener, so results come back through the delegate callbacks.
     */
    private IMediaSearchPresenterWrapper gifPresenter = new MediaSearchPresenterWrapper();


    /**
     * Order matters here. The mapper is configured first, then the native callback is installed,
     * both transfer services are created, the media listener is set, and finally
     * MessagingService.INSTANCE receives this service, its storage, its configuration and the
     * application context.
     */
    public ZangiMessagingService() {
        mStorageService = ZangiEngine.getInstance().getStorageService();

        objMapper = new ObjectMapper();
        // The mapper accepts any backslash escape and raw control characters inside strings, and
        // ignores unknown properties instead of failing. sendUserStatus and the dimension parsing
        // in messageRecived rely on these settings.
        objMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        objMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        // From here on native message events reach MessagingService.INSTANCE.onEvent through
        // MsgCallback.
        ProjectWrapper.setMsgCallBack(new MsgCallback(this));

        // The message transfer service receives a reference to this service at creation.
        messageFileTransferServiceImpl = new ZangiMessageFileTransferServiceImpl(this);
        groupFileTransferService = new GroupChatFileTransferServiceImpl();

        gifPresenter.setListener(this);

        // The context is wrapped in a WeakReference, so the singleton does not keep it reachable.
        MessagingService.INSTANCE.setMessagingService(this);
        MessagingService.INSTANCE.setStorageService(getStorageService());
        MessagingService.INSTANCE.setConfigurationService(getConfigurationService());
        MessagingService.INSTANCE.setContext(new WeakReference<>(MainApplication.Companion.getMainContext()));
    }




    /**
     * Native messaging callback that forwards every event to MessagingService.INSTANCE.onEvent. It
     * is a static nested class, so it reaches the service only through its explicit field.
     */
    static class MsgCallback implements MessagingCallback {

        private final ZangiMessagingService mMessagingService;

        @Override
        public void handleMessage(final MessageEvent messageEvent) {
            MessagingService.INSTANCE.onEvent(messageEvent);
        }

        private MsgCallback(ZangiMessagingService mMessagingService) {
            this.mMessagingService = mMessagingService;
        }
    }


    private void UpdateMessage(final ZangiMessage message) {
        MessagingService.INSTANCE.updateMessage(message);
    }


    /**
     * The transfer status is persisted after the request, so the status that downloadFileMessage
     * chose (downloading, failed or low-data) is the one stored. GIF messages also get file
     * transfer id 1 at this point.
     */
    private void _downloadFile(final ZangiMessage fileMsg) {
        downloadFileMessage(fileMsg);
        if (fileMsg.isGif()) {
            fileMsg.setFileTransferId(1);
        }
        getStorageService().updateMessageTransferStatus(fileMsg);
    }


    /**
     * Completes a stored media message from a finished transfer bean and adds it to the chat.
     * Returns null when no message with the bean's id is stored. Personal messages skip
     * encryption, live duration and reply handling. All other messages are flagged for encryption
     * and moved to sending unless they are still compressing. Image and video messages also get a
     * live duration, and a reply comes from the bean or from the conversation manager's current
     * reply id.
     */
    public static ZangiMessage addMediaMessageToConversation(FileTransferBean model) {
        ZangiMessage msg = ZangiEngine.getInstance().getStorageService().getMessageById(model.getMsgId());
        if (msg == null) {
            return null;
        }

        msg.setChat(model.getTo());
        // An empty remote path in the bean keeps the path already stored on the message.
        // getFileRemotePath must not return null here, because equals is called on its result.
        if (!model.getFileRemotePath().equals("")) {
            msg.setFileRemotePath(model.getFileRemotePath());
        }
        String url = model.getFileUrl();
        if (url != null) {
            msg.setExtra(url);
        }
        msg.setPersonal(model.isPersonal());
        // The message time becomes the moment the transfer completed, not the moment the message
        // was first created.
        msg.setTime(System.currentTimeMillis());
        msg.createThumbnails();
        msg.setMsg(model.getMsg());

        if (msg.isPersonal()) {
            ZangiEngine.getInstance().getStorageService().updateMessageWithoutConversation(msg);
            ZangiEngine.getInstance().getMessagingService().addToChat(msg);
            return msg;
        }
        msg.setCryptInfo(CryptType.NEED_TO_ENCRYPT);
        // A message still compressing keeps that status; every other status becomes sending.
        if (msg.getTransferStatus() != MessageTransferStatus.transferCompress) {
            msg.changeTransferStatus(MessageTransferStatus.transferSending);
        }

        switch (msg.getMessageType()) {
            case image:
            case video:
                LiveDuration liveDuration = ZangiEngine.getInstance().getMessagingService().createAndGetLiveDuration(msg.getMsgId());
                msg.setLiveDuration(liveDuration);

                break;
        }
        // The bean's reply id takes precedence, and the conversation manager's current reply id is
        // only the fallback.
        String rel = model.getReplyId();
        if (rel == null) {
            rel = ZangiEngine.getInstance().getMessagingService().getConversationManager().getReplyId();
        }
        if (rel != null) {
            ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessageById(rel);
            // The reply target is cloned and the clone is stored, so the reply has its own copy.
            // The clone gets a new id, and its rel field points at the original.
            ZangiMessage messageCopy = ZangiEngine.getInstance().getMessagingService().cloneMessage(message);
            ZangiEngine.getInstance().getStorageService().addReplyMessage(messageCopy);
            msg.setRepId(messageCopy.getRepId());
            msg.setReplyMessage(messageCopy);
        }
        ZangiEngine.getInstance().getStorageService().updateMessageWithoutConversation(msg);
        ZangiEngine.getInstance().getMessagingService().addToChat(msg);
        return msg;
    }


    /**
     * Drops the cached profile image of the group when an avatar image view exists, then posts
     * GROUP_AVATAR_CHANGED with the group's room uid and conversation jid under the same extra
     * keys the other group broadcasts use.
     */
    private void broadcastGroupAvatarEvent(final Conversation conversationItem) {
        if (ZangiEngine.getInstance().getAvatarImageView() != null) {
            AvatarManager.INSTANCE.removeProfileImageCache(conversationItem.getConversationJid(), conversationItem.getDisplayEmail());
        }
        Intent intent = new Intent();
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", conversationItem.getZangiGroup().getFiledUid());
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversationItem.getConversationJid());

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_AVATAR_CHANGED,intent);
    }


    /**
     * Sends a system broadcast whose action is intentType and which carries the room uid and
     * conversation jid. The String overload further down puts a single uid in both extras.
     */
    private void broadcastGroupEvent(final Conversation conversationItem, final String intentType) {
        Intent intent = new Intent(intentType);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", conversationItem.getZangiGroup().getFiledUid());
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversationItem.getConversationJid());
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }


    /**
     * Same extras as broadcastGroupAvatarEvent, but it posts GROUP_IMAGE_CHANGED and leaves the
     * avatar cache untouched.
     */
    private void broadcastGroupImageEvent(Conversation conversationItem) {
        Intent intentSend = new Intent();
        intentSend.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", conversationItem.getZangiGroup().getFiledUid());
        intentSend.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversationItem.getConversationJid());
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_IMAGE_CHANGED,intentSend);
    }


    /**
     * A group message may be sent only once its conversation reports the group as created. Single
     * chats and group messages with no conversation attached always pass. The result is used with
     * !, and it is never null on these paths.
     */
    private Boolean canSendMessage(ZangiMessage message) {
        if (message.isGroup() && message.getConversation() != null) {
            return message.getConversation().isGroupCreated();
        }
        return true;
    }


    /**
     * Removes from messageList every message that a deleted message points at through rel, only
     * the first match per deleted message. The break right after remove also stops the for-each
     * loop over the changed list, which would otherwise throw ConcurrentModificationException.
     * Example: deleted rel "msgId5" with list [msgId4, msgId5] leaves [msgId4].
     */
    private void checkValidMessages(List<ZangiMessage> messageList, List<ZangiMessage> deletedMessagesList) {
        for (ZangiMessage deletedMsg : deletedMessagesList) {
            for (ZangiMessage mainMsg : messageList) {
                if (deletedMsg.getRel() != null && deletedMsg.getRel().equals(mainMsg.getMsgId())) {
                    messageList.remove(mainMsg);
                    break;
                }
            }
        }
    }


    /**
     * Creates an incoming, already seen group info entry for a conference event, stores it without
     * decryption and shows it. The text argument is stored as the message email, and
     * processConferenceIns passes the owner's email there. The id is "msgId" plus the event time,
     * so two events with the same timestamp get the same id.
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
        // A null creation time falls back to now. storeIncomingMessage later shifts any positive
        // time by the network sync delta.
        long time = creationTimestamp != null ? creationTimestamp : System.currentTimeMillis();
        msg.setMessageType(messageType);
        msg.setTime(time);
        msg.setMsgId("msgId" + msg.getTime());

        storeIncomingMessage(msg, CryptType.DO_NOT_DECRYPT);
        addToChat(msg);
    }


    /**
     * Asks storage whether the chat already holds a group_create entry. createdGroup and
     * groupJoinRecive use this so that entry is added only once.
     */
    private boolean conversationHaseCreateGroupMessage(String chat) {
        return getStorageService().hasCreatedGroupMessage(chat);
    }


    /**
     * This message is only a template. generateGroupMessage copies its sender, email, msgInfo,
     * conversation id, conversation and time into a fresh message and stores that one, so the
     * unread and seen flags set here do not reach storage. The text argument becomes the sender
     * and number becomes the email.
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


    /**
     * Starts a new one-element list keyed by the notification built from msg. Lookups in this map
     * go through getMessagesListFromNotificationMap, which compares jids rather than relying on
     * key equality.
     */
    private void createNewNotificationGroup(ZangiMessage msg, Map<MsgNotification, List<ZangiMessage>> unreadMessages) {
        List<ZangiMessage> tempList = new ArrayList<ZangiMessage>();
        tempList.add(msg);
        unreadMessages.put(getMessageNotification(msg), tempList);
    }


    /**
     * Uses the same template as createGroupInfoMessage but produces a leave entry.
     */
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


    /**
     * Uses the same template but produces a group_delete entry. reciveGroupDelete passes the
     * owner's number and email.
     */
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


    /**
     * Decides between an automatic download and a low-data stop. The option comes from
     * configuration, with separate keys for Wi-Fi and cellular and a default of 4; any other
     * network leaves it at 0, which maps to the 10,000,000 byte limit. Example: on Wi-Fi with
     * option 1, a 60,000,000 byte file exceeds 50,000,000 and is marked
     * transferFaildByLowDataUsage. Option 4 matches no case, leaves the limit at 0, and always
     * downloads.
     */
    private void downloadFileMessage(final ZangiMessage _fileMsg) {
        if (_fileMsg.isGif()) {
            downloadGifMessage(_fileMsg);
            return;
        }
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

        // Messages already failed, whether by low data or outright, bypass the size limit. A retry
        // on such a message downloads it whatever its size.
        if (imageLimitOption != 0 && imageLimitOption < _fileMsg.getFileSize() && _fileMsg.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage && _fileMsg.getTransferStatus() != MessageTransferStatus.transferFailed) {
            _fileMsg.changeTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
            MessagingService.INSTANCE.updateMessage(_fileMsg);
            if (presenter != null) {
                presenter.updateItem(_fileMsg);
            }
            return;
        }

        // The transfer is handed to FileTransferManager, and its outcome arrives asynchronously.
        _fileMsg.changeTransferStatus(MessageTransferStatus.transferDownloading);
        FileTransferManager.INSTANCE.downloadFileAsync(_fileMsg);
    }


    /**
     * The GIF is fetched by its remote id, and the message is passed along so the result can be
     * matched back to it. Without a remote id, the message is marked failed with transfer id 0,
     * stored, and the chat is refreshed.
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
     * Encrypts text, info, remote path and thumbnail unless the message is flagged DO_NOT_ENCRYPT
     * or DO_NOT_DECRYPT, then hands it to sendMessageBytes. GIF messages use their GIF thumbnail
     * in place of the byte data. A null message does nothing.
     */
    private void encryptAndSendMessage(final ZangiMessage msg) {
        if (msg == null) {
            return;
        }
        byte[] thumb = msg.getByteData();
        if (msg.isGif()) {
            thumb = msg.getGifThumb();
        }
        if (msg.getCryptInfo() != CryptType.DO_NOT_ENCRYPT && msg.getCryptInfo() != CryptType.DO_NOT_DECRYPT) {
            // The result arrives through the lambda, so sending happens when encryption finishes,
            // not when this method returns. A null result sends the original plain message.
            MessagingService.INSTANCE.encryptMessage(msg, null, msg.getMsg(), msg.getMsgInfo(),
                    msg.getFileRemotePath(), thumb, encrypted -> {
                        sendMessageBytes(encrypted != null ? encrypted : msg);
                        return Unit.INSTANCE;
                    });
        } else {
            sendMessageBytes(msg);
        }
    }


    /**
     * Returns the stored message that this one's rel points at, but only if it is a thumbnail
     * placeholder. messageRecived deletes that placeholder and swaps it in the view for the full
     * file message.
     */
    private ZangiMessage findThumbnail(ZangiMessage message) {
        if (message == null) return null;
        ZangiMessage msg = getStorageService().getMessageById(message.getRel());
        return msg != null && msg.isThumbnailMessage() ? msg : null;
    }


    /**
     * Builds an outgoing text message for a file path and name without storing it. The id is
     * "msgId" plus the current millis, so two calls in the same millisecond produce equal ids.
     */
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


    /**
     * Same construction as the text variant above, but typed as file, with the MIME type kept in
     * the email field.
     */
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


    /**
     * Builds an outgoing message without a chat or recipient. The numeric msgType is mapped
     * through MessageTypeHelper, and nothing is stored.
     */
    public static ZangiMessage generateGroupMessage(boolean _isGroup, int msgType, String _path, String _conversationJid, int timeOffset) {
        ZangiMessage temp = new ZangiMessage();

        long timeMillisec = System.currentTimeMillis();

        // The offset keeps messages built in the same millisecond apart. With timeOffset = 0, 1, 2 they
        // get consecutive times and distinct "msgId" + time ids.
        timeMillisec = timeMillisec + timeOffset;
        temp.setIncoming(false);
        temp.setGroup(_isGroup);
        temp.setFilePath(_path);
        temp.setTime(timeMillisec);
        temp.setMsgId("msgId" + timeMillisec);
        temp.setMessageType(MessageTypeHelper.Companion.messageTypeFromInt(msgType));

        return temp;

    }


    /**
     * Builds, without storing, an outgoing image message whose description is kept apart from the
     * message text.
     */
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
     * Turns a transfer bean into an outgoing message from the current user and stores it without a
     * conversation. The bean's forward id becomes rel and its URL becomes the extra field.
     * Personal transfers are forced to seen and transferDone, whatever status the bean carried.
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
        if (bean.isPersonal()) {
            temp.setStatus(MessageStatus.seen);
            temp.changeTransferStatus(MessageTransferStatus.transferDone);
        }

        ZangiEngine.getInstance().getStorageService().addMessageWithoutConversation(temp);

        return temp;
    }


    /**
     * Video counterpart of generateImageMessage; nothing is stored.
     */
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


    /**
     * Looks up the conversation by the message's conversation id. When it is missing and the
     * message has no parent (parent id below 1), the message is deleted from storage. Null is
     * returned whenever no conversation exists, and the callers stop there.
     */
    private Conversation getConversationForSendMessageOrDeleteMessage(ZangiMessage msg) {
        long convId = msg.getConvId();
        Conversation conversationItem = mStorageService.getConversationItemById(convId);

        if (conversationItem == null && msg.getParentId() < 1) {
            Log.e(TAG, "NO SUCH CONVERSATION id=" + convId);
            ZangiEngine.getInstance().getStorageService().deleteMessage(msg.getMsgId());
        }
        return conversationItem;
    }


    /**
     * Jid of the conversation the presenter shows, or null without a presenter or conversation.
     * messageRecived compares incoming chats against it.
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
     * Reads the time at the start of a group jid: "gid" is removed and the text up to the first
     * '-' is parsed as a long. If that number has more digits than the current millis, its last
     * five digits are dropped. Example: "gid12345678901234567-x" has 17 digits, so it becomes
     * 123456789012. A jid without '-' makes substring throw.
     */
    private static long getGroupCreatedDateFromJid(String jid, long date) {
        if (jid == null || TextUtils.isEmpty(jid)) {
            return date;
        }
        jid = jid.replace("gid", "");
        String group = jid.substring(0, jid.indexOf("-"));
        long createdDate = Long.parseLong(group);
        String currDate = String.valueOf(System.currentTimeMillis());
        if (group.length() > currDate.length()) {
            group = group.substring(0, group.length() - 5);
            createdDate = Long.parseLong(group);
        }
        return createdDate;
    }


    /**
     * Handles an incoming change_avatar event. A kicked conversation has its LEAVED and DELETED
     * states cleared first. When another member made the change, the cached avatar is removed,
     * listeners are told and the new avatar is downloaded. In every case the message text becomes
     * the localized description and is stored.
     */
    private void groupChangeAvatarRecive(Conversation conversation, boolean isMe,
                                         String memberName, ZangiMessage message) {

        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }

        if (!isMe) {
            conversation.removeGroupAvatar();
            broadcastGroupAvatarEvent(conversation);
            downloadGroupChatAvatars(conversation);
        }
        Log.i(TAG, "Group change_avatar gr_name=" + conversation.getZangiGroup().getFiledName());
        String displayMsg = isMe ? MainApplication.Companion.getMainContext().getString(R.string.you_changed_avatar) : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_changed_avatar), memberName);
        message.setMsg(displayMsg);
        mStorageService.updateMessage(message);
    }


    /**
     * Kotlin-style callback that sends the first message and ignores the second.
     */
    private Unit encryptAndSendMessageCallback(ZangiMessage zangiMessage, ZangiMessage originalZangiMessage) {
        sendMessageBytes(zangiMessage);
        return Unit.INSTANCE;
    }


    /**
     * A rename by another member takes the new name from msgInfo and stores it. Kicked states are
     * then cleared and GROUP_CHANGED is posted. When the group has no avatar file, the avatar
     * event is broadcast as well.
     */
    private void groupChangeNameRecive(boolean isMe, Conversation conversation, ZangiMessage message) {
        if (!isMe) {
            conversation.getZangiGroup().setFiledName(message.getMsgInfo());
            mStorageService.updatetGroupTable(conversation.getZangiGroup());
        }
        Log.i(TAG, "Group change_room grid=" + conversation.getZangiGroup().getFiledUid());

        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conversation);

        if (!conversation.isGroupAvatarExist()) {
            broadcastGroupAvatarEvent(conversation);
        }
    }


    /**
     * Handles a join event. When msgInfo mentions the current user and the chat has no
     * group_create entry yet, one is generated from this message first. For a join made by another
     * member, the new member is added as admin if the group is all-admin and as member otherwise,
     * stored, and announced. The text shown depends on who added whom: isMe means the user added
     * someone, and amKicked means the user was the one added.
     */
    private void groupJoinRecive(Conversation conversation, ZangiMessage message, boolean isMe,
                                 String memberName, String fromName, boolean amKicked) {
        if ((message.getMsgInfo()).contains(getUsername())) {
            if (!getStorageService().hasCreatedGroupMessage(conversation.getConversationJid())) {
                generateGroupMessage(message, conversation.getConversationJid(), MessageType.group_create);
            }
        }
        if (!isMe) {
            if (conversation.isKicked()) {
                // These calls pass false as the second argument, while the other group handlers
                // pass true.
                conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                conversation.removeGroupState(ZangiGroup.GroupState.DELETED, false);
            }

            MemberRole userRoomRole = conversation.getAdminState() == AdminState.ALL_ADMIN ? MemberRole.ADMIN : MemberRole.MEMBER;
            String userJid = message.getMsgInfo();
            String needRefresh = getUsername();
            // Avatars are downloaded only when the added member is exactly the current username.
            if ((userJid).equals(needRefresh)) {
                downloadGroupChatAvatars(conversation);
            }
            conversation.getZangiGroup().addMember(new ChatMember(userJid, userRoomRole));
            mStorageService.updatetGroupTable(conversation.getZangiGroup());

            if (presenter != null) {
                presenter.groupEvent(conversation, "com.example.messenger.GROUP_CHAT_JOIN_ROOM");
            }
            broadcastGroupEvent(conversation, "com.example.messenger.GROUP_CHAT_JOIN_ROOM");
            RoomManager.INSTANCE.membersChanged(conversation);
        }
        Log.i(TAG, "Group JOIN room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String displayMsg;
        if (isMe) {
            displayMsg = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_added), memberName);
        } else {
            if (amKicked) {
                displayMsg = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added_you), fromName);
                // When the user was the one added, the group info is requested so the local group
                // gets filled in.
                sendChatGroupINFOJson(conversation);
            } else {
                displayMsg = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added), fromName, memberName);
            }
        }
        message.setMsg(displayMsg);
        mStorageService.updateMessage(message);
    }


    private void groupKickRecive(boolean isMe, Conversation conversation, ZangiMessage message,
                                 Contact memberContact, boolean amKicked, String fromName) {
        if (!isMe) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            String needRefresh = message.getMsgInfo();
            // Only a kick made by another member changes the group here. If msgInfo contains the
            // user's own number, the conversation is marked LEAVED.
            if (needRefresh.contains(AppUserManager.INSTANCE.getUserNumber())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            mStorageService.updatetGroupTable(conversation.getZangiGroup());
            if (presenter != null) {
                presenter.groupEvent(conversation, "com.example.messenger.GROUP_CHAT_KICK_USER");
            }
            broadcastGroupEvent(conversation, "com.example.messenger.GROUP_CHAT_KICK_USER");
        }
        Log.i(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String displayName;
        String[] msgInfoKick = message.getMsgInfo().split("\\|");
        Contact contact;
        if (msgInfoKick.length > 1) {
            ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, msgInfoKick[1]);
            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            } else {
                contact = memberContact;
            }
        } else {
            ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(msgInfoKick[0], null);
            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            } else {
                contact = memberContact;
            }
        }

        if (contact != null) {
            displayName = contact.getName();
        } else {
            if (msgInfoKick.length > 1) {
                displayName = msgInfoKick[1];
                if (msgInfoKick[0].contains(getUsername())) {
                    amKicked = true;
                }
            } else {
                displayName = "+" + msgInfoKick[0];
                if (displayName.contains(getUsername())) {
                    amKicked = true;
                }
            }
        }
        // There are three texts: the user kicked someone, someone kicked the user, or one member
        // kicked another.
        String displayMsg = isMe ? String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_kicked), displayName) : (amKicked ? String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked_you), fromName) : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked), fromName, displayName));
        message.setMsg(displayMsg);
        mStorageService.updateMessage(message);
        RoomManager.INSTANCE.membersChanged(conversation);
    }


    /**
     * Called for ordinary messages in a conversation flagged as kicked; it clears LEAVED and
     * DELETED.
     */
    private void groupKickAckRecived(Conversation conversation) {
        conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
        conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
    }


    /**
     * Handles a leave event. A leave by another member removes that member, and msgInfo containing
     * the user's number marks the conversation LEAVED. The localized text is stored, and the
     * presenter, the broadcast and RoomManager are always told.
     */
    private void groupLeaveRecive(boolean isMe, ZangiMessage message, Conversation conversation, String fromName) {
        if (!isMe) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            String needRefresh = message.getMsgInfo();
            if (needRefresh.contains(AppUserManager.INSTANCE.getUserNumber())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            mStorageService.updatetGroupTable(conversation.getZangiGroup());
        }
        Log.i(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());

        String displayMsg = isMe ? MainApplication.Companion.getMainContext().getString(R.string.member_you_left) : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_left), fromName);
        message.setMsg(displayMsg);
        mStorageService.updateMessage(message);

        if (presenter != null) {
            presenter.groupEvent(conversation, "com.example.messenger.GROUP_CHAT_LEAVE_ROOM");
        }
        broadcastGroupEvent(conversation, "com.example.messenger.GROUP_CHAT_LEAVE_ROOM");
        RoomManager.INSTANCE.membersChanged(conversation);
    }


    /**
     * Builds the notification for a message. The display number is a fixed label for one fixed
     * sender, the first name for messages whose msgInfo is "NOTIFICATION", and the sender number
     * with '+' otherwise. Group notifications take name, jid and number from the stored
     * conversation, or empty strings when none is stored. Media types replace the text with a
     * localized label; for example, a GIF image shows the GIF label.
     */
    private MsgNotification getMessageNotification(ZangiMessage zangiMessage) {
        String displayNumber;
        if (zangiMessage.getFrom().equalsIgnoreCase("12345678905") || zangiMessage.getFrom().equalsIgnoreCase("+12345678905")) {
            displayNumber = "Example Messenger";
        } else if (zangiMessage.getMsgInfo() != null && zangiMessage.getMsgInfo().equals("NOTIFICATION")) {
            displayNumber = zangiMessage.getFirstName();
        } else {
            displayNumber = ZangiEngineUtils.getNumberFromJidWithPlus(zangiMessage.getFrom());
        }

        MsgNotification n = new MsgNotification();
        n.setTimesTamp(zangiMessage.getTime());

        n.setRealMessage(zangiMessage);
        if (zangiMessage.getConversationType() == MessageConversationType.GROUP_CHAT) {
            Conversation conversation = getStorageService().getConversationItemByChat(zangiMessage.getChat());
            n.setGroup(true);
            if (conversation != null) {
                n.setDisplayName(conversation.getName());
                n.setJid(conversation.getConversationJid());
                n.setDisplayNumber(conversation.getDisplayNumber());
            } else {
                n.setDisplayName("");
                n.setJid("");
                n.setDisplayNumber("");
            }
        } else {
            n.setGroup(false);
            n.setJid(zangiMessage.getFrom());
            // A display number that does not parse as a long, such as the fixed label or a first
            // name, is shown as it is. A numeric one is resolved to a contact name or an email.
            if (ZangiStringUtils.parseLong(displayNumber, -1) == -1) {
                n.setDisplayName(displayNumber);
            } else {
                n.setDisplayName(getNotificationDisplayName(displayNumber, zangiMessage.getEmail()));
                n.setDisplayEmail(zangiMessage.getEmail());
            }
            n.setDisplayNumber(displayNumber);
        }
        // These setters run for every message and overwrite the values set in the branches above.
        // Every notification therefore ends with the message's email and the display number chosen
        // at the top.
        n.setDisplayEmail(zangiMessage.getEmail());
        n.setDisplayNumber(displayNumber);
        n.setMessage(zangiMessage.getMsg());
        switch (zangiMessage.getMessageType()) {
            case location:
                n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_location_message));
                break;
            case contact:
                n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.contact_message));
                break;
            case image:
            case thumb_image:
                if (zangiMessage.isGif()) {
                    n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_gif_message));
                } else {
                    n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_image_message));
                }
                break;
            case voice:
                n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_audio_message));
                break;
            case video:
            case thumb_video:
                n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_video_message));
                break;
            case sticker:
                n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_sticker));
                break;
            case file:
                n.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_file_message));
                break;
            default:
                break;
        }
        return n;
    }


    /**
     * Returns a stored contact's non-empty name first, then the email when email display is turned
     * on, and the number otherwise.
     */
    private String getNotificationDisplayName(String displayNumber, String email) {
        Contact contact = null;
        ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(displayNumber, email);
        if (contactNumber != null)
            contact = contactNumber.getFirstContact();

        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }

        if (!TextUtils.isEmpty(email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            return email;
        }

        return displayNumber;
    }


    /**
     * Linear search by jid that returns the first list whose notification jid matches, or null.
     * Group notifications without a stored conversation all have jid "".
     */
    private List<ZangiMessage> getMessagesListFromNotificationMap(Map<MsgNotification, List<ZangiMessage>> map,
                                                                  String jid) {
        for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : map.entrySet()) {
            if (entry.getKey().getJid().equals(jid)) {
                return entry.getValue();
            }
        }
        return null;
    }


    private Boolean isOneNotification(List<ZangiMessage> values) {
        return values.size() == 1;
    }


    private void resendAfterNetworkChange() {
        startResendingThreads();
    }


    /**
     * Re-sends each stored pending message whose transfer has not failed. The conversation must
     * exist, be created and be active, and MessagingService must not already hold a pending entry
     * with that id, so a queued message is not queued twice.
     */
    private void resendPendingMessagesTask() {
        List<ZangiMessage> msgList = getStorageService().getPendingMessages();
        for (ZangiMessage msg : msgList) {
            if (msg.isMessageTransferStatusFaild()) {
                continue;
            }
            Conversation conv = getStorageService().getConversationItemByChat(msg.getChat());

            if (conv != null && conv.isGroupCreated() && conv.isActive() && (msg.getMsgId() != null) && !MessagingService.INSTANCE.isPendingExist(msg.getMsgId())) {
                sendMessagePacket(msg, msg.getTo());
            }
        }
    }


    /**
     * Sends a message directly through the native layer on the calling thread, without the Pending
     * queue that sendMessageBytes uses. It resolves the conversation, sets the chat type,
     * recipient and sender email, prepares the thumbnail, and serializes the message as UTF-8
     * JSON. Outgoing SMS use a separate native call with no thumbnail. Any exception is logged and
     * swallowed.
     */
    private void sendChildMessageBytesTask(ZangiMessage message) {
        try {
            Long id = message.getConvId();
            Conversation conversation = mStorageService.getConversationItemById(id);
            message.setConversation(conversation);

            // A missing conversation for a message with no parent deletes the message. The
            // exception thrown here ends the method through the catch below.
            if (conversation == null && message.getParentId() < 1) {
                ZangiEngine.getInstance().getStorageService().deleteMessage(message.getMsgId());
                throw new Exception("NO SUCH CONVERSATION id=" + id);
            }

            if (conversation.isGroup()) {
                message.setZGroup(conversation.getZangiGroup());
                message.setConversationType(MessageConversationType.GROUP_CHAT);
            } else {
                message.setConversationType(MessageConversationType.SINGLE_CHAT);
            }


            String to = ZangiEngineUtils.getNumberFromJid(conversation.getConversationJid());
            message.setTo(to);
            message.setEmail(getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
            byte[] thumbnailData = null;

            // Thumbnail choice when thumbnails are enabled: an already encrypted thumbnail comes
            // first. Otherwise, when sending by path, the GIF thumbnail or the byte data is used.
            // Otherwise a GIF gets a compressed thumbnail placed in msgInfo and no separate bytes
            // are sent.
            if (Constants.IS_THUMBNAIL_ENABLED) {
                if (message.getEncryptThumbnailData() != null) {
                    thumbnailData = message.getEncryptThumbnailData();
                } else {
                    if (Constants.SEND_REQUEST_BY_ZANGI_PATH) {
                        thumbnailData = message.isGif() ? message.getGifThumb() : message.getByteData();
                    } else {
                        if (message.isGif()) {
                            String msgInfo = ZangiFileUtils.compressThumbnailForMsgInfo(message);
                            message.setMsgInfo(msgInfo);
                        }
                    }
                }
            }

            byte[] data = message.toJson().getBytes(Charset.forName("UTF-8"));

            if (message.isOutgoingSMS()) {
                ProjectWrapper.sendOutSms(data);
                Log.i(TAG, "isOutgoinSMS " + message.isOutgoingSMS());
            } else {
                ProjectWrapper.sendMessage(data, thumbnailData);
                Log.i(TAG, "MSG -> send" + message.getMsgId());
            }

        } catch (Exception e) {
            Log.e(TAG, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
        }
    }


    /**
     * Same order as in sendChildMessageBytesTask but without the configuration checks: encrypted
     * thumbnail, then GIF thumbnail, then byte data.
     */
    private byte[] getThumbnailForSend(ZangiMessage zangiMessage) {
        if (zangiMessage.getEncryptThumbnailData() != null) {
            return zangiMessage.getEncryptThumbnailData();
        } else {
            if (zangiMessage.isGif()) {
                return zangiMessage.getGifThumb();
            }
        }
        return zangiMessage.getByteData();
    }


    /**
     * Null when no email is configured. The group senders then fall back to the username.
     */
    private String getUserEmail() {
        return getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }


    /**
     * Never returns null; a missing username comes back as "". The contains checks elsewhere then
     * match any string, because every string contains "".
     */
    private String getUsername() {
        String username = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        return username == null ? "" : username;
    }


    // true while more than 10 MB of internal memory would stay free after the file
    private boolean memoryFullOrNot(Context context, ZangiMessage msg) {
        // Example: 15 MB free and a 6 MB file leave 9 MB, which is under 10 MB, so this returns
        // false and callers report memory as full. A missing file has length 0.
        long mRequiredSpace = new File(msg.getFilePath()).length();
        return ZangiFileUtils.getAvailableInternalMemorySize() - mRequiredSpace > (10 * 1024 * 1024);
    }


    /**
     * Posts the change both as a single update and as a list update, keyed by chat jid, then lets
     * the presenter refresh the row. The String overload below sends the same events without the
     * seen flag and without the presenter.
     */
    private void notifyMessageStatusChanged(ZangiMessage msg) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("jid", msg.getChat());
        userInfo.put("msgId", msg.getMsgId());
        userInfo.put("status", msg.getStatus().getValue());
        userInfo.put("seen", msg.isSeen());
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MESSAGE_STATUS_CHANGED, userInfo);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MESSAGE_STATUS_CHANGED_LIST, userInfo);
        if (presenter != null) {
            presenter.updateMessageStatus(msg);
        }
    }


    /**
     * Applies a stored incoming group message to group state; single chats are skipped. When the
     * group has no name, INFO_NEEDED is persisted, info is requested, avatars are downloaded and
     * the conference state is checked. The sender name comes from contacts, then the profile's
     * first and last name, then the email or "+" plus the number without the configured prefix.
     * The message type then selects the leave, join, rename, avatar or kick handler. Any other
     * message in a kicked conversation clears the kicked states.
     */
    private void processGroupMessage(ZangiMessage msg) {
        String s = null;
        boolean isMeLeft = false;
        boolean isMeGrJoined = false;
        if (msg.getConversationType().equals(MessageConversationType.GROUP_CHAT)) {
            String conversationJid = msg.getChat();
            Conversation zangiConversation = mStorageService.getConversationItemByChat(conversationJid);
            if (zangiConversation.getZangiGroup() != null) {
                s = zangiConversation.getZangiGroup().getFiledName();
            }
            if ((s == null || s.equals("")) && zangiConversation.getZangiGroup() != null) {
                ZangiGroup group = zangiConversation.getZangiGroup();
                Log.i(TAG, "Group INFO needed gr_name=" + group.getFiledUid());
                group.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
                mStorageService.updatetGroupTable(group);
                sendChatGroupINFOJson(zangiConversation);
                downloadGroupChatAvatars(zangiConversation);
                ConferenceManager.INSTANCE.checkGroupExist(msg, group);
            }
            // isMeLeft is true whenever the sender contains the username, for every message type,
            // not only for leave.
            if (msg.getFrom() != null) {
                isMeLeft = msg.getFrom().contains(getUsername());
            }
            // The user's own leave still notifies listeners, and processing stops here when at
            // most one member remains.
            if (isMeLeft && msg.getMessageType() == MessageType.leave) {
                broadcastGroupEvent(conversationJid, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM");
                Conversation conversation = mStorageService.getConversationItemByChat(conversationJid);
                if (this.presenter != null) {
                    this.presenter.groupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM");
                }
                if (conversation.getZangiGroup().getAllMembers().size() <= 1) {
                    return;
                }
            } else if (isMeLeft && msg.getMessageType() == MessageType.text) {
                return;
            }
            Contact contact = null;
            ContactNumber number = ZangiEngine.getInstance().getStorageService().getContactNumber(msg.getFrom(), msg.getEmail());
            if (number != null) {
                contact = number.getFirstContact();
            }
            String tmpName = "";
            if (contact != null) {
                tmpName = contact.getDisplayName();
            } else {
                Profile msgSenderProfile = ZangiEngine.getInstance().getZangiProfileService().getUserProfile(msg.getFrom());
                if (msgSenderProfile == null) {
                    tmpName = TextUtils.isEmpty(msg.getEmail()) ? ("+" + msg.getFrom().replace(ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()), "")) : msg.getEmail();
                } else {
                    if (!ZangiStringUtils.isNullOrEmpty((msgSenderProfile.getFirstName())) && !ZangiStringUtils.isNullOrEmpty(msgSenderProfile.getLastName())) {
                        tmpName = msgSenderProfile.getFirstName() + " " + msgSenderProfile.getLastName();
                    } else if (!ZangiStringUtils.isNullOrEmpty(msgSenderProfile.getFirstName())) {
                        tmpName = msgSenderProfile.getFirstName();
                    } else {
                        tmpName = TextUtils.isEmpty(msg.getEmail()) ? ("+" + msg.getFrom().replace(ProjectWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()), "")) : msg.getEmail();
                    }
                }
            }

            // For joins, s becomes the added member's label: the contact's email or display name,
            // or else the raw email or "+number". isMeGrJoined is set only when no contact is
            // stored and the number contains the username.
            if (msg.getMessageType() == MessageType.join) {
                String[] tmp = msg.getMsgInfo().split("\\|");

                if (tmp.length > 1) {
                    Contact memberContact = null;
                    ContactNumber memberNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, tmp[1]);
                    if (memberNumber != null)
                        memberContact = memberNumber.getFirstContact();
                    if (memberContact == null) {
                        s = tmp[1];
                        isMeGrJoined = tmp[0].contains(getUsername());
                    } else {
                        // get(0) assumes that a contact found this way has at least one number.
                        ContactNumber firstNumber = memberContact.getContactNumbers().get(0);
                        s = TextUtils.isEmpty(firstNumber.getEmail()) ? memberContact.getDisplayName() : String.valueOf(firstNumber.getEmail());
                    }
                } else {
                    Contact memberContact = null;
                    ContactNumber memberNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(tmp[0], null);
                    if (memberNumber != null)
                        memberContact = memberNumber.getFirstContact();
                    if (memberContact == null) {
                        s = "+" + tmp[0];
                        isMeGrJoined = s.contains(getUsername());
                    } else {
                        ContactNumber firstNumber = memberContact.getContactNumbers().get(0);
                        s = TextUtils.isEmpty(firstNumber.getEmail()) ? memberContact.getDisplayName() : String.valueOf(firstNumber.getEmail());
                    }
                }
            }


            if (msg.getMessageType() == MessageType.leave) {
                groupLeaveRecive(isMeLeft, msg, zangiConversation, tmpName);
            } else if (msg.getMessageType() == MessageType.join) {
                groupJoinRecive(zangiConversation, msg, isMeLeft, s, tmpName, isMeGrJoined);
            } else if (msg.getMessageType() == MessageType.changename) {
                groupChangeNameRecive(isMeLeft, zangiConversation, msg);
            } else if (msg.getMessageType() == MessageType.change_avatar) {
                groupChangeAvatarRecive(zangiConversation, isMeLeft, tmpName, msg);
            } else if (msg.getMessageType() == MessageType.kick) {
                // isMeGrJoined is only assigned in the join branch, so it is false here.
                // groupKickRecive works out amKicked itself.
                groupKickRecive(isMeLeft, zangiConversation, msg, contact, isMeGrJoined, tmpName);
            } else if (zangiConversation.isKicked()) {
                groupKickAckRecived(zangiConversation);
            }
        }
    }


    /**
     * Posts CONVERSATION_CHANGED for the chat with the update-position flag set, then hands the
     * message to the presenter.
     */
    private void receivedMessage(ZangiMessage mess) {
        Intent i = new Intent();
        i.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", mess.getChat());
        i.putExtra("com.voltamovement.org.voltasecurecommunications.c_update_position", true);

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, i);

        if (this.presenter != null) {
            this.presenter.messageRecived(mess);
        }
    }


    /**
     * Writes inline voice bytes to the message's file path, puts the duration read from that file
     * into the message text and marks the transfer done. Missing voice data marks the transfer
     * failed. Nothing is stored here.
     */
    private void reciveSignalingVoice(ZangiMessage message) {
        if (message.getVoiceData() == null) {
            message.changeTransferStatus(MessageTransferStatus.transferFailed);
            return;
        }
        byte[] bytes = message.getVoiceData();
        String fileName = PathManager.INSTANCE.getMessagePath(message);
        ZFileManager.INSTANCE.createFile(fileName, bytes);
        Long duration = VoiceDuration.INSTANCE.getDuration(fileName);
        message.setMsg(duration.toString());
        message.changeTransferStatus(MessageTransferStatus.transferDone);

    }


    /**
     * Replaces a conversation's group with one built from the server's info, keeping the sync
     * profile, state set and id, and saves the member permission settings. The conversation is
     * returned unchanged when none is stored for the room. If the info does not list the user, the
     * group is marked LEAVED when it has a name and DELETED otherwise. Otherwise the group is
     * stored and, only when the store succeeds, attached to the conversation.
     */
    private Conversation recivedGroupInfo(SignalingGroupInfo event, Boolean isNotifyAvatar) {
        String roomUid = event.getRoomUid();

        Conversation conv = mStorageService.getConversationItemByChat(roomUid);
        if (conv == null || conv.getConversationJid() == null) {
            return conv;
        }
        String oldGroupNme = conv.getConversationGroupName();
        ZangiGroup group = new ZangiGroup(event);
        group.setSyncProfile(conv.getConversationSyncProfile());
        group.removeFromStateSet(ZangiGroup.GroupState.INFO_NEEDED);
        group.setStateInt(conv.getZangiGroup().getStateSet());
        group.setFiledId(conv.getGroupId());
        MemberConfigurationDAO configurationDAO = MemberConfigurationDAO.INSTANCE;
        MemberConfiguration configuration = configurationDAO.getByJid(conv.getConversationJid());
        // A missing configuration row is inserted empty first, so the update below always has a
        // row to change.
        if (configuration == null) {
            configuration = new MemberConfiguration();
            configurationDAO.insert(configuration, conv.getConversationJid());
        }
        configuration.setAdminState(AdminState.Companion.valueOf(event.getAllAdmins()));
        configuration.setAddMember(MemberConfigeState.Companion.valueOf(event.getMemberAddMember()));
        configuration.setEditName(MemberConfigeState.Companion.valueOf(event.getMemberEditName()));
        configuration.setEditPhoto(MemberConfigeState.Companion.valueOf(event.getMemberEditAvatar()));
        configuration.setConversationId(conv.getConversationJid());
        group.setConfiguration(configuration);
        configurationDAO.update(configuration);
        Log.i(TAG, "Group INFO RECEIVED needed gr_name=" + group.getFiledName());
        if (group.getMe() == null) {
            if (group.getFiledName() != null && !group.getFiledName().equals("")) {
                conv.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            } else {
                conv.changeGroupState(ZangiGroup.GroupState.DELETED, false);
            }
            mStorageService.updatetGroupTable(conv.getZangiGroup());
        } else {
            ConferenceManager.INSTANCE.checkRecentUpdate(group);
            boolean isInserted = mStorageService.updatetGroupTable(group);
            if (isInserted) {
                conv.setZangiGroup(group);
                // With isNotifyAvatar, GROUP_CHANGED is posted, and a renamed group without an
                // avatar file also gets the avatar event.
                if (isNotifyAvatar) {
                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conv);
                    if (!conv.isGroupAvatarExist() && !conv.getConversationGroupName().equals(oldGroupNme)) {
                        broadcastGroupAvatarEvent(conv);
                    }
                }
            }
        }
        return conv;
    }


    /**
     * Asks the presenter to swap the row of one message id for another in the same chat.
     */
    private void replaceMessage(ZangiMessage which, ZangiMessage with) {
        if (this.presenter != null) {
            this.presenter.replaceMessage(which.getChat(), which.getMsgId(), with.getMsgId());
        }
    }


    private void sendAddMember(Conversation conv, ChatMember mem) {
        ZangiMessage mess = new ZangiMessage();

        mess.setTo(conv.getZangiGroup().getFiledUid());
        mess.setChat(conv.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            mess.setFrom(getUsername());
        } else {
            mess.setFrom(getUserEmail());
        }

        String memJid = ZangiEngineUtils.getNumberFromJid(mem.getMemberJid());
        mess.setMsgInfo(!TextUtils.isEmpty(mem.getMemberEmail()) ? memJid + "|" + mem.getMemberEmail() : memJid);
        mess.setIncoming(false);
        mess.setGroup(true);
        mess.setMessageType(MessageType.join);
        long time = System.currentTimeMillis();
        mess.setTime(time);
        mess.setMsgId("msgId" + String.valueOf(time));

        storeOutgoingMessage(mess, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(mess, mess.getTo());
        addToChat(mess);
        Log.info("GROUP_SENDING ", "sendAddMember, msg ", mess.toString());
    }


    /**
     * Rename message carrying the new name in msgInfo. It follows the same sender rule and the
     * same store, send, show order as sendAddMember.
     */
    private void sendChangeGroup(Conversation conv, ZangiGroup group) {
        ZangiMessage mess = new ZangiMessage();
        mess.setTo(conv.getZangiGroup().getFiledUid());
        mess.setChat(conv.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            mess.setFrom(getUsername());
        } else {
            mess.setFrom(getUserEmail());
        }
        mess.setMsgInfo(group.getFiledName());
        mess.setIncoming(false);
        mess.setGroup(true);
        mess.setMessageType(MessageType.changename);
        long time = System.currentTimeMillis();
        mess.setTime(time);
        mess.setMsgId("msgId" + String.valueOf(time));

        storeOutgoingMessage(mess, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(mess, mess.getTo());
        addToChat(mess);
        Log.info("GROUP_SENDING ", "sendChangeGroup, msg ", mess.toString());
    }


    /**
     * Asks the server to change the avatar, sending the room uid, the avatar size and the title.
     */
    private void sendChangeGroupAvatarJson(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        json.setAvatarSize(conversation.getZangiGroup().getAvatarSize());
        json.setTitle(conversation.getZangiGroup().getFiledName());
        ProjectWrapper.sendChangeGroupAvatar(ZangiGroupChatJson.toJsonString(json));
    }


    /**
     * Rename request for the server. GroupCheckThread repeats it while NAME_CHANGED is set, and
     * groupChangeNameResult clears that state.
     */
    private void sendChangeGroupNameJson(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        json.setTitle(conversation.getZangiGroup().getFiledName());
        ProjectWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(json));
    }


    /**
     * Requests group info only when a group is present; a null JSON string sends nothing.
     */
    private void sendChatGroupINFOJson(Conversation conversation) {
        if (conversation != null && conversation.getZangiGroup() != null) {
            String jsonString = ZangiGroup.toGroupInfoJsonObj(conversation.getZangiGroup()).toJsonString();
            if (jsonString != null) {
                Log.info("GROUP_SENDING ", "sendChatGroupINFOJson, json ", jsonString);
                ProjectWrapper.sendChatGroupINFO(jsonString);
            }
        }
    }


    /**
     * Each call runs sendChildMessageBytesTask on a new thread.
     */
    private void sendChildMessageBytes(final ZangiMessage zangiMessage) {
        new Thread(() -> sendChildMessageBytesTask(zangiMessage), "sendMessageBytes Thread").start();
    }


    /**
     * Create request, sent by sendCreateGroup and re-sent by GroupCheckThread while GROUP_CREATED
     * is in the state set. createGroupResult and createdGroup remove that state.
     */
    private void sendGroupCreateJson(Conversation conversation) {
        String jsonString = ZangiGroup.toJsonObjForCreateGroup(conversation.getZangiGroup()).toJsonString();
        Log.info("GROUP ", "sendGroupCreateJson : ", jsonString, ", zangiConversation: " + conversation);
        ProjectWrapper.sendCreateGroup(jsonString);

    }


    /**
     * Invite request for the whole group, repeated by GroupCheckThread while MEMBER_ADDED is set.
     */
    private void sendJoinToGroupJson(ZangiGroup group) {
        ProjectWrapper.sendInviteMembersToJoinGroup(ZangiGroupChatJson.toJsonString(ZangiGroup.toJsonObj(group)));
    }


    /**
     * Kick message built like sendAddMember, with the same "number|email" msgInfo and the same
     * store, send, show order.
     */
    private void sendKickMember(Conversation conv, ChatMember mem) {
        ZangiMessage mess = new ZangiMessage();

        mess.setTo(conv.getZangiGroup().getFiledUid());
        mess.setChat(conv.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            mess.setFrom(getUsername());
        } else {
            mess.setFrom(getUserEmail());
        }

        String memJid = ZangiEngineUtils.getNumberFromJid(mem.getMemberJid());
        mess.setMsgInfo(!TextUtils.isEmpty(mem.getMemberEmail()) ? memJid + "|" + mem.getMemberEmail() : memJid);
        mess.setIncoming(false);
        mess.setGroup(true);
        mess.setMessageType(MessageType.kick);
        long time = System.currentTimeMillis();
        mess.setTime(time);
        mess.setMsgId("msgId" + String.valueOf(time));

        storeOutgoingMessage(mess, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(mess, mess.getTo());
        addToChat(mess);

        Log.info("GROUP_SENDING ", "sendKickMember, msg ", mess.toString());
    }


    /**
     * Kick request built from a temporary group that holds only the member to remove.
     */
    private void sendKickUserGroupJson(ChatMember memberToKick) {
        ZangiGroup group = new ZangiGroup();
        group.setFiledUid(memberToKick.getGroupUid());
        group.addMember(new ChatMember(memberToKick.getMemberJid(), MemberRole.ADMIN));

        ProjectWrapper.sendKickMemberFromGroup(ZangiGroupChatJson.toJsonString(ZangiGroup.toJsonObj(group)));
    }


    /**
     * Leave request carrying only the room uid. GroupCheckThread repeats it while MEMBER_REMOVED
     * is set, and groupLeaveResult clears that state.
     */
    private void sendLeaveGroupJson(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        String jsonString = ZangiGroupChatJson.toJsonString(json);
        Log.info("GROUP ", "sendLeaveGroup Json : ", jsonString, ", conversation: " + conversation);
        ProjectWrapper.sendLeaveFromGroup(jsonString);
    }


    /**
     * Final step for queued sends. It resolves the conversation, sets the chat type, recipient and
     * sender email, and registers the message with MessageCalculation. It then wraps the message
     * as a Pending and adds it to MessagingService's queue. It stops silently when there is no
     * conversation or the group is not created yet, and exceptions are logged.
     */
    private void sendMessageBytes(final ZangiMessage message) {
        try {
            Conversation zangiConversation = getConversationForSendMessageOrDeleteMessage(message);

            if (zangiConversation == null) {
                return;
            }
            setSyncProfileTypeToMessage(message, zangiConversation);
            message.setTo(ZangiEngineUtils.getNumberFromJid(zangiConversation.getConversationJid()));

            message.setEmail(getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
            if (message.getMsgId() != null) {
                MessageCalculation.Companion.getCalculationObject(message.getMsgId(), message, true);
            }
            if (!canSendMessage(message)) {
                return;
            }

            // The Pending holds a map form of the message, the queue time and the id. The fourth
            // argument is false only for outgoing SMS.
            Pending pending = new Pending(message.toMap(), System.currentTimeMillis(), message.getMsgId(), !message.isOutgoingSMS(), PendingMessageType.message, PendingType.none);
            MessagingService.INSTANCE.addMessageToQueue(pending);
        } catch (Exception e) {
            Log.e(TAG, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
        }
    }


    /**
     * Group conversations also attach their group to the message; a null conversation leaves the
     * message unchanged.
     */
    private void setSyncProfileTypeToMessage(ZangiMessage message, Conversation conversation) {
        if (conversation == null) {
            return;
        }
        if (conversation.isGroup()) {
            message.setZGroup(conversation.getZangiGroup());
            message.setConversationType(MessageConversationType.GROUP_CHAT);
        } else {
            message.setConversationType(MessageConversationType.SINGLE_CHAT);
        }
    }


    /**
     * Requires conversationManager to be set.
     */
    private void showNotification(ZangiMessage message) {
        MsgNotification msgNotification = getMessageNotification(message);
        conversationManager.showNotification(msgNotification, message);
    }


    /**
     * Groups messages in arrival order. Each message joins the list whose notification jid equals
     * its chat, or starts a new list keyed by its own notification. Example: chats A, B, A give
     * two lists, with two messages under A, when each notification's jid equals its chat.
     */
    private HashMap<MsgNotification, List<ZangiMessage>> sortMessagesByConversationId(List<ZangiMessage> messages) {
        HashMap<MsgNotification, List<ZangiMessage>> collections = new HashMap<MsgNotification, List<ZangiMessage>>();
        for (int i = 0; i < messages.size(); i++) {
            ZangiMessage message = messages.get(i);
            String fromuid = message.getChat();
            List<ZangiMessage> msgList = getMessagesListFromNotificationMap(collections, fromuid);

            if (msgList != null) {
                msgList.add(message);
            } else {
                createNewNotificationGroup(message, collections);
            }
        }

        return collections;
    }


    /**
     * Skipped while an audio or video session is active. The online status is sent again when an
     * earlier attempt was deferred (sendUserStatus sets DELIVERED_ONLINE_STATUS while
     * unregistered). Then MessagingService resends its queue.
     */
    private void startResendingThreads() {
        if (AVSession.hasActiveSession()) {
            return;
        }

        boolean isOnlineStatusEnabled = getStorageService().getBooleanSetting("DELIVERED_ONLINE_STATUS", false);
        if (isOnlineStatusEnabled) {
            sendUserStatus();
        }

        MessagingService.INSTANCE.resend();
    }


    /**
     * Run by start. Each undelivered file message that has not already failed is marked
     * transferFailed and stored.
     */
    private void startReworkMessageFiles() {
        List<ZangiMessage> messages = getStorageService().getUndeliveredFiles();

        for (ZangiMessage message : messages) {
            // Drop messages that have no chat.
            if (message.getChat().equals("")) {
                ZangiEngine.getInstance().getStorageService().deleteMessage(message.getMsgId());
                continue;
            }

            if (message.isFileMessage()) {
                if (!message.isMessageTransferStatusFaild()) {
                    message.setTransferStatus(MessageTransferStatus.transferFailed);
                    getStorageService().updateMessageTransferStatus(message);
                    Log.e(TAG, "faild -> 3");
                }
            }
        }
    }


    /**
     * Posts CREATE_TRANSFER_ID with the message id and the new transfer id, then passes the chat
     * jid and the message to the presenter.
     */
    private void tarnsferIdCreated(ZangiMessage message, String fromJid) {
        Log.d(TAG, "tarnsferIdCreated msgId = " + message.getMsgId() + "relId = " + message.getRel());
        Intent i = new Intent();
        i.putExtra("msgId", message.getMsgId());
        i.putExtra("trId", message.getFileTransferId());
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CREATE_TRANSFER_ID, i);

        if (this.presenter != null) {
            this.presenter.tarnsferIdCreated(fromJid, message);
        }
    }


  /**
   * broadcastMediaState forwards only the three compression states to mediaFileConvert. Other
   * states, including the UPLOADING that UploadEventCallback passes, produce no call.
   */
  public enum MediaFileState {
    COMPRESSING,
    COMPRESSED,
    UPLOADING,
    DOWNLOADING,
    UPLOADED,
    DOWNLOADED,
    COMPRESS_FAILED,
    DOWNLOAD_FAILED,
    UPLOAD_FAILED
  }


    /**
     * Keeps the in-memory last message of the conversation in step when the changed message is
     * that last message; any other message leaves the conversation untouched.
     */
    private void updateConversationLastMessageForMessageStatusIfNeeded(ZangiMessage message) {
        Conversation conv = ZangiEngine.getInstance().getStorageService().getConversationItemByChat(message.getChat());
        if (conv != null && conv.getZangiMessages() != null && conv.getZangiMessages().getMsgId() != null && conv.getZangiMessages().getMsgId().equals(message.getMsgId())) {
            conv.setZangiMessages(message);
        }
    }


    /**
     * MessagingService recomputes the unread count for the message's conversation, then the
     * overload below has storage persist it.
     */
    private void updateConversationUnreadMessageCount(ZangiMessage msg) {
        Conversation conversation = mStorageService.getConversationItemByChat(msg.getChat());
        MessagingService.INSTANCE.setConversationUnreadMessagesCount(msg,conversation);
        updateConversationUnreadMessageCount(conversation);
    }


    @Override
    public void addToChat(ZangiMessage msg) {
        if (msg != null) {
            IConversationPresenter presenter = this.presenter;
            if (presenter != null) {
                presenter.messageSent(msg);
            }
        }

        if (msg != null) {
            Intent intent = new Intent();
            intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", msg.getChat());

            intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_update_position", true);

            MainApplication.Companion.getMainContext().sendBroadcast(intent);

            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED,
                    intent);
        }
    }


    @Override
    public Bitmap blureImage(Bitmap bitmap, int radius) {
        ProjectWrapper.blurBitmap(bitmap, radius, 1, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
        Log.i(TAG, "ejrgkhegij");
        return bitmap;
    }


    public void broadcastMediaState(int progress, MediaFileState _state, String msgId, long convId) {
        switch (_state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                mediaFileConvert(_state, progress, msgId, convId);
                break;
        }
    }


    @Override
    public boolean cancel(int _id) {
        if (messageFileTransferServiceImpl.cancel(_id)) {
            return true;
        }
        return false;
    }


    @Override
    public boolean cancelUploadProcess(ZangiMessage message) {
        if (message != null) {
            if (message.getMsgId() != null) {
                MessageTransferStatus status = MessageTransferStatus.transferCancel;
                if (message.isIncoming()) {
                    status = MessageTransferStatus.transferFailed;
                }
                FileTransferManager.INSTANCE.cancelTransfer(message.getMsgId(), status);
            }
            if (messageFileTransferServiceImpl.cancel(message.getFileTransferId())) {
                message.setFileTransferId(0);
                return true;
            }
        }
        return false;
    }


    @Override
    public void checkGroups() {
        if (!isStarted.get()) {
            return;
        }
        new GroupCheckThread().start();
    }


    @Override
    public ZangiMessage cloneMessage(ZangiMessage message) {
        ZangiMessage msg = new ZangiMessage();
        msg.setMsg(message.getMsg());
        msg.setMsgId("msgId" + String.valueOf(System.currentTimeMillis() + 1));
        msg.setConvId(-1);
        msg.setIncoming(message.isIncoming());
        msg.setChat(null);
        msg.setRel(message.getMsgId());
        msg.setMsgInfo(message.getMsgInfo());
        msg.setReplyMessage(message.getReplyMessage());
        msg.setAspectRatio(message.getAspectRatio());
        msg.setByteData(message.getByteData());
        msg.setExt(message.getExt());
        msg.setFileDescription(message.getFileDescription());
        if (message.getMessageType() == MessageType.image) {
            if (message.isGif()) {
                msg.setExtra(message.getExtra());
            } else {
                msg.setExtra(message.getFilePath());
            }
        } else {
            msg.setExtra(message.getExtra());
        }
        msg.setStatus(MessageStatus.seen);
        msg.setFilePath(message.getFilePath());
        msg.setEdited(message.isEdited());
        msg.setImageUrl(message.getImageUrl());
        msg.setFileRemotePath(message.getFileRemotePath());
        msg.setZangiMessageInfo(message.getZangiMessageInfo());
        msg.setZangiFileInfo(message.getZangiFileInfo());
        msg.setTime(message.getTime());
        msg.setFrom(message.getFrom());
        msg.setMessageType(message.getMessageType());
        return msg;
    }


    @Override
    public void configureFile(final ZangiMessage fileMsg) {
        if (!memoryFullOrNot(MainApplication.Companion.getMainContext(), fileMsg)) {
            if (getPresenter() != null) {
                getPresenter().memoryIsFull();
            }
            return;
        }
        fileMsg.setFrom(getUsername());
        try {
            String filePath = fileMsg.getFilePath();
            if (fileMsg.getMessageType() == MessageType.image) {
                String imageName = fileMsg.getMsgId() + fileMsg.getFileName();
                ZangiFileUtils.scaleImageForSendingFile(MainApplication.Companion.getMainContext(), fileMsg, imageName);
                fileMsg.createThumbnails();
            }
            if (fileMsg.getMessageType() == MessageType.video) {
                fileMsg.createThumbnails();
            }
            File temFile = new File(fileMsg.getTmpFilePath());
            long fileLength = temFile.length();
            // Fall back to the original file when no scaled temp file was produced
            long fileSize = fileLength == 0 ? new File(filePath).length() : fileLength;
            fileMsg.setFileSize(fileSize);

            fileMsg.setExtra(filePath);
            // Example: sender 123 and id msgId5 give the remote path "123/msgId5".
            fileMsg.setFileRemotePath(fileMsg.getFrom() + "/" + fileMsg.getMsgId());
            String sentMessageInfo = ZangiFileUtils.compressThumbnailForMsgInfo(fileMsg);
            // A null compressed thumbnail is treated as a missing file and ends in the catch
            // below.
            if (sentMessageInfo == null) {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
            if (Constants.SEND_REQUEST_BY_ZANGI_PATH) {
                sentMessageInfo = "";
                fileMsg.setMsgInfo(sentMessageInfo);
            } else {
                fileMsg.setMsgInfo(sentMessageInfo);
            }
            fileMsg.setTransferStatus(MessageTransferStatus.transferCompress);
            fileMsg.setLiveDuration(createAndGetLiveDuration(fileMsg.getMsgId()));

        } catch (Exception e) {
            fileLoadingFailed(fileMsg);
            Log.e(TAG, "faild -> 4");
            Log.e(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }


    @Override
    public synchronized void connect() {
        if (!isStarted.get()) {
            return;
        }
        Log.i(TAG, "MessagingService, connecting");
    }


    @Override
    public LiveDuration createAndGetLiveDuration(String _msgId) {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        LiveDuration liveDuration = new LiveDuration(timeUnit.toSeconds(System.currentTimeMillis()), _msgId);
        getStorageService().addLiveDuration(liveDuration);
        return liveDuration;
    }


    /**
     * Server confirmation of a creation request. GROUP_CREATED marks a creation not yet confirmed,
     * so removing it stops GroupCheckThread's repeats and lets canSendMessage pass; pending
     * messages are then resent. The conversation must exist.
     */
    void createGroupResult(SignalingGroupInfo event) {
        Conversation conv = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = conv.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            mStorageService.updatetGroupState(group);
            resendPendingMessages();
        }
    }


    /**
     * Stores per-message display info: hasSmile is 1 or 0 from emoji parsing, and hasLink and both
     * widths are -1, the same values editMessage writes after an edit.
     */
    void createMessageInfoAndSaveToDb(ZangiMessage message) {
        ZangiMessageInfo messageInfo = new ZangiMessageInfo();
        StringBuilder outStatusString = new StringBuilder();

        Boolean hasSmile = SmileGetterItem.Companion.parseEmojisResult(message.getMsg(), outStatusString);
        messageInfo.setMsgId(message.getMsgId());
        if (hasSmile) {
            messageInfo.setHasSmile(1);
        } else {
            messageInfo.setHasSmile(0);
        }

        messageInfo.setHasLink(-1);
        messageInfo.setlWidth((float) -1);
        messageInfo.setWidth((float) -1);
        getStorageService().addMessageInfo(messageInfo);
        message.setZangiMessageInfo(messageInfo);
    }


    /**
     * Handles the server's group-created event. An unknown room gets a conversation, has its info
     * applied without notification and its avatars downloaded. A known room drops GROUP_CREATED,
     * is stored, resends pending messages and checks conference call ids on a separate thread. In
     * both cases a group_create entry is added only once, with unread count 1 when the
     * conversation is not open, and GROUP_CHANGED is posted.
     */
    void createdGroup(SignalingGroupInfo event) {
        Log.e(TAG, "createdGroup event.getRoomUid() == " + event.getRoomUid());

        Conversation conv = mStorageService.getConversationItemByChat(event.getRoomUid());
        if (conv == null) {
            getStorageService().createOrGetConversationForGroup(event.getRoomUid());
            conv = recivedGroupInfo(event, false);
            downloadGroupChatAvatars(conv);
        } else {
            ZangiGroup group = conv.getZangiGroup();
            if (group != null) {
                group.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                Log.i(TAG, "Group CREATE ZLChatGroup_CREATE_INFO needed gr_name=" + group.getFiledName());

                conv.setZangiGroup(group);

                mStorageService.updateConversation(conv);
                mStorageService.updatetGroupTable(group);
                resendPendingMessages();

                Thread conferenceCallThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConferenceManager.INSTANCE.checkConferenceCallId(group);

                    }
                });
                conferenceCallThread.start();
            }
        }

        if (!conversationHaseCreateGroupMessage(conv.getConversationJid())) {
            if (conv.getOwner() != null) {
                createGroupInfoMessage(event.getRoomUid(), conv.getOwner().getNumber(), conv.getOwner().getMemberEmail());
            }
            if (!getConversationManager().isConversationOpened()) {
                getStorageService().setConversationUnreadMsgCount(1, conv);
            }
        }

        Log.e(TAG, "createdGroup Invalidate ->inProgressCreatedConversationForGroupJid");
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conv);
    }


    /**
     * Retries an incoming media message (image, video, file or voice) stored as failed when the
     * same id arrives again. Group messages whose old and new copies both carry a conversation are
     * skipped. After a successful decrypt of the new copy, its content goes into the stored one,
     * which then moves to downloading unless it was stopped for low data. The stored copy is
     * updated and the view notified.
     */
    void decryptMessageAndDownloadFileIfNeeded(ZangiMessage oldMessage, ZangiMessage newMessage) {
        if (!newMessage.isIncoming()) {
            return;
        }

        if (oldMessage.getConversation() != null && newMessage.getConversation() != null && newMessage.getConversation().isGroup()) {
            return;
        }

        MessageType type = newMessage.getMessageType();
        if (type != MessageType.image && type != MessageType.video && type != MessageType.file
                && type != MessageType.voice) {
            return;
        }

        // Continues only when the stored copy failed, is not flagged DO_NOT_DECRYPT, and the new
        // copy has not failed.
        if (oldMessage.getCryptInfo() == CryptType.DO_NOT_DECRYPT
                || !oldMessage.isMessageTransferStatusFaild() || newMessage.isMessageTransferStatusFaild()) {
            Log.i(TAG, "decryptMessageAndDownloadFileIfNeeded return message " + oldMessage.getMsgId() + " transferStatus "
                    + oldMessage.getTransferStatus());
            return;
        }

        if (tryToDecrypt(newMessage)) {
            if (newMessage.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                oldMessage.setMsgInfo(newMessage.getMsgInfo());
                oldMessage.setMsg(newMessage.getMsg());
                oldMessage.setFileRemotePath(newMessage.getFileRemotePath());
                oldMessage.setByteData(newMessage.getByteData());
                if (oldMessage.getFileSize() == 0) {
                    oldMessage.setFileSize(newMessage.getFileSize());
                }
                if (oldMessage.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage) {
                    oldMessage.changeTransferStatus(MessageTransferStatus.transferDownloading);
                }
                Log.i(TAG, "decryptMessageAndDownloadFileIfNeeded newMessage.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption "
                        + newMessage.getMsgId() + " transferStatus " + newMessage.getTransferStatus());
            } else {
                Log.i(TAG, "decryptMessageAndDownloadFileIfNeeded message cant decrypt continue true" + newMessage.getMsgId()
                        + " transferStatus " + newMessage.getTransferStatus());
            }
            setVoiceFileDataToMessageIfNeeded(oldMessage);
            Log.i(TAG, "decryptMessageAndDownloadFileIfNeeded message all ok" + newMessage.getMsgId() + " transferStatus "
                    + newMessage.getTransferStatus());

            MessagingService.INSTANCE.updateMessageAndNotifyView(oldMessage);
        }  else {
            Log.i(TAG, "decryptMessageAndDownloadFileIfNeeded message cant decrypt continue false" + newMessage.getMsgId()
                    + " transferStatus " + newMessage.getTransferStatus());
        }

    }


    @Override
    public void deleteGif(GiphyResult giphyResult) {
        MessagingService.INSTANCE.deleteGif(giphyResult);
    }


    /**
     * Applies a delivery receipt. Crypt control messages are deleted and thumbnails ignored. In
     * groups only receipts from other members count: the per-member row is inserted, or raised to
     * delivery but never lowered from delivery or seen. In single chats the receipt also records
     * whether the peer supports end-to-end encryption. messageProcessEnd is sent for every id,
     * unknown ones included, but not for thumbnails.
     */
    public void deliveryRecived(String msgId, String from, Boolean isE2ESupport) {
        boolean update = true;
        ZangiMessage message = getStorageService().getMessageById(msgId, true);
        ZangiMessage newMessage = message;
        if (message != null) {
            if (newMessage.getMessageType() == MessageType.crypt) {
                getStorageService().deleteMessage(newMessage.getMsgId());
                ProjectWrapper.messageProcessEnd(newMessage.getMsgId());
                return;
            }


            if (newMessage.isThumbnailMessage()) {
                return;
            }


            if (newMessage.isGroup()) {
                if (from != null && !from.equals(getUsername())) {
                    MessageStatusInfo messageDelivery = getStorageService().getMsgStatusInfoByMsgIdAndUserId(msgId, from);
                    if (messageDelivery != null) {
                        // Do not downgrade a status already at delivery or seen
                        if (messageDelivery.getMsgStatus() == MessageStatus.delivery.getValue() ||
                                messageDelivery.getMsgStatus() == MessageStatus.seen.getValue()) {
                            update = false;
                        }

                        if (update) {
                            getStorageService().update(new MessageStatusInfo(msgId, newMessage.getChat(), from, MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                        }
                    } else {
                        getStorageService().insert(new MessageStatusInfo(msgId, newMessage.getChat(), from, MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                    }
                    newMessage.setUnread(false);
                    if (!newMessage.isIncoming()) {
                        // An outgoing message moves to delivery only from a lower status, which
                        // keeps seen from being turned back.
                        if (newMessage.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                            newMessage.setStatus(MessageStatus.delivery);
                            notifyMessageStatusChanged(newMessage);
                        }
                    } else {
                        updateChat(newMessage, newMessage.getChat());
                    }

                    getStorageService().updateMessageStatus(newMessage);
                    updateConversationLastMessageForMessageStatusIfNeeded(newMessage);
                }
            } else {
                String convJid = ZangiEngineUtils.getNumberFromJid(newMessage.getTo());
                // isE2ESupport is unboxed here, so it must not be null.
                if (isE2ESupport) {
                    CryptManager.INSTANCE.setCryptSubscription(convJid, CryptSubscriptionStatus.ON);
                } else {
                    CryptManager.INSTANCE.setCryptSubscription(convJid, CryptSubscriptionStatus.OFF);
                }
                if (!newMessage.isIncoming()) {
                    if (newMessage.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                        newMessage.setStatus(MessageStatus.delivery);
                        notifyMessageStatusChanged(newMessage);
                    }
                } else {
                    // An incoming message is set to delivery and announced unconditionally.
                    newMessage.setStatus(MessageStatus.delivery);
                    notifyMessageStatusChanged(newMessage);
                }
                newMessage.setUnread(false);
                getStorageService().updateMessageStatus(newMessage);
                updateConversationLastMessageForMessageStatusIfNeeded(newMessage);
            }

        }
        ProjectWrapper.messageProcessEnd(msgId);
    }


    @Override
    public void downloadFile(final ZangiMessage fileMsg) {
        boolean isOK = ZangiPermissionUtils.hasPermission(ZangiEngine.getInstance().getCurrentActivity(),
                1007, true, new ZangiPermissionUtils.OnPermissionResult() {
                    @Override
                    public void onResult(ArrayList<Pair<String, Boolean>> deniedPermissions, boolean isAllGranted) {
                        if (isAllGranted) {
                            _downloadFile(fileMsg);
                        } else {
                            fileLoadingFailed(fileMsg);
                            Log.e(TAG, "faild -> 1");
                        }
                    }
                });
        if (isOK) _downloadFile(fileMsg);
        else {
            fileLoadingFailed(fileMsg);
            Log.e(TAG, "faild -> 2");
        }
    }


    @Override
    public void downloadGroupChatAvatars(final Conversation conversation) {
        groupFileTransferService.downloadFile(conversation, new AwsEventCallback() {

            @Override
            public void onLowMemory(int _id) {
                IConversationPresenter presenter = ZangiMessagingService.this.presenter;
                if (presenter != null) {
                    presenter.memoryIsFull();
                }
            }

            @Override
            public void onCreateId(int _id) {

            }

            @Override
            public void onFetchFailed() {

            }

            @Override
            public void onFailed(int _id) {

            }

            @Override
            public void onError(int _id, Object _obj) {

            }

            @Override
            public void onProgress(int _id, long _progress) {

            }

            @Override
            public void onComplete(int _id, String _filePath) {
                if (_filePath.endsWith("avatar.png") || _filePath.endsWith("avatar")) {
                    broadcastGroupAvatarEvent(conversation);
                } else if (_filePath.endsWith("image.png") || _filePath.endsWith("image")) {
                    broadcastGroupImageEvent(conversation);
                }
            }
        });
    }


    /**
     * Applies an edit locally. The message is marked edited, its text replaced, and its link
     * extra, image URL and stored link cleared; its stored info values are reset to -1. If it is
     * the last message of its chat, the chat is refreshed and the conversation's update date set
     * one millisecond before the message time before the message is stored as last message.
     */
    public void editMessage(ZangiMessage message, String textMessage) {
        message.setEdited(true);
        message.setMsg(textMessage);
        message.setExtra("");
        message.setImageUrl(null);
        getStorageService().deleteMessageLink(message.getMsgId());
        if (message.getZangiMessageInfo() != null) {
            message.getZangiMessageInfo().setWidth(-1);
            message.getZangiMessageInfo().setlWidth(-1);
            message.getZangiMessageInfo().setHasLink(-1);
            message.getZangiMessageInfo().setHasSmile(-1);
            getStorageService().updateMessageInfo(message.getZangiMessageInfo());
        }
        getStorageService().updateMessage(message);
        IConversationPresenter presenter = this.presenter;
        if (presenter != null) {
            presenter.messageEdited(message);
        }
        getStorageService().saveLinkIfMessageContainsLink(message);
        ZangiMessage lastMessage = getStorageService().getLastMessage(message.getChat());
        if (lastMessage != null && lastMessage.getMsgId().equals(message.getMsgId())) {
            updateChat(lastMessage, lastMessage.getChat());
            Conversation conv = getStorageService().getConversationItemByChat(message.getChat());
            conv.setLastUpdateDate(lastMessage.getTime() - 1);
            getStorageService().setConversationLastMessage(conv, lastMessage, null);
        }
    }


    /**
     * Unlike fileLoadingFailed, this always writes the status, even over an earlier failure.
     */
    public void fileCancelDownloadLowData(ZangiMessage file) {
        Log.e(TAG, "File loading fail " + file.getMsgId());
        file.setTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
        getStorageService().updateMessageTransferStatus(file);
        updateChat(file, file.getChat());
    }


    /**
     * A message already in a failed state is left as it is, so the original kind of failure is
     * kept.
     */
    public void fileLoadingFailed(ZangiMessage file) {
        if (file.isMessageTransferStatusFaild()) {
            return;
        }
        Log.e(TAG, "File loading fail "+file.getMsgId());
        file.setTransferStatus(MessageTransferStatus.transferFailed);
        getStorageService().updateMessageTransferStatus(file);
        updateChat(file, file.getChat());
    }


    @Override
    public void generateAndStoreContactJoinMessage(String number, String contactName) {
        ZangiMessage temp = new ZangiMessage();
        temp.setTo(number);
        temp.setChat(number);
        temp.setFrom(number);
        temp.setPersonal(false);
        temp.setMsgInfo("");
        temp.setMsg(contactName);
        temp.setIncoming(true);
        temp.setGroup(false);
        temp.setMessageType(MessageType.contact_join);

        long nowMili = System.currentTimeMillis();
        temp.setTime(nowMili);
        temp.setMsgId("msgId" + String.valueOf(nowMili));

        receivedMessage(temp);
        Log.info("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", temp.toString());
    }


    @Override
    public void generateAndStoreInviteResultMessage(ZangiMessage sourceMessage) {
        ZangiMessage temp = new ZangiMessage();
        temp.setTo(sourceMessage.getChat());
        temp.setChat(sourceMessage.getChat());
        temp.setFrom(sourceMessage.getFrom());
        temp.setPersonal(false);
        Context context = MainApplication.Companion.getMainContext();
        Resources res = context.getResources();
        temp.setMsg(String.format(res.getString(R.string.invite_result_text), sourceMessage.getSystemMessageInfo().getBonus()));
        temp.setIncoming(true);
        temp.setGroup(false);
        temp.setMessageType(MessageType.text);

        long nowMili = System.currentTimeMillis();
        temp.setTime(nowMili);
        temp.setMsgId("msgId" + String.valueOf(nowMili));

        storeIncomingMessage(temp, CryptType.DO_NOT_DECRYPT);
        addToChat(temp);
        Log.info("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", temp.toString());
    }


    @Override
    public AwsEventCallback getAwsCallbackById(ZangiMessage _zangiMessage) {
        return messageFileTransferServiceImpl.getTransferListenerFromMap(_zangiMessage.getFileTransferId());
    }




    @Override
    public IConversationManager getConversationManager() {
        return conversationManager;
    }


    @Override
    public Conversation getCurrChat() {
        if (presenter == null) {
            return null;
        }
        return presenter.getCurrentConversation();
    }




    @Override
    public IConversationPresenter getPresenter() {
        return presenter;
    }


    @Override
    public byte[] getQuickCHatImageByteData(String msgId) {
        byte[] data = null;
        if (imageMessageDatas != null) {
            data = imageMessageDatas.get(msgId);
        }
        return data;
    }


    @Override
    public HashMap<String, String> getSyncProfileMaps() {
        return sincProfileMaps;
    }


    @Override
    public IZangiFileTransferService getTransferService() {
        return messageFileTransferServiceImpl;
    }


    void groupChangeAvatarResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeChangeGroupAvatarState();
            mStorageService.updatetGroupState(group);
        }
    }


    void groupChangeNameResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.NAME_CHANGED);
            mStorageService.updatetGroupState(group);
        }
    }


    void groupInfoRecived(SignalingGroupInfo event) {
        recivedGroupInfo(event, true);
    }


    void groupInviteResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            mStorageService.updatetGroupState(group);
        }
    }


    void groupJoinResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            mStorageService.updatetGroupState(group);
        }
    }


    void groupKickResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();

        List<ChatMember> memberList = group.getAllMembers();
        for (final ChatMember member : memberList) {
            if (member.getMemberType() == MemberRole.DELETED)
                mStorageService.deleteGroupMemberById(member);
        }
    }


    void groupLeaveResult(SignalingGroupInfo event) {
        Conversation item = mStorageService.getConversationItemByChat(event.getRoomUid());
        ZangiGroup group = item.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_REMOVED);
            mStorageService.updatetGroupState(group);
        }
    }


    /**
     * False without a conversation manager. A null message is checked with a chat of a single
     * space.
     */
    public Boolean isConversationOpened(ZangiMessage msg) {
        if (conversationManager == null) {
            return false;
        }
        String chat = " ";
        if (msg != null) chat = msg.getChat();
        return conversationManager.isConversationOpened(chat);
    }


    /**
     * Folds edits into a received batch. Each EDITE_MSG entry with a rel gives its text and info
     * to the first other entry whose id equals that rel, and flags it as edited. The list is
     * changed in place and the edit entries stay in it. Example: [A, edit(rel=A, "hi")] leaves A
     * with text "hi" and both entries present.
     */
    public ArrayList<SignalingMessage> margeOriginalAndEditedMessage(ArrayList<SignalingMessage> list) {
        if (list == null || list.size() == 0) {
            return list;
        }
        int counter = 0;
        while (counter < list.size()) {
            SignalingMessage rel = list.get(counter);
            if (rel.getRel() != null && rel.getMsgType() != null && rel.getMsgType().equals("EDITE_MSG")) {
                for (int a = 0; a < list.size(); a++) {
                    if (counter == a) {
                        continue;
                    }
                    SignalingMessage msg = list.get(a);
                    if (rel.getRel().equals(msg.getMsgId())) {
                        msg.setEdit(true);
                        msg.setMsg(rel.getMsg());
                        msg.setMsgInfo(rel.getMsgInfo());
                        break;
                    }
                }
            }
            counter++;
        }
        return list;
    }


    /**
     * Same folding but without the edited flag, then returns a new list without the edit entries.
     * Example: [A, edit(rel=A)] returns [A]. Null or empty input is returned as it is.
     */
    public List<ZangiMessage> margeOriginalAndEditedMessageIfNeeded(List<ZangiMessage> list) {
        if (list == null || list.size() == 0) {
            return list;
        }
        int counter = 0;
        while (counter < list.size()) {
            ZangiMessage rel = list.get(counter);
            if (rel.getRel() != null && rel.getMsgType() != null && rel.getMsgType().equals("EDITE_MSG")) {
                for (int a = 0; a < list.size(); a++) {
                    if (counter == a) {
                        continue;
                    }
                    ZangiMessage msg = list.get(a);
                    if (rel.getRel().equals(msg.getMsgId())) {
                        msg.setMsg(rel.getMsg());
                        msg.setMsgInfo(rel.getMsgInfo());
                        break;
                    }
                }
            }
            counter++;
        }
        List<ZangiMessage> resultList = new ArrayList<>();
        for (ZangiMessage msg : list) {
            if (msg.getRel() != null && msg.getMsgType() != null && msg.getMsgType().equals("EDITE_MSG")) {
                continue;
            }
            resultList.add(msg);
        }
        return resultList;
    }


    @Override
    public void mediaFileConvert(MediaFileState state, int progress, String msgId, long logId) {
        if (presenter != null) {
            presenter.mediaFileConverte(state, progress, msgId, logId);
            Intent intent = new Intent();
            intent.putExtra("progress", progress);
            intent.putExtra("msgId", msgId);
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MEDIA_FILE_COMPRESS, intent);

        }

    }


    /**
     * Entry point for an incoming message; the result says whether to notify. An id already stored
     * returns false, after retrying a failed media download. Once decryption and group checks
     * pass, the message gets a reply copy, type-specific data, live duration and info, is stored
     * and applied to group state, then is announced or has its download started. Unread count and
     * badges are updated at the end.
     */
    boolean messageRecived(ZangiMessage temp) {
        Boolean isGroupChat;
        synchronized (messageSync) {
          // A message without a type becomes plain text with a fixed fallback text, so it can
          // still be shown.
          if (temp.getMsgType() == null) {
            temp.setMsgInfo("");
            temp.setMsgType(MessageType.text.toString());
            temp.setMsg("This message not supported :(");
          }

          isGroupChat = MessageConversationType.GROUP_CHAT.equals(temp.getConversationType());
          // Guard against duplicate delivery. Because messageSync is held, this check and the
          // insert below cannot interleave for one id.
          ZangiMessage storedMessage = getStorageService().getMessageById(temp.getMsgId(), true);
          if (storedMessage != null) {
            if (storedMessage.isMessageTransferStatusFaild() && storedMessage.getMessageType() != MessageType.delete){
              decryptMessageAndDownloadFileIfNeeded(storedMessage,temp);
            }
            return false;
          }
          Boolean isNotification = true;
          // The notification is dropped only when the screen is on, the app is in the foreground,
          // no notification is forced, no call is active, the conversation is open, and the chat
          // is the presenter's current one.
          if (SystemServiceManager.INSTANCE.isDeviceScreenOn() && !ZangiEngine.getInstance().isBackGroundMode() && !mShowNotification) { //DEVICE SCREEN OPENED
            if (!AVSession.hasActiveSession() && isConversationOpened(temp)) {
              isNotification = false;
            }
          }

          if (!isNotification) {
            // When getCurrJid returns null, equals is false, so the notification is kept.
            isNotification = !temp.getChat().equals(getCurrJid());
          }

          Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
          // Messages the user sent from another device keep their outgoing direction.
          if (!temp.isMyMessageFromOtherDevice()) {
              temp.setIncoming(true);
          }
          // A message that failed decryption stops here; tryToDecrypt has already sent the
          // bad-message notice.
          if (!tryToDecrypt(temp)) {
            return false;
          }
          Log.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + temp.getMsgId());

          if (isGroupChat) {
            String chat = temp.getChat();
            String groupId = chat;
            // Group messages are dropped when they have no sender, when they are the user's own
            // and already stored, or when they are leaves for a group with no stored conversation.
            if (temp.getFrom() == null) {
              return false;
            }
            if (temp.getFrom().contains(getUsername()) && temp.getMsgId() != null && getStorageService().getMessageById(temp.getMsgId()) != null) {
              return false;
            }
            Conversation conversationItem = mStorageService.getConversationItemByChat(groupId);
            if (temp.getMessageType() == MessageType.leave && conversationItem == null) {
              return false;
            }
          }
          temp.setGroup(isGroupChat);
          // A stored reply target is cloned, and repId then points at the clone's id rather than
          // the original's.
          if (temp.getRepId() != null && !temp.getRepId().isEmpty()) {
            ZangiMessage message = getStorageService().getMessageById(temp.getRepId());
            if (message != null) {
              ZangiMessage zangiMessage = cloneMessage(message);
              getStorageService().addReplyMessage(zangiMessage);
              temp.setReplyMessage(zangiMessage);
              temp.setRepId(zangiMessage.getMsgId());
            }
          }
          switch (temp.getMessageType()) {
            case voice:
              // without amplitude data a placeholder waveform is shown
              if (temp.getMsgInfo().getBytes().length < 2) {
                temp.setByteData(ZangiEngineUtils.getFictiveAmplitudesArray());
              } else {
                temp.setByteData(ZangiEngineUtils.jsonToByteArray(temp.getMsgInfo()));
              }
              break;
            case contact:
              if (temp.getContactMessageInfo() != null && temp.getContactMessageInfo().size() > 0) {
                // prefer the number of the first contact that uses the app
                String contactNumber = "";
                for (int i = 0; i < temp.getContactMessageInfo().size(); i++) {
                  ContactMessageInfo info = temp.getContactMessageInfo().get(i);
                  if (!info.getZangi()) {
                    continue;
                  }
                  contactNumber = info.getFullNumber();
                  if (contactNumber == null || contactNumber.equals("")) {
                    contactNumber = info.getNumber();
                  }
                  break;
                }
                // When no contact uses the app, the first contact's full number is used, then its
                // short number.
                ContactMessageInfo firstInfo = temp.getContactMessageInfo().get(0);
                if (contactNumber == null || contactNumber.equals("")) {
                  contactNumber = firstInfo.getFullNumber();
                }
                if (contactNumber == null || contactNumber.equals("")) {
                  contactNumber = firstInfo.getNumber();
                }
                String contactName = temp.getMsg();
                // A name that merely contains the number is dropped. Example: text "123" with
                // number "123" saves no profile name.
                if (contactNumber != null && contactName != null && contactName.contains(contactNumber)) {
                  contactName = null;
                }
                // A profile name is saved, and the profile fetched from the server, only for
                // numbers that have no stored profile.
                if (ZangiEngine.getInstance().getStorageService().getUserProfile(contactNumber) == null && contactNumber != null
                        && contactName != null && !contactName.equals("")) {
                  ZangiEngine.getInstance().getZangiProfileService().saveProfileName(contactNumber, contactName);
                  ZangiEngine.getInstance().getZangiProfileService().getUserProfileFromServer(contactNumber);
                }
              }
              break;
            case file:
              // An empty file message text falls back to the file name.
              if ((temp.getMsg() == null || temp.getMsg().equals("")) && temp.getZangiFileInfo() != null) {
                temp.setMsg(temp.getZangiFileInfo().getFileName());
              }
              break;
            default:
              break;
          }
          setMessageLiveDuration(temp);
          createMessageInfoAndSaveToDb(temp);
          Conversation zc = null;
            // A message left failed by encryption is stored as NEED_TO_DECRYPT, so
            // decryptMessageAndDownloadFileIfNeeded can retry it when a later copy arrives; all
            // others are stored as DO_NOT_DECRYPT.
            if (temp.getTransferStatus() == MessageTransferStatus.transferFaildByEncryption) {
                zc = storeIncomingMessage(temp, CryptType.NEED_TO_DECRYPT);
            } else {
                zc = storeIncomingMessage(temp, CryptType.DO_NOT_DECRYPT);
            }
          if (zc == null) {
            Log.e(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
          }
          processGroupMessage(temp);

          // The location image is saved on the main executor and only then is the message
          // announced. This method returns without waiting.
          if (temp.getMessageType() == MessageType.location) {
            Runnable locationMessageRunnable = new Runnable() {
              @Override
              public void run() {
                getStorageService().saveLocationImage(temp);
                receivedMessage(temp);
              }
            };
            MainApplication.Companion.getMainExecutor().execute(locationMessageRunnable);
          } else {
            // A thumbnail placeholder that arrives after its full message is deleted. Otherwise
            // its thumbnail is built from base64 msgInfo or from the byte data, and it is
            // announced.
            if (temp.isThumbnailMessage()) {
              ZangiMessage relMsg = getStorageService().getMessageById(temp.getRel());
              if (relMsg != null) {
                getStorageService().deleteMessage(temp.getMsgId());
                return false;
              }
              if (!ZangiStringUtils.isNullOrEmpty(temp.getMsgInfo())) {
                temp.createThumbnailFromBase64(temp.getMsgInfo(), temp);
              } else {
                temp.createThumbnailFromByteData(temp.getByteData(), temp);
              }
              receivedMessage(temp);
            } else if (temp.isFileMessage()) {
              Boolean hasThumbnail = false;
              ZangiMessage thMessage = findThumbnail(temp);
              if (thMessage != null) {
                hasThumbnail = true;
                getStorageService().deleteMessage(thMessage.getMsgId());
              }
              switch (temp.getMessageType()) {
                case voice:
                  break;
                case file:
                  temp.setMsg(ZFileManager.INSTANCE.getFileName(PathManager.INSTANCE.getMessagePath(temp), temp.getMsg()));
                  break;
                case contact:
                  break;
                case location:
                  break;
                case leave:
                  break;
                case image:
                case video:
                  if (!hasThumbnail) {
                    if (!ZangiStringUtils.isNullOrEmpty(temp.getMsgInfo())) {
                      // msgInfo holds either the media dimensions or a base64 thumbnail
                      Boolean result = true;
                      HashMap<String, String> imageDimensions = null;
                      // JSON with width and height sets the aspect ratio and skips the base64
                      // path. Example: {"width":"640.0","height":"480.0"} gives 640 by 480. Any
                      // parse failure keeps result true, so msgInfo is then read as a base64
                      // thumbnail.
                      try {
                        imageDimensions = objMapper.readValue(temp.getMsgInfo(), new TypeReference<HashMap<String, String>>() {
                        });
                        if (imageDimensions != null && imageDimensions.get("width") != null && imageDimensions.get("height") != null) {
                          int width = (int) Float.parseFloat(imageDimensions.get("width"));
                          int height = (int) Float.parseFloat(imageDimensions.get("height"));
                          int resolution = ZangiFileUtils.getAspectRatio(width, height);
                          if (resolution != -1) {
                            temp.setAspectRatio(resolution);
                            getStorageService().updateAspectRatio(temp);
                          }
                          result = false;
                        }
                      } catch (IOException e) {
                        e.printStackTrace();
                      }

                      if (result) {
                        temp.createThumbnailFromBase64(temp.getMsgInfo(), temp);

                        temp.setAspectRatio(temp.getAspectRatio());
                      }
                    } else {
                      temp.createThumbnailFromByteData(temp.getByteData(), temp);
                      temp.setAspectRatio(temp.getAspectRatio());
                    }
                  }
                  break;
                default:
                  break;

              }
              getStorageService().updateMessage(temp);
              if (!hasThumbnail) {
                receivedMessage(temp);
              } else {
                replaceMessage(thMessage, temp);
              }
              Log.i(TAG, "!!!!!Network type" + ZangiEngine.getInstance().getNetworkService().getActiveNetworkType());
              // Download gate: low-data mode stops everything except voice, too little space marks
              // the file failed, and otherwise a message that has not failed is downloaded.
              // setVoiceFileDataToMessageIfNeeded returns false in the shown code, so the download
              // branch is taken.
              if (NetUtils.isLowDataEnabled() && temp.getMessageType() != MessageType.voice) {
                fileCancelDownloadLowData(temp);
                Log.e(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
              } else if (!memoryFullOrNot(MainApplication.Companion.getMainContext(), temp)) {
                if (getPresenter() != null) {
                  getPresenter().memoryIsFull();
                }
                fileLoadingFailed(temp);
                Log.e(TAG, "faild -> 11");
                Log.e(TAG, "!!!!!Memory issue, NOT DOWNLOADING");
              } else if (!temp.isMessageTransferStatusFaild()) {
                if (!setVoiceFileDataToMessageIfNeeded(temp)) {
                  downloadFile(temp);
                } else {
                  getStorageService().updateMessage(temp);
                  receivedMessage(temp);
                }

              }
            } else {
              receivedMessage(temp);
            }
          }
          // The user's own messages from another device change neither the unread count nor the
          // badges; silent messages skip only the badge.
          if (!temp.isMyMessageFromOtherDevice()) {
            updateConversationUnreadMessageCount(temp);
          }

          if (!temp.isSilent() && !temp.isMyMessageFromOtherDevice()) {
            BadgeManager.INSTANCE.calculateMessageBadges();
          }
          return isNotification;
        }
    }


    @Override
    public void networkChange() {
        if (AVSession.hasActiveSession()) {
            return;
        }
        Runnable networkChange = new Runnable() {
            @Override
            public void run() {
                resendAfterNetworkChange();
            }
        };
        MainApplication.Companion.getMainExecutor().execute(networkChange);
        checkGroups();
    }


    @Override
    public void onCompleted(String _key, Object returnVal) {
        final ZangiMessage file = (ZangiMessage) returnVal;
        ZangiMessage msg = getStorageService().getMessageById(file.getMsgId());
        if (msg != null && msg.getTransferStatus() == MessageTransferStatus.transferFailed){
            MessagingService.INSTANCE.deleteGifFileFromDirectory(msg.getExtra(), false);
            return;
        }
        file.setFilePath(_key);
        try {
            synchronized (syncObj) {
                Bitmap bitmap = ZangiFileUtils.scaleImageMinimum(file.getThumbPath(), ZangiFileUtils.getThumbnailSize());
                int aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(bitmap);
                if (aspectRatio != -1) {
                    file.setAspectRatio(aspectRatio);
                }
                getStorageService().updateAspectRatio(file);
                ZangiFileUtils.writeBitmapToFile(PathManager.INSTANCE.getTEMP_DIR() + file.getFileName(), bitmap);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException = " + e.toString());
        }
        file.setFileDuration(0);
        IConversationManager mConversationManager = this.conversationManager;
        if (mConversationManager != null) {
            mConversationManager.removeThumbImageCache(file.getMsgId());
        }
        ConversationSize.recalculate(file, true);
        boolean valid = file.isValidFile();
        if (!valid) {
            Log.e(TAG, "file NOT YET DOWNLOADED, CANT delete");
            file.setTransferStatus(MessageTransferStatus.transferFailed);
        } else {
            file.setTransferStatus(MessageTransferStatus.transferDone);
            if (!file.isIncoming()) {
                // An outgoing message also advances to serverRecived once its file is in place.
                file.setStatus(MessageStatus.serverRecived);
            }
            file.setFileTransferId(0);
        }
        getStorageService().updateMessage(file);
        updateChat(file, file.getChat());
    }


    @Override
    public boolean pause(String _msgId) {
        ZangiMessage message = getStorageService().getMessageById(_msgId);
        return pause(message);
    }


    /**
     * Records a conference event in a group chat and returns false for an empty chat id or an
     * unknown conversation. A group not yet confirmed as created is marked created here and its
     * pending messages are resent. The info entry then carries the owner's email, or "" when the
     * member is unknown.
     */
    public Boolean processConferenceIns(ZangiMessage msg,  int msgType) {
        String group_jid = msg.getChat();
        if (group_jid == null || group_jid.isEmpty()) {
            return false;
        }
        Conversation conversation = mStorageService.getConversationItemByChat(group_jid);
        if (conversation == null) {
            return false;
        }
        ZangiGroup group = conversation.getZangiGroup();
        if (group != null && !conversation.isGroupCreated()) {
            group.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            conversation.setZangiGroup(group);
            mStorageService.updateConversation(conversation);
            mStorageService.updatetGroupTable(group);
            resendPendingMessages();
        }

        ChatMember owner = ZangiEngine.getInstance().getStorageService().getMember(msg.getFrom());
        String owner_email = "";
        if (owner != null) {
            owner_email = owner.getMemberEmail();
        }
        conferenceCallInfoMessage(group_jid, msg.getFrom(), owner_email, msg.getMessageType(), msg.getTime());

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conversation);
        return true;
    }


    @Override
    public void profileChanged(String _imageUri) {
        if (presenter != null)
            presenter.profileChanged(_imageUri);
    }


    /**
     * When the conversation is already gone, the room uid is added to the DELETED_GROUP
     * preferences set. The editor clears the file before writing, so that set is the only value
     * the file keeps. Otherwise the group is marked DELETED, its unread count raised by one, a
     * group_delete entry added from the owner, and the kick event sent to the presenter.
     */
    public void reciveGroupDelete(SignalingGroupInfo event) {
        if (event == null) {
            Log.e(TAG, "can't delete group event is null");
            return;
        }
        Conversation conversation = mStorageService.getConversationItemByChat(event.getRoomUid());
        if (conversation == null || conversation.getConversationJid() == null) {
            Log.e(TAG, "can't delete group conversation allready deleted is null");
            SharedPreferences sp = MainApplication.Companion.getMainContext().getSharedPreferences("DELETED_GROUP", Context.MODE_PRIVATE);
            Set<String> deletedGroupIds = sp.getStringSet("DELETED_GROUP_SET", null);
            if (deletedGroupIds == null) {
                deletedGroupIds = new HashSet<>();
            }
            deletedGroupIds.add(event.getRoomUid());
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.putStringSet("DELETED_GROUP_SET", deletedGroupIds).apply();

            return;
        }
        conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
        mStorageService.updatetGroupTable(conversation.getZangiGroup());
        getStorageService().setConversationUnreadMsgCount(conversation.getUnreadMsgCount() + 1, conversation);
        deleteGroupInfoMessage(conversation.getConversationJid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());

        if (presenter != null) {
            presenter.groupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER");
        }
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conversation);
    }



    /**
     * Server pre-acknowledgement. Edits, crypt messages and thumbnails are ignored. The status
     * moves to preAckServer only from that level or below, and is then announced, stored and
     * shown.
     */
    public void recived(String msgId) {
        ZangiMessage message = getStorageService().getMessageById(msgId, true);
        if (message == null || message.getMessageType() == MessageType.edit || message.getMessageType() == MessageType.crypt) {
            return;
        }
        if (message.isThumbnailMessage()) {
            return;
        }
        if (message.getStatus().getValue() <= MessageStatus.preAckServer.getValue()) {
            message.setStatus(MessageStatus.preAckServer);
            notifyMessageStatusChanged(message);
            getStorageService().updateMessageStatus(message);
            updateChat(message, message.getChat());
            updateConversationLastMessageForMessageStatusIfNeeded(message);
        }
    }


    @Override
    public void registerAwsCallback(ZangiMessage _zangiMessage, AwsEventCallback _awsEventCallback) {
        messageFileTransferServiceImpl.registerAwsCallback(_zangiMessage.getFileTransferId(), _awsEventCallback);
    }


    @Override
    public void registrationEcent(RegistrationEventArgs args) {
        if (presenter != null)
            presenter.registrationEvent(args);
    }


    @Override
    public void removeAll() {
        getStorageService().removeAllConversations();
    }


    @Override
    public void removeMessageImagesByteList() {
        imageMessageDatas = null;
    }


    @Override
    public void resendPendingMessages() {
        boolean continueUploadOrDownload = ZangiEngine.getInstance().getConfigurationService().getBoolean("continue", false);
        if (!continueUploadOrDownload) return;
        MainApplication.Companion.getMainExecutor().execute(this::resendPendingMessagesTask);
    }


    @Override
    public void resume(String _msgId) {
        ZangiMessage message = getStorageService().getMessageById(_msgId);
        resume(message);
    }


    @Override
    public void saveGif(GiphyResult result) {
        MessagingService.INSTANCE.saveGif(result);
    }


    /**
     * Applies a seen receipt, and listeners get the seen event first, even for unknown ids. The
     * sender is the part of from before '/' (for example, "123/dev" gives "123"), and a receipt
     * from another user lifts the message to at least delivery. With SHOW_SEEN off it stops there.
     * In groups the per-member row is set to seen, and a receipt from the user's own id stops. A
     * message not yet seen is then marked seen in storage and in the view.
     */
    void seenRecived(String msgId, String from, Boolean supportLink) {
        ZangiMessage message = getStorageService().getMessageById(msgId, true);
        MessageStatus seen = MessageStatus.seen;

        notifyMessageStatusChanged(msgId, from, seen);

        String fromUsr = "";
        if (from != null) {
            fromUsr = from.split("/")[0];
        }
        if (message != null) {
            String logTag = TAG;
            Log.i(logTag, "seen -> update start " + msgId);
            if (!TextUtils.isEmpty(fromUsr)) {
                if (!getUsername().equals(fromUsr)) {
                    if (message.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                        message.setStatus(MessageStatus.delivery);
                        getStorageService().updateMessageStatus(message);
                    }
                }
            }
            boolean showSeen = getStorageService().getBooleanSetting("SHOW_SEEN", true);
            if (!showSeen) {
                Log.i(logTag, "seen -> seen is off return " + msgId);
                return;
            }
            if (message.isGroup() && from != null && !TextUtils.isEmpty(fromUsr)) {
                if (getUsername().equals(fromUsr)) {
                    Log.i(logTag, "seen -> return " + msgId);
                    return;
                }
                MessageStatusInfo messageStatusInfo = getStorageService().getMsgStatusInfoByMsgIdAndUserId(message.getMsgId(), fromUsr);
                if (messageStatusInfo != null) {
                    boolean updateSeenStatus = !(messageStatusInfo.getMsgStatus() == seen.getValue());
                    if (updateSeenStatus) {
                        Log.i(logTag, "seen -> update in storage 1 " + msgId);
                        getStorageService().update(new MessageStatusInfo(message.getMsgId(), message.getChat(), fromUsr, seen.getValue(), System.currentTimeMillis()));
                    }
                } else {
                    Log.i(logTag, "seen -> update in storage 2 " + msgId);
                    getStorageService().insert(new MessageStatusInfo(message.getMsgId(), message.getChat(), fromUsr, seen.getValue(), System.currentTimeMillis()));
                }
            }
            if (message.getStatus() == seen) {
                Log.i(logTag, "seen -> message already seen return " + msgId);
                return;
            }
            Log.i(logTag, "seen -> update in storage 3 " + msgId);
            getStorageService().setMessageSeen(message.getFrom(), message.getMsgId());
            updateConversationLastMessageForMessageStatusIfNeeded(message);
            message.setStatus(seen);
            message.setSeen(true);

            if (presenter != null) {
                Log.i(logTag, "notifyMessageStatusChanged with id -> " + message.getMsgId());
                presenter.updateMessageStatus(message);
            }

            Log.i(logTag, "seen -> update chat " + msgId);
            updateChat(message, message.getChat());
        } else {
            Log.i(TAG, "seen -> message is null " + msgId);
        }
    }


    @Override
    public void sendChangeGroupAvatar(Conversation conv) {
        if (conv == null) {
            return;
        }
        ZangiGroup group = conv.getZangiGroup();
        if (group == null) {
            return;
        }
        group.addChangeGroupAvatarState();
        conv.setZangiGroup(group);
        broadcastGroupAvatarEvent(conv);

        sendChangeGroupAvatarJson(conv);

        mStorageService.updateConversation(conv);
    }


    @Override
    public void sendChangeGroupName(Conversation conv, String newName) {
        if (conv == null) {
            return;
        }

        ZangiGroup group = conv.getZangiGroup();
        if (group == null) {
            return;
        }
        group.setFiledName(newName);
        Log.i(TAG, "Group change_room grid=" + group.getFiledUid());
        mStorageService.updatetGroupTable(group);

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conv);

        sendChangeGroup(conv, group);
    }


    @Override
    public void sendChangeRoleAndLeave(String groupUid) {
        ProjectWrapper.sendChangeRoleAndLeave(groupUid);
    }


    @Override
    public ZangiMessage sendContact(String path, final ZangiMessage msg, List<ContactMessageInfo> messageInfos,String info, boolean randomMsgId, ZangiMessage replyMessage) {
        return MessagingService.INSTANCE.sendContact(path, msg, messageInfos, info, randomMsgId, replyMessage);
    }


    @Override
    public void sendCreateGroup(Conversation conv) {
        if (conv == null) {
            return;
        }
        ZangiGroup group = conv.getZangiGroup();
        if (group == null) {
            return;
        }
        group.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
        mStorageService.updatetGroupState(group);

        conv.setZangiGroup(group);
        sendGroupCreateJson(conv);
        Log.i("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conv.getConversationJid());
        mStorageService.updateConversation(conv);
        if (presenter != null) {
            presenter.groupEvent(conv, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_CREATED");
        }
        broadcastGroupEvent(group.getFiledUid(), "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_CREATED");
    }


    @Override
    public void sendDeleteGroup(String groupUid) {
        ProjectWrapper.sendDeleteSupperGroup(groupUid);
    }


    @Override
    public void sendDeletedMessages(List<ZangiMessage> zangiMessageList) {
        if (presenter == null) {
            return;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation == null) {
            return;
        }
        ZangiMessage lastMessage = getStorageService().getLastMessage(conversation.getConversationJid());
        for (ZangiMessage message : zangiMessageList) {
            if (message.isFileMessage()) {
                if (message.getTransferStatus() == MessageTransferStatus.transferDownloading || message.getTransferStatus() == MessageTransferStatus.transferSending) {
                    if (!cancelUploadProcess(message)) {
                        continue;
                    }
                }
            }
            switch (message.getMessageType()) {
                case image:
                case video:
                case file:
                case voice:
                    ConversationSize.recalculate(message, false);
                    break;
            }
            ZangiMessage zangiMessage = new ZangiMessage();
            zangiMessage.setTo(message.getChat());
            zangiMessage.setChat(message.getChat());
            zangiMessage.setFrom(message.getFrom());
            zangiMessage.setIncoming(false);
            zangiMessage.setGroup(message.isGroup());
            zangiMessage.setMessageType(MessageType.delete);
            zangiMessage.setMsgInfo(getUsername());
            zangiMessage.setMsg("");
            zangiMessage.setRel(message.getMsgId());
            zangiMessage.setMsgId("msgId" + System.currentTimeMillis());
            // The delete message keeps the original's time but gets a new id from the current
            // millis.
            zangiMessage.setTime(message.getTime());
            zangiMessage.setConvId(message.getConvId());

            sendMessagePacket(zangiMessage, zangiMessage.getTo());
            if (message.getMessagesIdsList() != null && !message.getMessagesIdsList().isEmpty()) {
                getStorageService().deleteGroupMessages(message, message.getMessagesIdsList());
            }
            if (message.getParentId() > 0) {
                ZangiMessage parentMsg = getStorageService().getMessageByDbID(message.getParentId());
                if (parentMsg != null && parentMsg.getMessagesIdsList() != null) {
                    StringBuilder builder = new StringBuilder("");
                    for (int i = 0; i < parentMsg.getMessagesIdsList().size(); ++i) {
                        // The rebuilt list is a series of "id/aspect," pairs. Example: children 7,
                        // 8 and 9 with ratios 1, 2 and 1, with 8 deleted, give "7/1,9/1,". When no
                        // other child is left, the parent keeps its old list.
                        if (parentMsg.getMessagesIdsList().get(i) != message.getId()) {
                            builder.append(parentMsg.getMessagesIdsList().get(i).toString()).append("/").append(parentMsg.getAspectRatioList().get(i)).append(",");
                        }
                    }
                    if (!TextUtils.isEmpty(builder)) {
                        parentMsg.setGroupMessagesIds(builder.toString());
                        getStorageService().updateMessagesIds(parentMsg);
                    }
                }
            }

            message.setGroupMessagesSet(null);
            message.setGroupMessagesIds(null);
            message.setParentId(0);

            message.setMessageType(MessageType.delete);
            message.setMsgInfo(getUsername());
            message.setMsg("");
            getStorageService().updateMessage(message);
            updateConversationLastMessageForMessageStatusIfNeeded(message);
            if (presenter != null) {
                presenter.messageDeleted(message.getMsgId());
            }
            // The chat is refreshed when the deleted message was its last one, or when the chat
            // had no last message.
            if (lastMessage == null || lastMessage.getId() == message.getId()) {
                updateChat(message, message.getChat());
            }
        }
    }


    @Override
    public void sendDocumentFile(final ZangiMessage fileMsg, ZangiMessage replyMessage) {

        File file = new File(fileMsg.getFilePath());
        long fileLength = file.length();

        if (fileLength == 0) {
            MainApplication.Companion.getMainHandler().post(() ->
                    Toast.makeText(MainApplication.Companion.getMainContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show());
            return;
        }

        if (!memoryFullOrNot(MainApplication.Companion.getMainContext(), fileMsg)) {
            if (getPresenter() != null) {
                getPresenter().memoryIsFull();
            }
            return;
        }
        fileMsg.setFrom(getUsername());
        try {
            String path = fileMsg.getFilePath();
            fileMsg.setFileSize(fileLength);
            fileMsg.setExtra(path);
            fileMsg.setFileRemotePath(fileMsg.getFrom() + "/" + fileMsg.getMsgId());
            fileMsg.setPersonal(fileMsg.getFrom().equals(fileMsg.getTo()));
            if (replyMessage != null) {
                ZangiMessage message = cloneMessage(replyMessage);
                getStorageService().addReplyMessage(message);
                fileMsg.setRepId(message.getRepId());
                fileMsg.setReplyMessage(message);
            }
            if (getStorageService().getMessageById(fileMsg.getMsgId(), true) == null) {
                fileMsg.setTime(System.currentTimeMillis());
                storeOutgoingMessage(fileMsg, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().updateMessage(fileMsg);
            }
            addToChat(fileMsg);
            if (!fileMsg.isPersonal()) {
                // Every upload starts from transferNone.
                fileMsg.setTransferStatus(MessageTransferStatus.transferNone);
                uploadFile(fileMsg, fileMsg.getChat(), fileMsg.getTo());
            }
        } catch (Exception e) {
            fileLoadingFailed(fileMsg);
            Log.e(TAG, "faild -> 5");
            Log.e(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }


    /**
     * Only voice, video and image messages get a live duration.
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


    /**
     * Server acknowledgement. Crypt and edit control messages are deleted and thumbnails ignored.
     * The status never moves back from serverRecived or a later one. The first acknowledgement in
     * a chat waiting in sincProfileMaps also marks that chat's profile as synced.
     */
    public void serverRecivedMessage(String msgId) {
        String chat;
        ZangiMessage zangiMessage = getStorageService().getMessageById(msgId, true);
        // check that the message exists
        if (zangiMessage == null)
            return;

        if (zangiMessage.getMessageType() == MessageType.crypt) {
            // When message crypt delete it
            getStorageService().deleteMessage(zangiMessage.getMsgId());
            return;
        }

        if (zangiMessage.getMessageType() == MessageType.edit || zangiMessage.getMessageType() == MessageType.crypt) {
            getStorageService().deleteMessage(zangiMessage.getMsgId());
            return;
        }

        if (zangiMessage.isThumbnailMessage())
            return;

        if (zangiMessage.getStatus().getValue() >= MessageStatus.serverRecived.getValue())
            return;

        // update message
        zangiMessage.setStatus(MessageStatus.serverRecived);
        notifyMessageStatusChanged(zangiMessage);
        getStorageService().updateMessageStatus(zangiMessage);

        // send request profile
        chat = zangiMessage.getChat();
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


    /**
     * Stores an incoming message and returns its conversation, or returns null when the id is
     * null. A zero or negative time becomes now, and other times, except for group_create, are
     * shifted by the network sync delta; for example, time 1000 with delta 50 is stored as 1050.
     * Messages the user sent from another device keep their recipient.
     */
    Conversation storeIncomingMessage(final ZangiMessage message, CryptType _cryptType) {
        if (message.getMsgId() != null) {
            if (!message.isMyMessageFromOtherDevice()) {
                message.setTo(getUsername());
            }

            message.setCryptInfo(_cryptType);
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
        if (setTo == null || setTo.length() == 0) {
            return -1;
        }

        Log.i(TAG, "!!!!!Sending sendMessagePacket MSG ID " + msg.getMsgId());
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
     * Finishes the upload of a thumbnail placeholder. The temp file is removed, and the stored
     * message stops here if it was deleted in the meantime. Otherwise the message is stored again
     * under the id held in rel, typed image for thumb_image, then sent, swapped in the view, and
     * the old row is deleted.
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
        // Any type other than thumb_image becomes video, which covers thumb_video.
        storedMessage.setMessageType(storedMessage.getMessageType() == MessageType.thumb_image ? MessageType.image : MessageType.video);

        storeOutgoingMessage(storedMessage, CryptType.NEED_TO_ENCRYPT);
        sendMessagePacket(storedMessage, storedMessage.getTo());

        if (presenter != null) {
            presenter.replaceMessage(storedMessage.getChat(), oldMsgId, newMsgId);
        }
        getStorageService().deleteMessage(oldMsgId);
    }


    @Override
    public void sendFile(final ZangiMessage fileMsg, ZangiMessage replyMessage) {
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

        long fileSize = new File(fileMsg.getTmpFilePath()).length();
        // The temp copy's size is used when it exists, otherwise the original file's size.
        fileSize = fileSize == 0 ? new File(filePath).length() : fileSize;
        fileMsg.setFileSize(fileSize);

        fileMsg.setExtra(filePath);
        fileMsg.setFileRemotePath(fileMsg.getFrom() + "/"
                + fileMsg.getMsgId());

        String thumbInfo = "";
            thumbInfo = ZangiFileUtils.compressThumbnailForMsgInfo(fileMsg);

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

        if (fileMsg.isPersonal()) {
            fileMsg.setTime(System.currentTimeMillis());
            storeOutgoingMessage(fileMsg, CryptType.NEED_TO_ENCRYPT);
            addToChat(fileMsg);
            return;
        } else {
            fileMsg.setTransferStatus(MessageTransferStatus.transferSending);
            switch (fileMsg.getMessageType()) {
                case image:
                case video:
                    fileMsg.setLiveDuration(createAndGetLiveDuration(fileMsg.getMsgId()));
                    break;
                default:
                    break;
            }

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

                if (!getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                    return;
                }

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
            getStorageService().setSettings("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        }
        Runnable statusTask = new Runnable() {
            @Override
            public void run() {
                String finalJson = null;
                try {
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
        isStarted.set(true);

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.SEND_LOGIN_ACTION, null);

        messageFileTransferServiceImpl.start();
        startReworkMessageFiles();

        Log.i(TAG, "Messaging Service started");
        return true;
    }


    @Override
    public synchronized boolean stop() {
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
        if (!toBackground) {
            startResendingThreads();
        }
    }



    @Override
    public void sendGroupRequest(final String json) {
        ProjectWrapper.changeRoles(json);
    }


    @Override
    public void sendKickOrAddGroupUser(Conversation conversation, ChatMember mem) {
        if (conversation == null) {
            return;
        }
        ZangiGroup group = conversation.getZangiGroup();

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
        // The group is reloaded from storage rather than taken from the given conversation, so
        // each added member is stored at once: the next one's reload keeps him.
        ZangiGroup group = mStorageService.getConversationItemById(conversation.getConversationFildId()).getZangiGroup();
        group.addMember(chatMember);
        conversation.setZangiGroup(group);
        mStorageService.updatetGroupTable(group);

        // Listeners are told only when isUpdate is set. The add-member request is always sent.
        if (isUpdate) {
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
            if (clearHistory) {
                sendLeaveGroup(conversation);
                getStorageService().deleteConversation(conversation);
            } else {
                broadcastGroupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveGroup(conversation);
            }
        }
        if (presenter != null) {
            presenter.leavedFromConversation(conversation.getConversationJid(), group != null ? group.getActualMembers() : new ArrayList<ChatMember>());
        }
    }


    @Override
    public ZangiMessage sendLocation(String coordinates, boolean isGroup, String msg, ZangiMessage replyMessage) {
        if(presenter==null) {
            return null;
        }
        Conversation conversation = presenter.getCurrentConversation();

        if (conversation == null || conversation.getConversationJid() == null) {
            return null;
        }
        return sendLocation(conversation.getConversationJid(), coordinates, isGroup, msg, replyMessage);
    }


    /**
     * Takes over and clears both input lists, drops messages that a deleted message refers to,
     * then shows either one notification or a grouped list. Empty input does nothing. If the
     * filter removes every message, an empty map is passed to showNotificationsList.
     */
    public void showNotifications(List<ZangiMessage> messageList, List<ZangiMessage> deletedMessagesList) {
        int size = messageList.size();
        if (size == 0) return;

        // The work is done on copies, so clearing the caller's lists does not affect the messages
        // handled here.
        List<ZangiMessage> notificationMessageList = new ArrayList<>(messageList);
        List<ZangiMessage> deletedMessagesBackList = new ArrayList<>(deletedMessagesList);
        messageList.clear();
        deletedMessagesList.clear();

        checkValidMessages(notificationMessageList, deletedMessagesBackList);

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
        message.setMsgId("msgId" + String.valueOf(timeMillis));

        if (replyMessage != null) {
            ZangiMessage reply = cloneMessage(replyMessage);
            getStorageService().addReplyMessage(reply);
            message.setRepId(reply.getRepId());
            message.setReplyMessage(reply);
        }

        storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT);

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


    /**
     * Decrypts a single-chat message in place when encryption and permission are on: text, info,
     * thumbnail and file remote path go through CryptManager. A failed decrypt or a pending key
     * reset flags the message as bad and sends a notice. Multi-part messages are then cleared and
     * marked transferFaildByEncryption. It returns false only for a bad message with no reset
     * pending that is not marked failed by encryption.
     */
    Boolean tryToDecrypt(ZangiMessage message) {
        String senderNumber = ZangiEngineUtils.getNumberFromJid(message.getFrom());
        if (Constants.IS_ENCRYPTION) {
            CryptManager instance = CryptManager.INSTANCE;
            if (instance.isStoragePermission()) {
                Map<MessageField, Object> map = null;
                if (!message.isGroup()) {
                    TreeMap<MessageField, Object> fields = new TreeMap<>();
                    fields.put(MessageField.A_MSG_TEXT, message.getMsg());
                    fields.put(MessageField.C_MSG_INFO, message.getMsgInfo());
                    if (message.getByteData() != null) {
                        fields.put(MessageField.B_MSG_THUMB, message.getByteData());
                    }
                    if (message.isFileMessage()) {
                        fields.put(MessageField.D_FILE_MSG_REMOTE_PATH, message.getFileRemotePath());
                    }
                    map = instance.decrypt(message.getMsgId(), senderNumber, fields, message.getIsExistKey(), message.isReset());
                }
                boolean isBadMessage = false;
                if (map == null) {
                    if (!message.isGroup()) {
                        instance.setReset(false, senderNumber);
                        isBadMessage = true;
                    }
                }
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
                    if (message.getPartCount() != 0) {
                        message.setMsg("");
                        message.setMsgInfo("");
                        MessageTransferStatus messageTransferStatus = MessageTransferStatus.transferFaildByEncryption;
                        message.changeTransferStatus(messageTransferStatus);
                        bean.setTransferStatus(messageTransferStatus);
                    }
                    MessagingServiceEncryption.INSTANCE.sendCryptMessage(bean);
                    if (!reset) {
                        if (message.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                            return Boolean.FALSE;
                        }
                    }
                }
                // Decrypted values are copied back only for single chats whose transfer has not
                // failed, and file messages move to downloading.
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
        String senderNumber2 = ZangiEngineUtils.getNumberFromJid(message.getFrom());
        // File messages get their download source in extra: the remote path for GIFs, and
        // otherwise sender/msgId, for example "123/msgId5".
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
     * For groups the jid becomes the group id. The user's own typing and blocked senders are
     * ignored, and a null email becomes "".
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
     * Refreshes the presenter with the message and posts CONVERSATION_CHANGED. Unlike
     * receivedMessage and addToChat, it does not set the update-position flag.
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


    /**
     * Requires conversationManager to be set.
     */
    public void updateDeleteMessageNotificationWhenExist(ZangiMessage message) {
        this.conversationManager.updateNotificationFromDeleteMsg(message);
    }


    /**
     * Requires conversationManager to be set.
     */
    public void updateEditedMessageNotificationWhenExist(ZangiMessage message) {
        this.conversationManager.updateNotificationFromEditedMessage(message);
    }


    @Override
    public void updateGroupInfo(String jid) {
        if (jid == null) {
            return;
        }
        sendChatGroupINFOJson(getStorageService().getConversationItemByChat(jid));
    }


    @Override
    public boolean pause(int _id) {
        return true;
    }


    @Override
    public void sendBalanceTransfer(String user, String message, String amount) {
    }


    @Override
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


    @Override
    public void resume(ZangiMessage _zangiMessage) {
        if (_zangiMessage != null) {
            if (_zangiMessage.getTransferStatus() == MessageTransferStatus.transferNone && !_zangiMessage.isIncoming()) {
                messageFileTransferServiceImpl.uploadFile(_zangiMessage, new UploadEventCallback(_zangiMessage, _zangiMessage.getChat(), _zangiMessage.getTo()), _zangiMessage.getFileTransferId());
            } else if (_zangiMessage.getTransferStatus() == MessageTransferStatus.transferNone) {
                messageFileTransferServiceImpl.downloadFile(_zangiMessage, new DownloadEventCallback(_zangiMessage, _zangiMessage.getChat()));
            }
            _zangiMessage.isGroup();
        } else {
            Log.e(TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL resume");
        }
    }


    @Override
    public boolean cancel(ZangiMessage _zangiMessage) {
        boolean result = false;
        if (_zangiMessage != null) {
            result = cancel(_zangiMessage.getFileTransferId());
        } else {
            Log.d(TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL cancel().result = " + false);
        }
        return result;
    }


    @Override
    public boolean pause(ZangiMessage _zangiMessage) {
        boolean result = false;
        if (_zangiMessage != null) {
            result = pause(_zangiMessage.getFileTransferId());
        } else {
            Log.d(TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL cancel().result = " + false);
        }
        return result;
    }


    @Override
    public boolean cancel(String _msgId) {
        return cancel(getStorageService().getMessageById(_msgId));
    }


    @Override
    public void updateConversationUnreadMessageCount(Conversation conversation) {
        this.mStorageService.updateConversationUnreadMesssageCount(conversation);
    }


    /**
     * Puts the single uid in both the room-uid and jid extras.
     */
    private void broadcastGroupEvent(String gUId, String intentType) {
        Intent intent = new Intent(intentType);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_ROOMID", gUId);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", gUId);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }


    @Override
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


    @Override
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
        if (replyMessage != null) {
            ZangiMessage clone = cloneMessage(replyMessage);
            getStorageService().addReplyMessage(clone);
            msg.setRepId(clone.getMsgId());
            msg.setReplyMessage(clone);
        }
        storeOutgoingMessage(msg, CryptType.NEED_TO_ENCRYPT);
        if (!msg.isPersonal()) {
            sendMessagePacket(msg, msg.getTo());
        }
        addToChat(msg);
        return msg;
    }


    @Override
    public void uploadGroupChatAvatars(final Conversation conversation, final boolean sendSize) {
        ZangiGroup group = conversation.getZangiGroup();
        group.addChangeGroupAvatarState();
        this.mStorageService.updatetGroupTable(group);
        Log.i(TAG, "uploading group avatars");
        this.groupFileTransferService.uploadFile(conversation, new AwsEventCallback() {
            @Override
            public void onCreateId(int _id) {
            }

            @Override
            public void onProgress(int _id, long _progress) {
            }

            @Override
            public void onError(int _id, Object _obj) {
            }

            @Override
            public void onComplete(int _id, String _filePath) {
                Log.i("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + _filePath);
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

            @Override
            public void onFailed(int _id) {
            }

            @Override
            public void onLowMemory(int _id) {
                if (ZangiMessagingService.this.presenter != null) {
                    ZangiMessagingService.this.presenter.memoryIsFull();
                }
            }

            @Override
            public void onFetchFailed() {
            }
        }, 0);
    }


    @Override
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
     * change_avatar message with the user's number in msgInfo. It is stored unencrypted, sent and
     * shown.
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
     * Creates and stores the incoming group entry of the given type from a template message, then
     * shows it and notifies. The id is "msgId" plus the template's time, so a template time of 500
     * gives msgId500. The notification is skipped when the user owns the group. A null
     * conversation gives a null role, which is not OWNER, so the notification is shown.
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
            msgNotification.setDisplayName("");
            msgNotification.setJid("");
        }
        msgNotification.setDisplayEmail(newMessage.getEmail());
        msgNotification.setDisplayNumber(ZangiEngineUtils.getNumberFromJidWithPlus(newMessage.getFrom()));
        msgNotification.setMessage(newMessage.getMsg());
        MemberRole groupRole = conv != null ? conv.getMemberType(AppUserManager.INSTANCE.getUserNumber()) : null;
        MemberRole memberRole = MemberRole.OWNER;
        if (groupRole != memberRole) {
            this.conversationManager.showNotification(msgNotification, newMessage);
        }
    }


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
     * Leave message whose msgInfo is the user's number plus "|email" when an email is set, the
     * same "number|email" format the kick handler splits.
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
        String userNumber = ZangiEngineUtils.getNumberFromJid(getUsername());
        String msgInfo = !TextUtils.isEmpty(getUserEmail()) ? userNumber + "|" + getUserEmail() : userNumber;
        msg.setMsgInfo(msgInfo);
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



    /**
     * Replays the pending group requests of every group that is not kicked, by state: rename,
     * invite, avatar upload, info, leave or create. It is skipped when unregistered or offline.
     * Before each state it waits up to 200 ms on the thread's own monitor, and the whole pass
     * holds groupLockObj.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            if (!getSignallingService().isRegistered() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                Log.i(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            synchronized (groupLockObj) {
                List<Conversation> conversationList = mStorageService.getGroupConversationList();
                if (conversationList != null) {
                    for (Conversation conversation : conversationList) {
                        if (conversation.isKicked()) continue;

                        for (ZangiGroup.GroupState state : conversation.getZangiGroup().getStateSet()) {
                            synchronized (this) {
                                try {
                                    this.wait(200);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                            switch (state) {
                                case NAME_CHANGED:
                                    Log.d(TAG, "GroupCheckThread group NAME_CHANGED needed " + "g_name=" + conversation.getZangiGroup().getFiledName());
                                    sendChangeGroupNameJson(conversation);
                                    break;
                                case MEMBER_ADDED:
                                    Log.d(TAG, "GroupCheckThread group JOIN needed " + "g_name=" + conversation.getZangiGroup().getFiledName());
                                    sendJoinToGroupJson(conversation.getZangiGroup());
                                    break;
                                case AVATAR_CHANGED:
                                    Log.d(TAG, "GroupCheckThread group AVATAR_CHANGED needed " + "g_name=" + conversation.getZangiGroup().getFiledName());
                                    uploadGroupChatAvatars(conversation, false);
                                    break;
                                case AVATAR_CHANGED_FIRST_TIME:
                                    Log.d(TAG, "GroupCheckThread group AVATAR_CHANGED needed " + "g_name=" + conversation.getZangiGroup().getFiledName());
                                    uploadGroupChatAvatars(conversation, true);
                                    break;
                                case INFO_NEEDED:
                                    Log.d(TAG, "GroupCheckThread group INFO needed " + "g_name=" + conversation.getZangiGroup().getFiledName());
                                    sendChatGroupINFOJson(conversation);
                                    break;
                                case MEMBER_REMOVED:
                                    Log.d(TAG, "GroupCheckThread group LEAVE needed " + "g_name=" + conversation.getZangiGroup().getFiledName());
                                    sendLeaveGroupJson(conversation);
                                    break;
                                case GROUP_CREATED:
                                    Log.d(TAG, "GroupCheckThread group CREATE needed " + "g_name=" + conversation.getZangiGroup().getFiledName());
                                    sendGroupCreateJson(conversation);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }




    /**
     * Download listener tied to one message and one chat. Progress posts
     * FILE_DOWNLOADED_INPROGRESS, a new transfer id is stored and published, failures mark the
     * message failed, and low memory is reported to the presenter.
     */
    private class DownloadEventCallback implements AwsEventCallback {
        ZangiMessage message;
        String mChat;

        DownloadEventCallback(ZangiMessage _zangiMessage, String _chat) {
            this.message = _zangiMessage;
            this.mChat = _chat;
        }

        @Override
        public void onProgress(int _id, long _progress) {
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.FILE_DOWNLOADED_INPROGRESS, message);
        }

        @Override
        public void onCreateId(int _id) {
            mStorageService.updateFileMessageTransferId(message.getMsgId(), _id);
            message.setFileTransferId(_id);
            updateChat(message, message.getChat());
            tarnsferIdCreated(message, mChat);
        }

        @Override
        public void onComplete(int _id, String _filePath) {
            if (!message.isValidFile()) {
                Log.e(TAG, "file NOT YET DOWNLOADED, CANT delete");
                message.setTransferStatus(MessageTransferStatus.transferFailed);
                getStorageService().updateMessageTransferStatus(message);
                updateChat(message, message.getChat());
                return;
            }
            if (Constants.IS_ENCRYPTION && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup()) {
                String to = ZangiEngineUtils.getNumberFromJid(message.getFrom());

                byte[] bytes = Utils.getByte(message.getFilePath());
                TreeMap<MessageField, Object> byteMap = new TreeMap<MessageField, Object>();
                byteMap.put(MessageField.E_FILE, bytes);

                // The status is set to preAckServer and stored before decryption.
                message.setStatus(MessageStatus.preAckServer);
                getStorageService().updateMessageStatus(message);

                try {
                    byteMap = CryptManager.INSTANCE.decrypt(message.getMsgId(), to, byteMap, message.getIsExistKey(), false);

                } catch (Exception ignored) {
                    byteMap = null;
                }

                boolean decryptFailed = byteMap == null;

                if (decryptFailed) {
                    CryptManager.INSTANCE.setReset(false, to);
                }
                boolean reset = CryptManager.INSTANCE.getResset(to);
                if (decryptFailed || reset) {
                    message.setCryptInfo(CryptType.BAD_FILE_DECRYPT);
                    getStorageService().updateMessage(message);

                    String email = message.getEmail();
                    if (email == null) {
                        email = "";
                    }

                    MessagingServiceEncryption encryption = MessagingServiceEncryption.INSTANCE;
                    BadMessageBean bean = new BadMessageBean();
                    bean.setTo(to);
                    bean.setEmail(email);
                    bean.setMsgId(message.getMsgId());
                    bean.setReset(reset);
                    encryption.sendCryptMessage(bean);

                    Log.e(TAG, "BAAAAAAAAAAADDDDDDDDDDDDDDDDD " + message.getMsgId());


                    // The reset flag is cleared after the notice. reset was read earlier, so the
                    // check below uses the value from before the clear.
                    CryptManager.INSTANCE.setReset(false, to);

                    if (!reset) {
                        return;
                    }
                }

                Utils.saveByteesToPath(message.getFilePath(), (byte[]) byteMap.get(MessageField.E_FILE));
            }


            message.setFilePath(_filePath);
            if (message.getMessageType() == MessageType.image) {
                try {
                    synchronized (syncObj) {
                        Bitmap scaledImageMinimum = ZangiFileUtils.scaleImageMinimum(message.getFilePath(), ZangiFileUtils.getThumbnailSize());
                        int aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(scaledImageMinimum);
                        if (aspectRatio != -1) {
                            message.setAspectRatio(aspectRatio);
                        }
                        getStorageService().updateAspectRatio(message);
                        ZangiFileUtils.writeBitmapToFile(PathManager.INSTANCE.getTEMP_DIR() + message.getFileName(), scaledImageMinimum);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException = " + e.toString());
                }
                message.setFileDuration(0);
                if (conversationManager != null) {
                    conversationManager.removeThumbImageCache(message.getMsgId());
                }
            } else if (message.getMessageType() == MessageType.video) {
                try {
                    String thumbPath = message.getThumbPath();
                    // FULL_SCREEN_KIND asks ThumbnailUtils for a large frame, which is then
                    // resized to the thumbnail size.
                    Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    int mediaThumbnailSize = ZangiFileUtils.getThumbnailSize();
                    Bitmap scaledImage = ZangiFileUtils.getResizeVideoBitmap(videoThumbnail, mediaThumbnailSize, MainApplication.Companion.getMainContext());
                    int aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(scaledImage);
                    if (aspectRatio != -1) {
                        message.setAspectRatio(aspectRatio);
                    }
                    getStorageService().updateAspectRatio(message);
                    ZangiFileUtils.writeBitmapToFile(thumbPath, scaledImage);

                    // KITKAT_WATCH is API 20, so this runs on API 21 and later. Scanning the
                    // incoming directory posts UPDATE_GALLERY, with imageAndVideo set for videos.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        MediaScannerConnection.scanFile(MainApplication.Companion.getMainContext(), new String[]{PathManager.INSTANCE.getINCOMING_DIR()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Intent intent = new Intent();
                                        switch (message.getMessageType()) {
                                            case voice:
                                                break;
                                            case location:
                                                break;
                                            case contact:
                                                break;
                                            case text:
                                                break;
                                            case image:
                                                break;
                                            case video:
                                                intent.putExtra("imageAndVideo", true);
                                                break;
                                        }
                                        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_GALLERY, intent);
                                    }
                                });
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                if (conversationManager != null) {
                    conversationManager.removeThumbImageCache(message.getMsgId());
                }
                int duration = 0;
                // Duration in milliseconds from MediaPlayer, or 0 when the player cannot be
                // created. The player is released right after.
                MediaPlayer mp = MediaPlayer.create(MainApplication.Companion.getMainContext(), Uri.parse(message.getFilePath()));
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.release();
                }
                message.setFileDuration(duration);
                if (conversationManager != null) {
                    conversationManager.removeThumbImageCache(message.getMsgId());
                }
                if (presenter != null) {
                    presenter.updateItem(message);
                }
            } else if (message.getMessageType() == MessageType.file) {
                message.setFileDuration(0);
                if (message.getFileSize() == 0L && message.getFilePath() != null) {
                    File f = new File(message.getFilePath());
                    message.setFileSize(f.length());
                }
            }else if(message.getMessageType() == MessageType.voice ) {
                if(message.getFileSize() == 0L && message.getFilePath() != null) {
                    File f = new File(message.getFilePath());
                    message.setFileSize(f.length());
                }
            }

            // Voice, image, video and file messages count toward the conversation size.
            switch (message.getMessageType()) {
                case voice:
                    ConversationSize.recalculate(message, true);
                    break;
                case location:
                    break;
                case contact:
                    break;
                case text:
                    break;
                case image:
                    ConversationSize.recalculate(message, true);
                    break;
                case video:
                    ConversationSize.recalculate(message, true);
                    break;
                case file:
                    ConversationSize.recalculate(message, true);
                    break;
            }

            message.setStatus(MessageStatus.preAckServer);
            getStorageService().updateMessageStatus(message);
            updateChat(message, message.getChat());
            // The downloaded file is handed to the media scanner, and FILE_DOWNLOAD_COMPLETE is
            // posted with the message.
            File file = new File(message.getFilePath());
            new SingleMediaScanner(MainApplication.Companion.getMainContext(), file);
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.FILE_DOWNLOAD_COMPLETE, message);
        }

        @Override
        public void onFailed(int id) {
            fileLoadingFailed(message);
            Log.e(TAG, "faild -> 6");
        }

        @Override
        public void onFetchFailed() {
            message.setTransferStatus(MessageTransferStatus.transferFailed);
            getStorageService().updateMessageTransferStatus(message);
        }

        @Override
        public void onLowMemory(int id) {
            if (presenter != null) {
                presenter.memoryIsFull();
            }
        }

        @Override
        public void onError(int id, Object _err) {
            fileLoadingFailed(message);
            Log.e(TAG, "faild -> 7");
        }
    }


    /**
     * Scans a single file: it connects on construction, scans once connected, and disconnects when
     * the scan completes.
     */
    class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }

    }



    /**
     * Upload listener for one message, with its chat and recipient.
     */
    private class UploadEventCallback implements AwsEventCallback {
        ZangiMessage mZangiMessage;
        String mChat;
        String setTo;

        UploadEventCallback(ZangiMessage _zangiMessage, String _chat, String _setTo) {
            this.mZangiMessage = _zangiMessage;
            this.mChat = _chat;
            this.setTo = _setTo;
        }

        @Override
        public void onProgress(int _id, long _progress) {
            // Progress goes to broadcastMediaState as UPLOADING with the parent id, and is posted
            // as MEDIA_FILE_UPLOADING_PROGRESS.
            broadcastMediaState((int) _progress, MediaFileState.UPLOADING, mZangiMessage.getMsgId(), mZangiMessage.getParentId());

            Intent intent = new Intent();
            intent.putExtra("progress", _progress);
            intent.putExtra("msgId", mZangiMessage.getMsgId());
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_PROGRESS, intent);
        }

        @Override
        public void onCreateId(int _id) {
            mStorageService.updateFileMessageTransferId(mZangiMessage.getMsgId(), _id);
            mZangiMessage.setFileTransferId(_id);
            tarnsferIdCreated(mZangiMessage, mChat);

        }

        @Override
        public void onComplete(final int _id, String _filePath) {
            MessageType messageType = mZangiMessage.getMessageType();
            File file = new File(MessagingService.INSTANCE.getEncryptFileDir(mZangiMessage.getMsgId()));
            if (file.exists()) {
                file.delete();
            }
            switch (messageType) {
                case voice:
                    ConversationSize.recalculate(mZangiMessage, true);
                    break;
                case location:
                    break;
                case contact:
                    break;
                case text:
                    break;
                case image:
                case video: {
                    String tmpFile = mZangiMessage.getTmpFilePath();
                    File f = new File(tmpFile);
                    if (f.exists()) {
                        f.delete();
                    }
                    ConversationSize.recalculate(mZangiMessage, true);
                    break;
                }
                case file:
                    ConversationSize.recalculate(mZangiMessage, true);
                    break;
                case thumb_image:
                case thumb_video:
                    sendMessageAfterSuccessfulUpload(mZangiMessage);
                    return;
            }
            ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessageById(mZangiMessage.getMsgId());
            if (message != null) {
                try {
                    if (conversationManager != null) {
                        conversationManager.removeThumbImageCache(message.getMsgId());
                    }
                    synchronized (syncObj) {
                        Bitmap bitmap = null;
                        if (message.getMessageType() == MessageType.image) {
                            bitmap = ZangiFileUtils.scaleImageMinimum(message.getFilePath(), ZangiFileUtils.getThumbnailSize());
                        } else if (message.getMessageType() == MessageType.video) {
                            Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                            int mediaThumbnailSize = ZangiFileUtils.getThumbnailSize();
                            bitmap = ZangiFileUtils.getResizeVideoBitmap(videoThumbnail, mediaThumbnailSize, MainApplication.Companion.getMainContext());
                        }
                        if (bitmap != null) {
                            ZangiFileUtils.writeBitmapToFile(message.getThumbPath(), bitmap, false);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException = " + e.toString());
                }
                // Sender and id form the remote path, the same form sendFile assigns.
                message.setFileRemotePath(mZangiMessage.getFrom() + "/" + mZangiMessage.getMsgId());
                message.setTransferStatus(MessageTransferStatus.transferNone);
                getStorageService().updateMessage(message);
                updateChat(message, mChat);
                sendMessagePacket(message, setTo);

                Intent intent = new Intent();
                intent.putExtra("msgId", mZangiMessage.getMsgId());
                NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_COMPLETED, intent);
            }
        }

        @Override
        public void onFailed(int id) {
            fileLoadingFailed(mZangiMessage);

            Log.e(TAG, "faild -> 8");

            Intent intent = new Intent();
            intent.putExtra("msgId", mZangiMessage.getMsgId());
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_FAILD, intent);
        }

        @Override
        public void onFetchFailed() {
            fileLoadingFailed(mZangiMessage);
            Log.e(TAG, "faild -> 9");
            Intent intent = new Intent();
            intent.putExtra("msgId", mZangiMessage.getMsgId());
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_FAILD, intent);
        }

        @Override
        public void onLowMemory(int id) {
            if (presenter != null) {
                presenter.memoryIsFull();
            }
        }

        @Override
        public void onError(int id, Object _err) {
            fileLoadingFailed(mZangiMessage);
            Log.e(TAG, "faild -> 10");

            Intent intent = new Intent();
            intent.putExtra("msgId", mZangiMessage.getMsgId());
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MEDIA_FILE_UPLOADING_FAILD, intent);
        }
    }
}
