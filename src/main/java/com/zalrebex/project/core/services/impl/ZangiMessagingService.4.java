package com.zalrebex.project.core.services.impl;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.FileTransferManager;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.Signaling.SignalingGroupInfo;
import com.zalrebex.project.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.gifs.GiphyResult;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.managers.ConferenceManager;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.LiveDuration;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.SmileGetterItem;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {
    private static final String TAG;
    IConversationPresenter presenter;
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    private IStorageService mStorageService;
    private IZangiFileTransferService<ZangiMessage, String> messageFileTransferServiceImpl;
    private IZangiFileTransferService<Conversation, Long> groupFileTransferService;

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
     * Replaces the conversation's cached last message only when its id matches this message's id,
     * so a status change shows in the conversation list. A missing conversation, last message or
     * id leaves it unchanged.
     */
    private void updateConversationLastMessageForMessageStatusIfNeeded(ZangiMessage message) {
        Conversation conv = ZangiEngine.getInstance().getStorageService().getConversationItemByChat(message.getChat());
        if (conv != null && conv.getZangiMessages() != null && conv.getZangiMessages().getMsgId() != null && conv.getZangiMessages().getMsgId().equals(message.getMsgId())) {
            conv.setZangiMessages(message);
        }
    }

    private void updateConversationUnreadMessageCount(ZangiMessage msg) {
        Conversation conversation = mStorageService.getConversationItemByChat(msg.getChat());
        MessagingService.INSTANCE.setConversationUnreadMessagesCount(msg,conversation);
        updateConversationUnreadMessageCount(conversation);
    }

    @Override
    public void addToChat(ZangiMessage msg) {
        if (msg != null) {
            // The field is read once into a local, so clearing it between the check and the call
            // cannot cause a null dereference.
            IConversationPresenter presenter = this.presenter;
            if (presenter != null) {
                presenter.messageSent(msg);
            }
        }

        if (msg != null) {
            Intent intent = new Intent();
            // The same intent goes out as a broadcast and as a CONVERSATION_CHANGED notification.
            intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", msg.getChat());

            intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_update_position", true);

            MainApplication.Companion.getMainContext().sendBroadcast(intent);

            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED,
                    intent);
        }
    }

    @Override
    public Bitmap blureImage(Bitmap bitmap, int radius) {
        // The bitmap is blurred in place, and the same instance is returned.
        ProjectWrapper.blurBitmap(bitmap, radius, 1, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
        Log.i(TAG, "ejrgkhegij");
        return bitmap;
    }

    public void broadcastMediaState(int progress, MediaFileState _state, String msgId, long convId) {
        // Only compression states are forwarded here. Upload and download states are ignored.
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
        // Does nothing until the service is started. Every call starts a new check thread.
        if (!isStarted.get()) {
            return;
        }
        new GroupCheckThread().start();
    }

    @Override
    public ZangiMessage cloneMessage(ZangiMessage message) {
        ZangiMessage msg = new ZangiMessage();
        msg.setMsg(message.getMsg());
        // The new id is built from the current time plus 1 ms, e.g. 5000 gives "msgId5001".
        msg.setMsgId("msgId" + String.valueOf(System.currentTimeMillis() + 1));
        // A clone has convId -1 and a null chat, so it belongs to no conversation until the caller
        // assigns one. rel keeps the source message id.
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
                // For a non-GIF image the clone's extra is the source file path rather than the
                // source extra.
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
        // A false result means there is no room. The presenter is told and the message is left
        // unconfigured.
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
                // The scaled image name is the message id followed by the file name, e.g. "m42" +
                // "pic.jpg" gives "m42pic.jpg".
                String imageName = fileMsg.getMsgId() + fileMsg.getFileName();
                ZangiFileUtils.scaleImageForSendingFile(MainApplication.Companion.getMainContext(), fileMsg, imageName);
                fileMsg.createThumbnails();
            }
            if (fileMsg.getMessageType() == MessageType.video) {
                fileMsg.createThumbnails();
            }
            // File.length() returns 0 for a file that does not exist, which triggers the fallback
            // below.
            File temFile = new File(fileMsg.getTmpFilePath());
            long fileLength = temFile.length();
            // Fall back to the original file when no scaled temp file was produced
            long fileSize = fileLength == 0 ? new File(filePath).length() : fileLength;
            fileMsg.setFileSize(fileSize);

            fileMsg.setExtra(filePath);
            // The remote path is sender and message id, e.g. "user1/m42".
            fileMsg.setFileRemotePath(fileMsg.getFrom() + "/" + fileMsg.getMsgId());
            String sentMessageInfo = ZangiFileUtils.compressThumbnailForMsgInfo(fileMsg);
            // A null thumbnail aborts through the catch block, which marks the file as failed.
            if (sentMessageInfo == null) {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
            // The thumbnail is still built for the null check above, but with this flag the stored
            // info is empty.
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
        // Does nothing until the service is started.
        if (!isStarted.get()) {
            return;
        }
        Log.i(TAG, "MessagingService, connecting");
    }

    @Override
    public LiveDuration createAndGetLiveDuration(String _msgId) {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // TimeUnit truncates to whole seconds, e.g. 5,999 ms gives 5 s.
        LiveDuration liveDuration = new LiveDuration(timeUnit.toSeconds(System.currentTimeMillis()), _msgId);
        getStorageService().addLiveDuration(liveDuration);
        return liveDuration;
    }

    /**
     * Expects a stored conversation for the room uid, because getZangiGroup is called on it
     * directly. The cleared group state is stored before pending messages are resent.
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

        // The -1 values match those editMessage writes after a text change.
        messageInfo.setHasLink(-1);
        messageInfo.setlWidth((float) -1);
        messageInfo.setWidth((float) -1);
        getStorageService().addMessageInfo(messageInfo);
        message.setZangiMessageInfo(messageInfo);
    }

    void createdGroup(SignalingGroupInfo event) {
        Log.e(TAG, "createdGroup event.getRoomUid() == " + event.getRoomUid());

        Conversation conv = mStorageService.getConversationItemByChat(event.getRoomUid());
        if (conv == null) {
            getStorageService().createOrGetConversationForGroup(event.getRoomUid());
            // The conversation returned here must be non-null, because it is used again below.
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

                // The conference call check runs on its own thread, so this handler does not wait
                // for it.
                Thread conferenceCallThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConferenceManager.INSTANCE.checkConferenceCallId(group);

                    }
                });
                conferenceCallThread.start();
            }
        }

        // The group-info message is added only once per conversation. The unread count is set to 1
        // only while no conversation is open.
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
     * Retries an incoming media message whose earlier download failed. Group messages are skipped
     * when both copies have a conversation. Only image, video, file and voice are handled, and
     * only when the old copy failed without DO_NOT_DECRYPT and the new copy has not failed.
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
                // A size already recorded on the old message wins. The new size is used only when
                // the old one is 0.
                if (oldMessage.getFileSize() == 0) {
                    oldMessage.setFileSize(newMessage.getFileSize());
                }
                // A failure from low data usage keeps its status and is not moved to downloading
                // here.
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
     * Handles a delivery receipt for msgId. Crypt messages are deleted and their processing ended.
     * Thumbnail messages are left untouched.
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
                // Receipts from null or from the current user are ignored. Each other member gets
                // its own status row, inserted if absent.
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
                        // An outgoing status is only raised to delivery, never lowered from seen.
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
                // The receipt's E2E flag switches the peer's crypt subscription on or off. The
                // peer is taken from the message's recipient jid.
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
                    // In one-to-one chats an incoming message is set to delivery unconditionally.
                    newMessage.setStatus(MessageStatus.delivery);
                    notifyMessageStatusChanged(newMessage);
                }
                newMessage.setUnread(false);
                getStorageService().updateMessageStatus(newMessage);
                updateConversationLastMessageForMessageStatusIfNeeded(newMessage);
            }

        }
        // Processing is ended for msgId even when no stored message was found.
        ProjectWrapper.messageProcessEnd(msgId);
    }

    @Override
    public void downloadFile(final ZangiMessage fileMsg) {
        // When the permission is already held, the download starts at once. Otherwise the message
        // is marked failed at once, and the callback may later start the download if the user
        // grants it.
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
                // The suffix picks the event. "avatar.png" or "avatar" is tested first, so a path
                // ending in either never reaches the image branch. Other paths send no event.
                if (_filePath.endsWith("avatar.png") || _filePath.endsWith("avatar")) {
                    broadcastGroupAvatarEvent(conversation);
                } else if (_filePath.endsWith("image.png") || _filePath.endsWith("image")) {
                    broadcastGroupImageEvent(conversation);
                }
            }
        });
    }

    public void editMessage(ZangiMessage message, String textMessage) {
        message.setEdited(true);
        message.setMsg(textMessage);
        message.setExtra("");
        message.setImageUrl(null);
        // The stored link, extra and image URL are cleared before saving, and links are detected
        // again after the presenter is notified.
        getStorageService().deleteMessageLink(message.getMsgId());
        if (message.getZangiMessageInfo() != null) {
            message.getZangiMessageInfo().setWidth(-1);
            message.getZangiMessageInfo().setlWidth(-1);
            message.getZangiMessageInfo().setHasLink(-1);
            // Every cached layout and content flag is reset, including hasSmile, since the text
            // changed.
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
        // Runs only when the edited message is still the chat's last message. The conversation is
        // then assumed to exist.
        if (lastMessage != null && lastMessage.getMsgId().equals(message.getMsgId())) {
            updateChat(lastMessage, lastMessage.getChat());
            Conversation conv = getStorageService().getConversationItemByChat(message.getChat());
            // The update date is set 1 ms before the message time, e.g. 1000 gives 999.
            conv.setLastUpdateDate(lastMessage.getTime() - 1);
            getStorageService().setConversationLastMessage(conv, lastMessage, null);
        }
    }

    public void fileCancelDownloadLowData(ZangiMessage file) {
        Log.e(TAG, "File loading fail " + file.getMsgId());
        // The low-data status is stored before the chat view is refreshed.
        file.setTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
        getStorageService().updateMessageTransferStatus(file);
        updateChat(file, file.getChat());
    }


}
