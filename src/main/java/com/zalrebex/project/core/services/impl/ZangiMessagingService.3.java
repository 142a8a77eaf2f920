package com.zalrebex.project.core.services.impl;
import android.content.Intent;
import android.text.TextUtils;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.Pending.Pending;
import com.zalrebex.project.core.Pending.PendingMessageType;
import com.zalrebex.project.core.Pending.PendingType;
import com.zalrebex.project.core.Signaling.SignalingGroupInfo;
import com.zalrebex.project.core.ZFramework.ZFileManager;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.dataaccess.dao.MemberConfigurationDAO;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.model.MessageCalculation;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.sms.AdminState;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberConfigeState;
import com.zalrebex.project.core.model.sms.MemberConfiguration;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageConversationType;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.VoiceDuration;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import java.util.HashMap;
import java.util.List;

/**
 * Messaging service that handles group events, outgoing group control messages, queued sends and
 * resends. The presenter may be null, and every call to it is guarded.
 */
public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

    private static final String TAG;

    IConversationPresenter presenter;
    IConversationManager conversationManager;

    private IStorageService mStorageService;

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
            // A group without a name is treated as incomplete. It is flagged INFO_NEEDED and
            // stored, and the group info request, the avatar download and the existence check all
            // follow.
            if (s == null || s.equals("")) {
                ZangiGroup group = zangiConversation.getZangiGroup();
                Log.i(TAG, "Group INFO needed gr_name=" + group.getFiledUid());
                group.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
                mStorageService.updatetGroupTable(group);
                sendChatGroupINFOJson(zangiConversation);
                downloadGroupChatAvatars(zangiConversation);
                ConferenceManager.INSTANCE.checkGroupExist(msg, group);
            }
            if (msg.getFrom() != null) {
                isMeLeft = msg.getFrom().contains(getUsername());
            }
            if (isMeLeft && msg.getMessageType() == MessageType.leave) {
                broadcastGroupEvent(conversationJid, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM");
                Conversation conversation = mStorageService.getConversationItemByChat(conversationJid);
                if (this.presenter != null) {
                    this.presenter.groupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_LEAVE_ROOM");
                }
                // After the user's own leave has been announced, a group with at most one member
                // left gets no further handling. That means no leave entry is processed for it.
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

            if (msg.getMessageType() == MessageType.join) {
                String[] tmp = msg.getMsgInfo().split("\\|");

                if (tmp.length > 1) {
                    Contact contact1 = null;
                    ContactNumber number1 = ZangiEngine.getInstance().getStorageService().getContactNumber(null, tmp[1]);
                    if (number1 != null)
                        contact1 = number1.getFirstContact();
                    if (contact1 == null) {
                        s = tmp[1];
                        // isMeGrJoined is set only when the joined member is not in the contacts.
                        // If the member resolves to a contact it stays false.
                        isMeGrJoined = tmp[0].contains(getUsername());
                    } else {
                        ContactNumber number2 = contact1.getContactNumbers().get(0);
                        s = TextUtils.isEmpty(number2.getEmail()) ? contact1.getDisplayName() : String.valueOf(number2.getEmail());
                    }
                } else {
                    Contact contact1 = null;
                    ContactNumber number1 = ZangiEngine.getInstance().getStorageService().getContactNumber(tmp[0], null);
                    if (number1 != null)
                        contact1 = number1.getFirstContact();
                    if (contact1 == null) {
                        // Without an email, the number is shown with a leading "+" and compared
                        // with the username in that form.
                        s = "+" + tmp[0];
                        isMeGrJoined = s.contains(getUsername());
                    } else {
                        ContactNumber number2 = contact1.getContactNumbers().get(0);
                        s = TextUtils.isEmpty(number2.getEmail()) ? contact1.getDisplayName() : String.valueOf(number2.getEmail());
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
                groupKickRecive(isMeLeft, zangiConversation, msg, contact, isMeGrJoined, tmpName);
            } else if (zangiConversation.isKicked()) {
                groupKickAckRecived(zangiConversation);
            }
        }
    }

    private void receivedMessage(ZangiMessage mess) {
        Intent i = new Intent();
        i.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", mess.getChat());
        // The change notice asks listeners to update the conversation's position. It is posted
        // before the presenter is told, and is posted even when no presenter is set.
        i.putExtra("com.voltamovement.org.voltasecurecommunications.c_update_position", true);

        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, i);

        if (this.presenter != null) {
            this.presenter.messageRecived(mess);
        }
    }

    private void reciveSignalingVoice(ZangiMessage message) {
        // Without voice data the message is marked failed and no file is written.
        if (message.getVoiceData() == null) {
            message.changeTransferStatus(MessageTransferStatus.transferFailed);
            return;
        }
        byte[] bytes = message.getVoiceData();
        String fileName = PathManager.INSTANCE.getMessagePath(message);
        ZFileManager.INSTANCE.createFile(fileName, bytes);
        Long duration = VoiceDuration.INSTANCE.getDuration(fileName);
        // The message text holds the voice duration read back from the written file, not the audio
        // itself.
        message.setMsg(duration.toString());
        message.changeTransferStatus(MessageTransferStatus.transferDone);

    }

    private Conversation recivedGroupInfo(SignalingGroupInfo event, Boolean isNotifyAvatar) {
        String roomUid = event.getRoomUid();

        Conversation conv = mStorageService.getConversationItemByChat(roomUid);
        // A room with no stored conversation, or with no jid, is returned as found (possibly null)
        // and nothing is updated.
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
        // A missing configuration row is inserted empty first. Its fields are filled below and
        // written by the update call.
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
        // If the received info does not contain the current user, only the stored group's state
        // changes: a named group becomes LEAVED and an unnamed one DELETED. The received group
        // data is not kept.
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
            // The conversation takes the new group only if the table update reports success.
            // Otherwise it keeps the old object.
            if (isInserted) {
                conv.setZangiGroup(group);
                if (isNotifyAvatar) {
                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conv);
                    // The avatar event is broadcast only when the group has no avatar of its own
                    // and the name differs from the one stored before this update.
                    if (!conv.isGroupAvatarExist() && !conv.getConversationGroupName().equals(oldGroupNme)) {
                        broadcastGroupAvatarEvent(conv);
                    }
                }
            }
        }
        return conv;
    }

    private void replaceMessage(ZangiMessage which, ZangiMessage with) {
        if (this.presenter != null) {
            // Only the ids are passed, and both are looked up in the chat of the message being
            // replaced.
            this.presenter.replaceMessage(which.getChat(), which.getMsgId(), with.getMsgId());
        }
    }

    private void sendAddMember(Conversation conv, ChatMember mem) {
        ZangiMessage mess = new ZangiMessage();

        mess.setTo(conv.getZangiGroup().getFiledUid());
        mess.setChat(conv.getZangiGroup().getFiledUid());
        // Messages go out from the user's email when one is set, and from the username otherwise.
        if (TextUtils.isEmpty(getUserEmail())) {
            mess.setFrom(getUsername());
        } else {
            mess.setFrom(getUserEmail());
        }

        String memJid = ZangiEngineUtils.getNumberFromJid(mem.getMemberJid());
        // Builds "number|email", or just "number" when the member has no email.
        // processGroupMessage splits on "|" to read it back.
        mess.setMsgInfo(!TextUtils.isEmpty(mem.getMemberEmail()) ? memJid + "|" + mem.getMemberEmail() : memJid);
        mess.setIncoming(false);
        mess.setGroup(true);
        mess.setMessageType(MessageType.join);
        long time = System.currentTimeMillis();
        mess.setTime(time);
        // The id is derived from the send time, so two messages created in the same millisecond
        // get the same id.
        mess.setMsgId("msgId" + String.valueOf(time));

        // The message is stored before it is sent and only then added to the open chat, so the
        // chat always shows a message that already exists in storage.
        storeOutgoingMessage(mess, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(mess, mess.getTo());
        addToChat(mess);
        Log.info("GROUP_SENDING ", "sendAddMember, msg ", mess.toString());
    }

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

        // The new name travels in msgInfo. Sending follows the same store, send, add order as the
        // other group messages.
        storeOutgoingMessage(mess, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(mess, mess.getTo());
        addToChat(mess);
        Log.info("GROUP_SENDING ", "sendChangeGroup, msg ", mess.toString());
    }

    private void sendChangeGroupAvatarJson(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        json.setAvatarSize(conversation.getZangiGroup().getAvatarSize());
        json.setTitle(conversation.getZangiGroup().getFiledName());
        ProjectWrapper.sendChangeGroupAvatar(ZangiGroupChatJson.toJsonString(json));
    }

    private void sendChangeGroupNameJson(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        json.setTitle(conversation.getZangiGroup().getFiledName());
        ProjectWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(json));
    }

    private void sendChatGroupINFOJson(Conversation conversation) {
        if (conversation != null && conversation.getZangiGroup() != null) {
            String s = ZangiGroup.toGroupInfoJsonObj(conversation.getZangiGroup()).toJsonString();
            if (s != null) {
                Log.info("GROUP_SENDING ", "sendChatGroupINFOJson, json ", s);
                ProjectWrapper.sendChatGroupINFO(s);
            }
        }
    }

    private void sendChildMessageBytes(final ZangiMessage zangiMessage) {
        // Each call starts its own thread and returns at once. The caller gets no result or error
        // back.
        new Thread(() -> sendChildMessageBytesTask(zangiMessage), "sendMessageBytes Thread").start();
    }

    private void sendGroupCreateJson(Conversation conversation) {
        String s = ZangiGroup.toJsonObjForCreateGroup(conversation.getZangiGroup()).toJsonString();
        Log.info("GROUP ", "sendGroupCreateJson : ", s, ", zangiConversation: " + conversation);
        ProjectWrapper.sendCreateGroup(s);

    }

    private void sendJoinToGroupJson(ZangiGroup zgc) {
        ProjectWrapper.sendInviteMembersToJoinGroup(ZangiGroupChatJson.toJsonString(ZangiGroup.toJsonObj(zgc)));
    }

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

    private void sendKickUserGroupJson(ChatMember memberToKick) {
        ZangiGroup group = new ZangiGroup();
        group.setFiledUid(memberToKick.getGroupUid());
        // A temporary group with only the uid and the member to kick is built so the same JSON
        // conversion used for invites can be reused.
        group.addMember(new ChatMember(memberToKick.getMemberJid(), MemberRole.ADMIN));

        ProjectWrapper.sendKickMemberFromGroup(ZangiGroupChatJson.toJsonString(ZangiGroup.toJsonObj(group)));
    }

    private void sendLeaveGroupJson(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        String s = ZangiGroupChatJson.toJsonString(json);
        Log.info("GROUP ", "sendLeaveGroup Json : ", s, ", conversation: " + conversation);
        ProjectWrapper.sendLeaveFromGroup(s);
    }

    private void sendMessageBytes(final ZangiMessage message) {
        try {
            Conversation zangiConversation = getConversationForSendMessageOrDeleteMessage(message);

            // Without a conversation the message is neither queued nor marked, and it returns
            // silently.
            if (zangiConversation == null) {
                return;
            }
            setSyncProfileTypeToMessage(message, zangiConversation);
            message.setTo(ZangiEngineUtils.getNumberFromJid(zangiConversation.getConversationJid()));

            // The stored user email is attached, or an empty string when none is configured.
            message.setEmail(getConfigurationService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
            if (message.getMsgId() != null) {
                // Calculation data is prepared only for messages that already have an id.
                MessageCalculation.Companion.getCalculationObject(message.getMsgId(), message, true);
            }
            if (!canSendMessage(message)) {
                return;
            }

            // The message enters the send queue only after canSendMessage passes. Queuing is done
            // as a Pending entry holding the message map and the current time.
            Pending pending = new Pending(message.toMap(), System.currentTimeMillis(), message.getMsgId(), !message.isOutgoingSMS(), PendingMessageType.message, PendingType.none);
            MessagingService.INSTANCE.addMessageToQueue(pending);
        } catch (Exception e) {
            Log.e(TAG, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
        }
    }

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

    private void showNotification(ZangiMessage message) {
        MsgNotification msgNotification = getMessageNotification(message);
        conversationManager.showNotification(msgNotification, message);
    }

    private HashMap<MsgNotification, List<ZangiMessage>> sortMessagesByConversationId(List<ZangiMessage> messages) {
        HashMap<MsgNotification, List<ZangiMessage>> collections = new HashMap<MsgNotification, List<ZangiMessage>>();
        // Messages are grouped by chat. The first message of a chat goes to
        // createNewNotificationGroup, and later ones are added to the list found for that chat.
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

    private void startResendingThreads() {
        // Nothing is resent, not even the status, while an audio or video session is active.
        if (AVSession.hasActiveSession()) {
            return;
        }

        boolean isOnlineStatusEnabled = getStorageService().getBooleanSetting("DELIVERED_ONLINE_STATUS", false);
        // The online status is sent only when the DELIVERED_ONLINE_STATUS setting is on. The
        // default is off.
        if (isOnlineStatusEnabled) {
            sendUserStatus();
        }

        MessagingService.INSTANCE.resend();
    }

    private void startReworkMessageFiles() {
        List<ZangiMessage> messages = getStorageService().getUndeliveredFiles();

        for (ZangiMessage message : messages) {
            // Drop messages that have no chat.
            if (message.getChat().equals("")) {
                ZangiEngine.getInstance().getStorageService().deleteMessage(message.getMsgId());
                continue;
            }

            if (message.isFileMessage()) {
                // Every undelivered file message not already failed is marked failed and saved, so
                // no transfer is left shown as in progress.
                if (!message.isMessageTransferStatusFaild()) {
                    message.setTransferStatus(MessageTransferStatus.transferFailed);
                    getStorageService().updateMessageTransferStatus(message);
                    Log.e(TAG, "faild -> 3");
                }
            }
        }
    }

    private void tarnsferIdCreated(ZangiMessage message, String fromJid) {
        Log.d(TAG, "tarnsferIdCreated msgId = " + message.getMsgId() + "relId = " + message.getRel());
        Intent i = new Intent();
        // Listeners receive the pairing of message id and transfer id. The presenter is told
        // afterwards, when one is set.
        i.putExtra("msgId", message.getMsgId());
        i.putExtra("trId", message.getFileTransferId());
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CREATE_TRANSFER_ID, i);

        if (this.presenter != null) {
            this.presenter.tarnsferIdCreated(fromJid, message);
        }
    }
}
