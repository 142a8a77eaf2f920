package com.zalrebex.project.core.services.impl;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.Signaling.SignalingGroupInfo;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.info.ConversationSize;
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import d.b.e_2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

    private static final String TAG;

    private IStorageService mStorageService;
    private IZangiFileTransferService<ZangiMessage,String> messageFileTransferServiceImpl;

    IConversationPresenter presenter;
    HashMap<String, byte[]> imageMessageDatas = new HashMap<String, byte[]>();

    IConversationManager conversationManager;


    private final Object syncObj;

    /**
     * Runs when a file transfer finishes; _key becomes the local file path. The stored copy is
     * checked first so a transfer already marked failed is not revived.
     */
    @Override
    public void onCompleted(String _key, Object returnVal) {
        final ZangiMessage file = (ZangiMessage) returnVal;
        ZangiMessage msg = getStorageService().getMessageById(file.getMsgId());
        // A failure recorded in storage wins over this result: the downloaded gif file is removed
        // and no other state changes.
        if (msg != null && msg.getTransferStatus() == MessageTransferStatus.transferFailed){
            MessagingService.INSTANCE.deleteGifFileFromDirectory(msg.getExtra(), false);
            return;
        }
        file.setFilePath(_key);
        try {
            // Thumbnail scaling, aspect ratio and the temp thumbnail file are produced under
            // syncObj, so they run one at a time.
            synchronized (syncObj) {
                Bitmap bitmap = ZangiFileUtils.scaleImageMinimum(file.getThumbPath(), ZangiFileUtils.getThumbnailSize());
                int aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(bitmap);
                // -1 means no ratio could be read; the message keeps its previous ratio.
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
        // The field is read once so the null check and the call use the same reference.
        IConversationManager mConversationManager = this.conversationManager;
        if (mConversationManager != null) {
            // Dropping the cached thumbnail makes the chat load the newly written one.
            mConversationManager.removeThumbImageCache(file.getMsgId());
        }
        ConversationSize.recalculate(file, true);
        boolean valid = file.isValidFile();
        // A completed callback does not guarantee a usable file; an invalid one is stored as
        // transferFailed.
        if (!valid) {
            Log.e(TAG, "file NOT YET DOWNLOADED, CANT delete");
            file.setTransferStatus(MessageTransferStatus.transferFailed);
        } else {
            file.setTransferStatus(MessageTransferStatus.transferDone);
            if (!file.isIncoming()) {
                // Only outgoing messages move to serverRecived; incoming ones keep their status.
                file.setStatus(MessageStatus.serverRecived);
            }
            // Transfer id 0 marks that no transfer is attached any more.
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
     * Returns false only when the chat id is empty or no conversation exists; otherwise the info
     * message is added and GROUP_CHANGED posted.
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
        // Runs only for a group whose conversation is not flagged as created; pending messages are
        // resent after the group is stored.
        if (group != null && !conversation.isGroupCreated()) {
            group.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            conversation.setZangiGroup(group);
            mStorageService.updateConversation(conversation);
            mStorageService.updatetGroupTable(group);
            resendPendingMessages();
        }

        ChatMember owner = ZangiEngine.getInstance().getStorageService().getMember(msg.getFrom());
        // An unknown sender gives an empty email instead of null.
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
     * Handles a group delete from signaling. If the conversation does not exist yet, the room uid
     * is remembered instead.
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
            Set<String> sl = sp.getStringSet("DELETED_GROUP_SET", null);
            if (sl == null) {
                sl = new HashSet<>();
            }
            sl.add(event.getRoomUid());
            SharedPreferences.Editor editor = sp.edit();
            // clear() removes every other key in the DELETED_GROUP file, so that file only ever
            // holds this one set.
            editor.clear();
            editor.putStringSet("DELETED_GROUP_SET", sl).apply();

            return;
        }
        conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
        mStorageService.updatetGroupTable(conversation.getZangiGroup());
        // Adding one unread message makes the deleted group stand out in the list.
        getStorageService().setConversationUnreadMsgCount(conversation.getUnreadMsgCount() + 1, conversation);
        deleteGroupInfoMessage(conversation.getConversationJid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());

        if (presenter != null) {
            presenter.groupEvent(conversation, "com.voltamovement.org.voltasecurecommunications.GROUP_CHAT_KICK_USER");
        }
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED, conversation);
    }


    /**
     * Marks an outgoing message as acknowledged by the server. Edit, crypt and thumbnail messages
     * never change status here.
     */
    public void recived(String msgId) {
        ZangiMessage message = getStorageService().getMessageById(msgId, true);
        if (message == null || message.getMessageType() == MessageType.edit || message.getMessageType() == MessageType.crypt) {
            return;
        }
        if (message.isThumbnailMessage()) {
            return;
        }
        // Status only moves forward. A message already past preAckServer (delivered or seen) is
        // left unchanged.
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

    /**
     * Nothing is resent unless the "continue" setting is true. The work runs through the main
     * executor, not on the caller.
     */
    @Override
    public void resendPendingMessages() {
        boolean continueUploadOrDownload = ZangiEngine.getInstance().getConfigurationService().getBoolean("continue", false);
        if (!continueUploadOrDownload) return;
        MainApplication.Companion.getMainExecutor().execute(this::_lambda$resendPendingMessages$4);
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
     * from may carry a resource part; "user/device" becomes "user". The status listeners are told
     * before the message is looked up, even when it is missing.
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
                // A seen from another user implies delivery, so delivery is stored first. This
                // happens even when SHOW_SEEN is off.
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
            // In groups, seen is tracked per member. A seen echoed from our own user is ignored. A
            // member row is inserted when missing and updated only if not already seen.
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
            // Returns before writing so a repeated seen causes no extra storage or UI work.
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
        // The group is broadcast before the change is sent and before the conversation is stored.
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
        // The new name is stored and GROUP_CHANGED posted before the change is sent, so the UI
        // updates at once.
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
        // GROUP_CREATED is added and stored before the create request goes out.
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
        // Needs a presenter with an open conversation; otherwise nothing is deleted.
        if (presenter == null) {
            return;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation == null) {
            return;
        }
        // The last message is read once, before the loop. The chat preview is refreshed only when
        // the deleted message was last at that point, or when there was none.
        ZangiMessage lastMessage = getStorageService().getLastMessage(conversation.getConversationJid());
        for (ZangiMessage message : zangiMessageList) {
            if (message.isFileMessage()) {
                if (message.getTransferStatus() == MessageTransferStatus.transferDownloading || message.getTransferStatus() == MessageTransferStatus.transferSending) {
                    // A file still uploading or downloading is skipped entirely if its transfer
                    // cannot be cancelled.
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
                    // Media types give their size back to the conversation size.
                    ConversationSize.recalculate(message, false);
                    break;
            }
            // A separate delete packet is sent; rel carries the id of the deleted message.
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
            zangiMessage.setTime(message.getTime());
            zangiMessage.setConvId(message.getConvId());

            sendMessagePacket(zangiMessage, zangiMessage.getTo());
            if (message.getMessagesIdsList() != null && !message.getMessagesIdsList().isEmpty()) {
                getStorageService().deleteGroupMessages(message, message.getMessagesIdsList());
            }
            // For a message inside a grouped message, the parent's "id/ratio," list is rebuilt
            // without it. Example: ids [5,7], ratios [100,150], deleting 7 gives "5/100,".
            if (message.getParentId() > 0) {
                ZangiMessage parentMsg = getStorageService().getMessageByDbID(message.getParentId());
                if (parentMsg != null && parentMsg.getMessagesIdsList() != null) {
                    StringBuilder builder = new StringBuilder("");
                    for (int i = 0; i < parentMsg.getMessagesIdsList().size(); ++i) {
                        if (parentMsg.getMessagesIdsList().get(i) != message.getId()) {
                            builder.append(parentMsg.getMessagesIdsList().get(i).toString()).append("/").append(parentMsg.getAspectRatioList().get(i)).append(",");
                        }
                    }
                    // When the deleted message was the only member, the builder stays empty and
                    // the parent is not updated.
                    if (!TextUtils.isEmpty(builder)) {
                        parentMsg.setGroupMessagesIds(builder.toString());
                        getStorageService().updateMessagesIds(parentMsg);
                    }
                }
            }

            message.setGroupMessagesSet(null);
            message.setGroupMessagesIds(null);
            message.setParentId(0);

            // The message is kept as a delete marker with empty text, not removed from storage.
            message.setMessageType(MessageType.delete);
            message.setMsgInfo(getUsername());
            message.setMsg("");
            getStorageService().updateMessage(message);
            updateConversationLastMessageForMessageStatusIfNeeded(message);
            if (presenter != null) {
                presenter.messageDeleted(message.getMsgId());
            }
            if (lastMessage == null || lastMessage.getId() == message.getId()) {
                updateChat(message, message.getChat());
            }
        }
    }

    @Override
    public void sendDocumentFile(final ZangiMessage fileMsg, ZangiMessage replyMessage) {

        File file = new File(fileMsg.getFilePath());
        long fileLength = file.length();

        // Zero length also covers a missing file. The toast is posted to the main handler because
        // Toast needs the UI thread.
        if (fileLength == 0) {
            MainApplication.Companion.getMainHandler().post(() ->
                    Toast.makeText(MainApplication.Companion.getMainContext(), e_2.file_not_found, Toast.LENGTH_SHORT).show());
            return;
        }

        if (!memoryFullOrNot(MainApplication.Companion.getMainContext(), fileMsg)) {
            getPresenter().memoryIsFull();
            return;
        }
        fileMsg.setFrom(getUsername());
        try {
            String path = fileMsg.getFilePath();
            fileMsg.setFileSize(fileLength);
            fileMsg.setExtra(path);
            // The remote path is "<from>/<msgId>", so it depends on from being set just above.
            fileMsg.setFileRemotePath(fileMsg.getFrom() + "/" + fileMsg.getMsgId());
            // A message to oneself is personal: it is stored and added to the chat but never
            // uploaded.
            fileMsg.setPersonal(fileMsg.getFrom().equals(fileMsg.getTo()));
            if (replyMessage != null) {
                ZangiMessage message = cloneMessage(replyMessage);
                getStorageService().addReplyMessage(message);
                fileMsg.setRepId(message.getRepId());
                fileMsg.setReplyMessage(message);
            }
            // A message id already in storage means a retry. The row is updated and the original
            // time is kept.
            if (getStorageService().getMessageById(fileMsg.getMsgId(), true) == null) {
                fileMsg.setTime(System.currentTimeMillis());
                storeOutgoingMessage(fileMsg, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().updateMessage(fileMsg);
            }
            addToChat(fileMsg);
            if (!fileMsg.isPersonal()) {
                fileMsg.setTransferStatus(MessageTransferStatus.transferNone);
                uploadFile(fileMsg, fileMsg.getChat(), fileMsg.getTo());
            }
        } catch (Exception e) {
            fileLoadingFailed(fileMsg);
            Log.e(TAG, "faild -> 5");
            Log.e(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }
}
