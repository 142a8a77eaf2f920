package com.zalrebex.project.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.BadMessageBean;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.FileWorker.MessagingServiceEncryption;
import com.zalrebex.project.core.MessageEvent;
import com.zalrebex.project.core.endtoend.enums.CryptType;
import com.zalrebex.project.core.endtoend.enums.MessageField;
import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.gifs.IMediaSearchPresenterWrapperDelegate;
import com.zalrebex.project.core.managers.SystemServiceManager;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.info.ConversationSize;
import com.zalrebex.project.core.services.IZangiMessagingService;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.contactutils.Utils;
import com.zalrebex.project.core.wrapper.MessagingCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

public class ZangiMessagingService extends BaseService implements IZangiMessagingService, IMediaSearchPresenterWrapperDelegate {

    private static final String TAG;


    IConversationManager conversationManager;
    IConversationPresenter presenter;
    private final Object groupLockObj = new Object();


    private final Object syncObj;


    private IStorageService mStorageService;


    /**
     * Sends the pending group changes of every group conversation to the server, one request per
     * recorded state.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            // Without registration or a network connection nothing can be delivered, so the whole
            // pass is skipped and the states stay pending.
            if (!getSignallingService().isRegistered() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                Log.i(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            // Holding groupLockObj for the entire pass keeps two passes from sending the same
            // group state at once.
            synchronized (groupLockObj) {
                List<Conversation> conversationList = mStorageService.getGroupConversationList();
                // A null list means there are no group conversations and nothing is sent.
                if (conversationList != null) {
                    for (Conversation conversation : conversationList) {
                        // Groups the user was kicked from send nothing, whatever states they still
                        // hold.
                        if (conversation.isKicked()) continue;

                        for (ZangiGroup.GroupState state : conversation.getZangiGroup().getStateSet()) {
                            // Waits 200 ms on this thread object before each request to space them
                            // out; an interrupt is only logged and the request still goes out.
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



    public enum MediaFileState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED
    }



    /**
     * Forwards every messaging event to MessagingService.INSTANCE; the private constructor keeps
     * creation inside this class.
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



    /**
     * Handles transfer events for one incoming file message; each download gets its own instance
     * bound to that message and chat.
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
            // Listeners receive the message itself; the progress value is not forwarded.
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.FILE_DOWNLOADED_INPROGRESS, message);
        }

        /**
         * The transfer id is stored before it is set on the message, so a restarted transfer can
         * find it by message id.
         */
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
            }
            // Downloaded files are decrypted only when encryption is on, storage permission is
            // granted and the chat is one-to-one; group files are kept as received.
            if (Constants.IS_ENCRYPTION && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup()) {
                // The peer whose key decrypts the file is the sender of this incoming message.
                String to = ZangiEngineUtils.getNumberFromJid(message.getFrom());

                byte[] bytes = Utils.getByte(message.getFilePath());
                TreeMap<MessageField, Object> byteMap = new TreeMap<MessageField, Object>();
                byteMap.put(MessageField.E_FILE, bytes);

                // The status is set and saved before decryption is tried, so a failed attempt
                // still leaves the message out of its downloading state.
                message.setStatus(MessageStatus.preAckServer);
                getStorageService().updateMessageStatus(message);

                try {
                    byteMap = CryptManager.INSTANCE.decrypt(message.getMsgId(), to, byteMap, message.getIsExistKey(), false);

                } catch (Exception ignored) {
                }

                boolean b = byteMap == null;

                if (b) {
                    CryptManager.INSTANCE.setReset(false, to);
                }
                boolean reset = CryptManager.INSTANCE.getResset(to);
                // A null result or a pending reset for this peer marks the message
                // BAD_FILE_DECRYPT and reports it back to the sender; the reset flag for the peer
                // is cleared afterwards.
                if (b || reset) {
                    message.setCryptInfo(CryptType.BAD_FILE_DECRYPT);
                    getStorageService().updateMessage(message);

                    String email = message.getEmail();
                    // The report never carries a null email; a missing one goes out as an empty
                    // string.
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


                    CryptManager.INSTANCE.setReset(false, to);

                    // Without a reset, handling stops here: nothing is written, no size is
                    // recalculated and no completion notice is posted.
                    if (!reset) {
                        return;
                    }
                }

                Utils.saveByteesToPath(message.getFilePath(), (byte[]) byteMap.get(MessageField.E_FILE));
            }


            // The decrypted bytes above are written to the path the message held before this
            // point; the path reported by the transfer replaces it only here, so moving this line
            // earlier changes which file receives the plaintext.
            message.setFilePath(_filePath);
            if (message.getMessageType() == MessageType.image) {
                try {
                    // syncObj serializes bitmap scaling and thumbnail writing with the upload
                    // callback.
                    synchronized (syncObj) {
                        Bitmap scaledImageMinimum = ZangiFileUtils.scaleImageMinimum(message.getFilePath(), ZangiFileUtils.getThumbnailSize());
                        int aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(scaledImageMinimum);
                        // -1 means no ratio could be read from the bitmap; the previous ratio is
                        // kept, but it is stored again either way.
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
                    Bitmap tb = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), 2);
                    int mediaThumbnailSize = ZangiFileUtils.getThumbnailSize();
                    Bitmap scaledImage = ZangiFileUtils.getResizeVideoBitmap(tb, mediaThumbnailSize, MainApplication.Companion.getMainContext());
                    int aspectRatio = ZangiFileUtils.getAspectRatioFromBitmap(scaledImage);
                    if (aspectRatio != -1) {
                        message.setAspectRatio(aspectRatio);
                    }
                    getStorageService().updateAspectRatio(message);
                    ZangiFileUtils.writeBitmapToFile(thumbPath, scaledImage);

                    // The gallery scan runs only on API level 21 and above; older devices get no
                    // UPDATE_GALLERY notice from this path.
                    if (Build.VERSION.SDK_INT > 20) {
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
                                                // This branch only handles video, so the notice
                                                // posted from here always carries the flag.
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
                // MediaPlayer.create returns null when the file can't be opened, leaving the
                // duration at 0; a created player is released at once because only its duration is
                // needed.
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
                // The size is read from disk only when none was recorded; File.length() gives 0
                // for a missing file.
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

            // Only message types that carry a file change the conversation size; location, contact
            // and text leave it as is.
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

            // The message is saved and its chat refreshed before FILE_DOWNLOAD_COMPLETE is posted,
            // so listeners read the final state.
            message.setStatus(MessageStatus.preAckServer);
            getStorageService().updateMessageStatus(message);
            updateChat(message, message.getChat());
            File file = new File(message.getFilePath());
            new SingleMediaScanner(MainApplication.Companion.getMainContext(), file);
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.FILE_DOWNLOAD_COMPLETE, message);
        }

        @Override
        public void onFailed(int id) {
            fileLoadingFailed(message);
            Log.e(TAG, "faild -> 6");
        }

        /**
         * A fetch failure only marks the transfer failed in storage; unlike onFailed and onError
         * it does not call fileLoadingFailed.
         */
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
     * Scans a single file: connecting starts in the constructor, the scan is issued once
     * connected, and the connection is closed after that scan completes.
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
     * Handles transfer events for one outgoing file message; setTo is the recipient passed to
     * sendMessagePacket once the upload completes.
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
            // The long progress is narrowed to int for the media state broadcast, while the
            // uploading notice carries the full long value.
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
            // The encrypted copy made for upload is deleted for every message type, thumbnails
            // included, once the transfer reports completion.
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
                    // Image and video uploads also leave a temporary file that is removed here;
                    // the original stays at getFilePath.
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
                // Thumbnail uploads hand off to sendMessageAfterSuccessfulUpload and return,
                // skipping the reload, the packet send and the completion notice below.
                case thumb_image:
                case thumb_video:
                    sendMessageAfterSuccessfulUpload(mZangiMessage);
                    return;
            }
            // The message is read back from storage rather than taken from mUploadMessage's
            // snapshot; if it was deleted during the upload, nothing is sent and no completion
            // notice is posted.
            ZangiMessage message = ZangiEngine.getInstance().getStorageService().getMessageById(mZangiMessage.getMsgId());
            if (message != null) {
                try {
                    if (conversationManager != null) {
                        conversationManager.removeThumbImageCache(message.getMsgId());
                    }
                    // Shares syncObj with the download callback so thumbnail decoding and writing
                    // for uploads and downloads never run at the same time.
                    synchronized (syncObj) {
                        Bitmap bitmap = null;
                        if (message.getMessageType() == MessageType.image) {
                            bitmap = ZangiFileUtils.scaleImageMinimum(message.getFilePath(), ZangiFileUtils.getThumbnailSize());
                        } else if (message.getMessageType() == MessageType.video) {
                            Bitmap tb = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), 2);
                            int mediaThumbnailSize = ZangiFileUtils.getThumbnailSize();
                            bitmap = ZangiFileUtils.getResizeVideoBitmap(tb, mediaThumbnailSize, MainApplication.Companion.getMainContext());
                        }
                        if (bitmap != null) {
                            ZangiFileUtils.writeBitmapToFile(message.getThumbPath(), bitmap, false);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException = " + e.toString());
                }
                // The remote path is the sender followed by the message id, e.g. from "A" and id
                // "42" it becomes "A/42".
                message.setFileRemotePath(mZangiMessage.getFrom() + "/" + mZangiMessage.getMsgId());
                message.setTransferStatus(MessageTransferStatus.transferNone);
                // The message is stored with its remote path and cleared transfer status before
                // the packet goes out, so the saved record already matches what the peer is told.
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
