package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.managers.RoomManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.AdminState;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageConversationType;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Turns group event messages into stored display texts and member changes, builds message
 * notifications, and sends or resends messages.
 */
public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

    private static final String TAG;
    /**
     * The presenter may be null; every call below checks it first.
     */
    IConversationPresenter presenter;
    private IStorageService mStorageService;

    private void groupChangeAvatarRecive(Conversation conversation, boolean isMe,
                                         String whomNamene, ZangiMessage message) {

        // Any avatar change in a kicked conversation clears both LEAVED and DELETED.
        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }

        // Only another member's change drops the stored avatar, broadcasts, then downloads again,
        // in that order.
        if (!isMe) {
            conversation.removeGroupAvatar();
            broadcastGroupAvatarEvent(conversation);
            downloadGroupChatAvatars(conversation);
        }
        Log.i(TAG, "Group change_avatar gr_name=" + conversation.getZangiGroup().getFiledName());
        String displayMsg = isMe ? MainApplication.Companion.getMainContext().getString(R.string.you_changed_avatar) : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_changed_avatar), whomNamene);
        message.setMsg(displayMsg);
        mStorageService.updateMessage(message);
    }

    /**
     * Kotlin callback shape: the encrypted message is sent and Unit is returned.
     */
    private Unit encryptAndSendMessageCallback(ZangiMessage zangiMessage, ZangiMessage originalZangiMessage) {
        sendMessageBytes(zangiMessage);
        return Unit.INSTANCE;
    }

    private void groupChangeNameRecive(boolean isMe, Conversation conversation, ZangiMessage message) {
        // Only another member's rename is written to the group table; the new name comes from
        // msgInfo.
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

        // The avatar event is broadcast here only when no group avatar exists.
        if (!conversation.isGroupAvatarExist()) {
            broadcastGroupAvatarEvent(conversation);
        }
    }

    private void groupJoinRecive(Conversation conversation, ZangiMessage message, boolean isMe,
                                 String whomNamene, String fromName, boolean amKicked) {
        // The group_create message is generated at most once per conversation, guarded by
        // hasCreatedGroupMessage, when the join info names the own username.
        if ((message.getMsgInfo()).contains(getUsername())) {
            if (!getStorageService().hasCreatedGroupMessage(conversation.getConversationJid())) {
                generateGroupMessage(message, conversation.getConversationJid(), MessageType.group_create);
            }
        }
        if (!isMe) {
            // Being added again clears the LEAVED and DELETED states.
            if (conversation.isKicked()) {
                conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                conversation.removeGroupState(ZangiGroup.GroupState.DELETED, false);
            }

            // A new member's role follows the group's admin state: ADMIN only when every member is
            // admin.
            MemberRole userRoomRole = conversation.getAdminState() == AdminState.ALL_ADMIN ? MemberRole.ADMIN : MemberRole.MEMBER;
            String userJid = message.getMsgInfo();
            String needRefresh = getUsername();
            // Avatars are downloaded again only when the joined jid is exactly the own username.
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
            displayMsg = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_added), whomNamene);
        } else {
            // When the own user was added, the group info JSON is sent for this conversation, and
            // the text names only the adder.
            if (amKicked) {
                displayMsg = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added_you), fromName);
                sendChatGroupINFOJson(conversation);
            } else {
                displayMsg = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added), fromName, whomNamene);
            }
        }
        message.setMsg(displayMsg);
        mStorageService.updateMessage(message);
    }

    private void groupKickRecive(boolean isMe, Conversation conversation, ZangiMessage message,
                                 Contact whomNamene, boolean amKicked, String fromName) {
        if (!isMe) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            String needRefresh = message.getMsgInfo();
            // If the removed member's info contains the own number, the conversation is marked
            // LEAVED before the group table is stored.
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
        // msgInfo may hold two "|"-separated fields. With two fields the second is looked up in
        // the email position. With one, the whole value is looked up as a number.
        String[] msgInfoKick = message.getMsgInfo().split("\\|");
        Contact contact;
        if (msgInfoKick.length > 1) {
            ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(null, msgInfoKick[1]);
            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            } else {
                contact = whomNamene;
            }
        } else {
            ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(msgInfoKick[0], null);
            if (contactNumber != null) {
                contact = contactNumber.getFirstContact();
            } else {
                contact = whomNamene;
            }
        }

        // With no contact found, the raw field is shown. amKicked is set when the raw info
        // contains the own username; this can only set the passed flag, never clear it.
        if (contact != null) {
            displayName = contact.getName();
        } else {
            if (msgInfoKick.length > 1) {
                displayName = msgInfoKick[1];
                if (msgInfoKick[0].contains(getUsername())) {
                    amKicked = true;
                }
            } else {
                // "+" is prefixed before the contains check, which still matches because contains
                // ignores the prefix.
                displayName = "+" + msgInfoKick[0];
                if (displayName.contains(getUsername())) {
                    amKicked = true;
                }
            }
        }
        // isMe wins over amKicked, which wins over the third-person text.
        String displayMsg = isMe ? String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_kicked), displayName) : (amKicked ? String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked_you), fromName) : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked), fromName, displayName));
        message.setMsg(displayMsg);
        mStorageService.updateMessage(message);
        RoomManager.INSTANCE.membersChanged(conversation);
    }

    /**
     * A kick acknowledgement clears both LEAVED and DELETED.
     */
    private void groupKickAckRecived(Conversation conversation) {
        conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
        conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
    }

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

    private MsgNotification getMessageNotification(ZangiMessage zangiMessage) {
        String displayNumber;
        // A fixed sender number, matched case-insensitively with or without a leading "+", gets a
        // fixed display label instead of its number.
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
            // parseLong gives -1 when displayNumber is not numeric, such as the fixed label or a
            // first name, so the text is shown as is. Only numeric values go through the contact
            // and email lookup.
            if (ZangiStringUtils.parseLong(displayNumber, -1) == -1) {
                n.setDisplayName(displayNumber);
            } else {
                n.setDisplayName(getNotificationDisplayName(displayNumber, zangiMessage.getEmail()));
                n.setDisplayEmail(zangiMessage.getEmail());
            }
            n.setDisplayNumber(displayNumber);
        }
        n.setDisplayEmail(zangiMessage.getEmail());
        n.setDisplayNumber(displayNumber);
        n.setMessage(zangiMessage.getMsg());
        // Media types replace the text body with a localized placeholder. The default branch keeps
        // the message text set just above.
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

    private String getNotificationDisplayName(String displayNumber, String email) {
        Contact contact = null;
        ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(displayNumber, email);
        if (contactNumber != null)
            contact = contactNumber.getFirstContact();

        if (!TextUtils.isEmpty(email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            return email;
        }

        return displayNumber;
    }

    private List<ZangiMessage> getMessagesListFromNotificationMap(Map<MsgNotification, List<ZangiMessage>> map,
                                                                  String jid) {
        // Linear scan that returns the first entry whose jid matches, or null when none does.
        for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : map.entrySet()) {
            if (entry.getKey().getJid().equals(jid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private Boolean isOneNotification(List<ZangiMessage> values) {
        // True only for exactly one message.
        return values.size() == 1;
    }

    private void resendAfterNetworkChange() {
        startResendingThreads();
    }

    /**
     * Failed messages are skipped. Others are resent only when their conversation exists, is
     * created and active, the id is not null, and no send with that id is pending, so a message is
     * not sent twice.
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

    private void sendChildMessageBytesTask(ZangiMessage message) {
        try {
            Long id = message.getConvId();
            Conversation conversation = mStorageService.getConversationItemById(id);
            message.setConversation(conversation);

            // A message with no conversation and no parent (parentId below 1) is deleted. The
            // thrown exception is caught at the end of this method and only logged, so nothing is
            // sent.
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
            // Email defaults to "" here, while getUserEmail defaults to null.
            message.setEmail(getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
            byte[] thumbnailData = null;

            // Thumbnail source order: the encrypted thumbnail, then raw bytes (the GIF thumb for
            // GIFs). When not sending by that path, a GIF is compressed into msgInfo instead. This
            // must happen before toJson below so the JSON carries it.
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

            // The whole message is serialized as JSON and encoded as UTF-8 bytes.
            byte[] data = message.toJson().getBytes(Charset.forName("UTF-8"));

            // Outgoing SMS goes through its own call and never carries thumbnail data.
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
     * Priority: the encrypted thumbnail, then the GIF thumb for GIFs, then the raw byte data.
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

    private String getUserEmail() {
        return getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }

    /**
     * A missing username is returned as "" instead of null.
     */
    private String getUsername() {
        String username = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        return username == null ? "" : username;
    }

    // true while more than 10 MB of internal memory would stay free after the file
    private boolean memoryFullOrNot(Context context, ZangiMessage msg) {
        // File.length is 0 for a missing file, so only the 10 MB margin is tested. Example: 50 MB
        // free and a 45 MB file leaves 5 MB, giving false.
        long mRequiredSpace = new File(msg.getFilePath()).length();
        return ZangiFileUtils.getAvailableInternalMemorySize() - mRequiredSpace > (10 * 1024 * 1024);
    }

    /**
     * Both status notifications receive the same map with keys jid, msgId, status and seen. The
     * presenter is updated after them when present.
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
}
