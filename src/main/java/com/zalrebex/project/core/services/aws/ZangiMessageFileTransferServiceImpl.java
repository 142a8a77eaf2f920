/*
 * Prepares the local file and the remote bucket, key and path that a transfer needs for one chat
 * message, then reports them to a listener as a single FileTransferInfo. fetchTransferInfo moves
 * the work onto the main executor and picks processDownload or processUpload. Both build the
 * remote location from the sender's number plus the message id, or the rel for thumbnails, with
 * the group's uid added for group chats. Uploads may go through media scaling, video conversion
 * and optional encryption in uploadToServer before processCompressedVideoUpload stores the message
 * and posts the result. Listener callbacks are posted through the main handler rather than run on
 * the worker thread.
 */
package com.zalrebex.project.core.services.aws;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.endtoend.services.CryptManager;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService.FetchTransferListener;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.services.impl.ZangiMessagingService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.videoconvert.VideoConvertInfo;
import com.zalrebex.project.core.utils.videoconvert.VideoConverter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService.TAG;

/**
 * Specialises the generic transfer base for ZangiMessage values, with each transfer identified by
 * a String message id.
 */
public class ZangiMessageFileTransferServiceImpl extends ZangiFileTransferServiceImpl<ZangiMessage, String> {

    /**
     * Supplies the storage service, media-state broadcasts and chat insertion used by both
     * directions; it is set only by the constructor.
     */
    private ZangiMessagingService mZangiMessagingService = null;

    public ZangiMessageFileTransferServiceImpl(ZangiMessagingService zangiMessagingService) {
        this.setZangiMessagingService(zangiMessagingService);
    }

    /**
     * Returns a name not yet taken in the incoming dir by inserting " (n)" before the extension
     * and raising n until no file matches. For example, if "report.pdf" and "report (1).pdf" both
     * exist, the result is "report (2).pdf". The dir and the name are joined by plain
     * concatenation, so the incoming dir value must end with a separator for the check to find
     * existing files.
     */
    private String checkFileNameExist(String name){
        String prefix = "";
        String postfix = "";

        // Splits at the last dot, so "a.tar.gz" keeps ".gz" as the postfix and gets numbered as
        // "a.tar (1).gz". A name with no dot, such as "notes", becomes "notes (1)".
        if (name.contains(".")) {
            prefix = name.substring(0, name.lastIndexOf("."));
            postfix =  name.substring(name.lastIndexOf("."));
        } else {
            prefix = name;
        }

        int count = 0;
        // Each pass checks the latest candidate, and the loop ends only when a free name is found.
        while (true){
            File file = new File(PathManager.INSTANCE.getINCOMING_DIR() + name);
            if (file.exists()) {
                count++;
                name = prefix+" ("+count+")"+postfix;
            } else {
                return name;
            }
        }
    }

    @Override
    public void fetchTransferInfo(final ZangiMessage _zangiMessage, final boolean _isDownload, final FetchTransferListener fetchTransferListener) {
        // Returns at once. The chosen branch reports back later through the listener on the main
        // handler.
        MainApplication.Companion.getMainExecutor().submit(() -> {
            List<FileTransferInfo> result = new ArrayList<>();
            Log.d(TAG, "_fetchTransferInfo_ _isDownload = " + _isDownload);

            if(_isDownload){
                processDownload(_zangiMessage, fetchTransferListener);
            } else {
                processUpload(_zangiMessage, fetchTransferListener);
            }
        });
    }

    /**
     * Works out the remote location, chooses and creates an empty local target file, records its
     * path on the message, and posts one descriptor. Any exception posts onFail and deletes the
     * target if one was chosen.
     */
    private void processDownload(final ZangiMessage _zangiMessage, final FetchTransferListener fetchTransferListener){
        List<FileTransferInfo> fileTransferInfoList = new ArrayList<>();

        Conversation conversationItem = getZangiMessagingService().getStorageService().getConversationItemByChat(_zangiMessage.getChat());
        // A message with no stored conversation is treated as one-to-one.
        boolean group = conversationItem != null ? conversationItem.isGroup() : false;

        // One-to-one layout: for sender number 1234 and message id m1, the bucket is
        // "<bucket>/1234", the key is "m1" and the remote path is "1234/m1".
        String bucket = _zangiMessage.getPictureBucket(false) + "/" + ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom());
        String key = _zangiMessage.getMsgId();
        String amazonBucketName = _zangiMessage.getPictureBucket(false);
        String amazonFilePath = ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getMsgId();

        // Group layout replaces all four values. With group uid g9, sender 1234 and rel r5, a
        // thumbnail gets key "1234/r5" and path "g9/1234/r5". Other messages use the message id in
        // place of r5.
        if (group) {
            bucket = _zangiMessage.getPictureBucket(true) + "/" + conversationItem.getZangiGroup().getFiledUid();
            if (_zangiMessage.isThumbnailMessage()) {
                key = ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getRel();
                amazonFilePath = conversationItem.getZangiGroup().getFiledUid() + "/" + ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getRel();
            } else {
                key = ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getMsgId();
                amazonFilePath = conversationItem.getZangiGroup().getFiledUid() + "/" + ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getMsgId();
            }
            amazonBucketName = _zangiMessage.getPictureBucket(true);
        }

        // The remote path is only used in the log lines, not in the descriptor.
        String fileKey = _zangiMessage.getFileRemotePath();
        Log.i(TAG, "!!!!! start download key=" + fileKey);
        String fileName = _zangiMessage.getMsgId();
        File fileDown = null;
        try {
            String filePath = PathManager.INSTANCE.getINCOMING_DIR();
            // Sets the local name and folder by type. Files and voice go to the incoming dir, and
            // images and video go to the file dir path. Any other type keeps the bare message id
            // in the incoming dir.
            switch (_zangiMessage.getMessageType()) {
                case file:
                    // A file message takes its name from the full file name in its JSON info.
                    // getName drops any directory part, and the name is then given a number if a
                    // file with that name already exists.
                    ZangiFileInfo zangiFileInfo = (new ObjectMapper()).readValue(_zangiMessage.getMsgInfo(), new TypeReference<ZangiFileInfo>() {});
                    fileName = new File(zangiFileInfo.getFullFileName()).getName();
                    fileName = checkFileNameExist(fileName);
                    break;
                case voice:
                    fileName += ".m4a";
                    break;
                case image:
                case thumb_image:
                    fileName += ".jpg";
                    filePath = ZangiFileUtils.getFileDirPath();
                    break;
                case video:
                case thumb_video:
                    fileName += ".mp4";
                    filePath = ZangiFileUtils.getFileDirPath();
                    break;
            }
            // If the folders are missing and cannot be made, the listener hears onFail and the
            // method returns without reaching the catch block.
            if (!ZangiFileUtils.checkFoldersExisting()) {
                Log.e(TAG, "CANT CREATE file NO PERMISSION");
                MainApplication.Companion.getMainHandler().post(fetchTransferListener::onFail);
                return;
            }
            File targetFile = new File(filePath, fileName);
            // Refuses names that resolve outside filePath. A name such as ".." canonicalises to a
            // different parent, so it throws an IOException, which the catch below turns into
            // onFail.
            if (!isDirectChild(new File(filePath), targetFile)) {
                throw new IOException("Invalid file name " + fileName);
            }
            fileDown = targetFile;
            // The stored path is built by concatenation, so it matches the target file only if
            // filePath ends with a separator.
            _zangiMessage.setFilePath(filePath + fileName);
            // Removes any earlier copy at the target, for example a media file named after the
            // same message id, so the download starts from an empty file.
            if (fileDown.exists()) {
                fileDown.delete();
            }
            // If createNewFile reports false, the file is opened for writing and closed at once.
            // Either way, the target exists and is empty afterwards.
            if (fileDown.createNewFile()) {
            } else {
                OutputStream out;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(fileDown));
                } catch (Exception e) {
                    Log.e(TAG, "ufferedOutputStream e = " + e.getMessage());
                    out = null;
                }
                if (out != null) {
                    out.close();
                }
            }
            FileTransferInfo fileTransferInfo = new FileTransferInfo();
            fileTransferInfo.setBucket(bucket);
            fileTransferInfo.setAmazonBucketName(amazonBucketName);
            fileTransferInfo.setAmazonFilePath(amazonFilePath);
            fileTransferInfo.setKey(key);
            fileTransferInfo.setFile(fileDown);
            // The local file is kept after the download instead of being removed.
            fileTransferInfo.setDeleteAfterDownload(false);
            fileTransferInfoList.add(fileTransferInfo);
            // The list is final and handed to the listener on the main handler's thread.
            MainApplication.Companion.getMainHandler().post(() -> fetchTransferListener.onComplete(fileTransferInfoList));
        } catch (Exception e) {
            // onFail is posted before cleanup. fileDown stays null when the failure happens before
            // a target is chosen, for example while parsing the file info, so nothing is deleted
            // then.
            MainApplication.Companion.getMainHandler().post(fetchTransferListener::onFail);
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "!!!!!Fail to download file down" + fileKey);
            if (fileDown != null && !fileDown.delete()) {
                Log.e(TAG, "!!!!!Fail file can not be deleted" + PathManager.INSTANCE.getINCOMING_DIR() + fileName);
            }
        }
    }
    /**
     * Locates or produces the local source, computes the remote location, then either uploads
     * directly or, for video, probes the file and may schedule a conversion whose listener
     * finishes the upload. Most failure branches still upload, falling back to an unconverted file
     * instead of failing.
     */
    private void processUpload(final ZangiMessage _zangiMessage,
                               final FetchTransferListener fetchTransferListener){
        Conversation conversationItem = getZangiMessagingService().getStorageService().getConversationItemByChat(_zangiMessage.getChat());
        // With no stored conversation, the upload falls back to the one-to-one layout.
        boolean group = false;
        if (conversationItem != null) {
            group = conversationItem.isGroup();
        } else {
            Log.d(TAG, "zangiConversation is null");
        }

        File file = null;

        // Files and voice upload from their original path. Media types upload from the tmp path,
        // which is produced by scaling if it is missing. Any other type leaves file null.
        switch (_zangiMessage.getMessageType()) {
            case file:
            case voice:
                file = new File(_zangiMessage.getFilePath());
                break;
            case image:
            case video:
            case thumb_image:
            case thumb_video:
                file = new File(_zangiMessage.getTmpFilePath());
                if (!file.exists()) {
                    try {
                        String fileName = _zangiMessage.getMsgId() + _zangiMessage.getFileName();
                        getZangiMessagingService().broadcastMediaState(0, ZangiMessagingService.MediaFileState.COMPRESSING, _zangiMessage.getMsgId(), _zangiMessage.getParentId());
                        boolean res = false;
                            // If scaling reports false, file still points at the missing tmp path.
                            // processCompressedVideoUpload then posts onFail for it, unless
                            // encryption leaves an encoded file to send instead.
                            res = ZangiFileUtils.scaleImageForSendingFile(MainApplication.Companion.getMainContext(), _zangiMessage, fileName);
                            if (res) {
                                file = new File(_zangiMessage.getTmpFilePath());
                            }

                    } catch (IOException e) {
                        // A scaling IOException is only printed, and the upload goes on with
                        // whatever file is set.
                        e.printStackTrace();
                    }
                }
                break;
        }

        // One-to-one defaults. A thumbnail uses the rel alone as its key, so rel r5 from sender
        // 1234 gives key "r5" and path "1234/r5". Downloads use the message id here instead.
        String amazonBucketName = _zangiMessage.getPictureBucket(false);
        String bucket = _zangiMessage.getPictureBucket(false) +"/"+ ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom());
        String amazonFilePath = ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getMsgId();
        String key = _zangiMessage.getMsgId();
        try {
            if (_zangiMessage.isThumbnailMessage()) {
                key = _zangiMessage.getRel();
                amazonFilePath = ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getRel();
            }
            // Group layout overrides all four values, with the sender number as the key prefix and
            // the group uid in the path, in the same way as the download side.
            if (group) {
                amazonBucketName = _zangiMessage.getPictureBucket(true);
                bucket = _zangiMessage.getPictureBucket(true)+"/"+conversationItem.getZangiGroup().getFiledUid();
                key = ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getMsgId();
                amazonFilePath = conversationItem.getZangiGroup().getFiledUid() + "/" + ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getMsgId();
                if (_zangiMessage.isThumbnailMessage()) {
                    key = ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getRel();
                    amazonFilePath = conversationItem.getZangiGroup().getFiledUid() + "/" + ZangiEngineUtils.getNumberFromJid(_zangiMessage.getFrom()) + "/" + _zangiMessage.getRel();
                }
            }
        } catch (Exception e) {
            // An error while building the location, such as a group conversation without a group
            // object, ends the upload with onFail.
            Log.e(TAG, "!!!!!Fail file upload");
            Log.e(TAG, e.getMessage(), e);
            MainApplication.Companion.getMainHandler().post(fetchTransferListener::onFail);
            return;
        }

        // Final copies so the anonymous listener and lambdas below can capture the values.
        final File fileTmp = file;
        final String bucketFile = bucket;
        final String amazonFilePathBucket = amazonFilePath;
        final String keyFile = key;
        final String amazonBucketNameFile = amazonBucketName;

        // Anything that is not a video uploads straight away. If the first call throws, the catch
        // repeats the same call once.
        if (!(_zangiMessage.getMessageType() == MessageType.video || _zangiMessage.getMessageType() == MessageType.thumb_video)) {
            try {
                uploadToServer(_zangiMessage, fileTmp, bucketFile, amazonBucketNameFile, amazonFilePathBucket, keyFile, fetchTransferListener);
                return;
            } catch (Exception e) {
                uploadToServer(_zangiMessage, fileTmp, bucketFile, amazonBucketNameFile, amazonFilePathBucket, keyFile, fetchTransferListener);
                return;
            }
        }

        try {
            // Probes the video with the platform metadata retriever. Only an exception from the
            // probe changes the path: an unreadable file is then uploaded as it is.
            if (fileTmp != null && fileTmp.exists()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(MainApplication.Companion.getMainContext(), Uri.fromFile(fileTmp));
                    // METADATA_KEY_HAS_VIDEO
                    retriever.extractMetadata(17);
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource throws. A
                    // failure to release is only logged.
                    try {
                        retriever.release();
                    } catch (Exception releaseException) {
                        Log.e(TAG, "retriever release e = " + releaseException.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            uploadToServer(_zangiMessage, fileTmp, bucketFile, amazonBucketNameFile, amazonFilePathBucket, keyFile, fetchTransferListener);
            return;
        }

        try {
            // Saves the compressing status before conversion. If saving fails, the tmp file is
            // uploaded without conversion.
            _zangiMessage.setTransferStatus(MessageTransferStatus.transferCompress);
            getZangiMessagingService().getStorageService().updateMessageTransferStatus(_zangiMessage);
        } catch (Exception e) {
            uploadToServer(_zangiMessage, fileTmp, bucketFile, amazonBucketNameFile, amazonFilePathBucket, keyFile, fetchTransferListener);
            return;
        }

        // Top-level messages, with a parent id below 1, are added to the chat before conversion
        // starts. Child messages skip this step.
        if (_zangiMessage.getParentId() < 1) {
            try {
                getZangiMessagingService().addToChat(_zangiMessage);
            } catch (Exception e) {
                uploadToServer(_zangiMessage, fileTmp, bucketFile, amazonBucketNameFile, amazonFilePathBucket, keyFile, fetchTransferListener);
                return;
            }
        }

        File uploadFile;
        try {
            // processOpenVideo fills the sizes from the original path. A conversion is scheduled
            // only when the result width differs from the original width and the API level is 18
            // or higher. Otherwise the original file is uploaded.
            VideoConvertInfo videoConvertInfo = new VideoConvertInfo();
            videoConvertInfo.cachePath = _zangiMessage.getTmpFilePath();
            videoConvertInfo.originalPath = _zangiMessage.getFilePath();
            videoConvertInfo.msg = _zangiMessage;
            VideoConverter.getInstance().processOpenVideo(videoConvertInfo, _zangiMessage.getFilePath());
            if (videoConvertInfo.resultWidth != videoConvertInfo.originalWidth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                videoConvertInfo.estimatedSize = VideoConverter.getInstance().calculateEstimatedSize(videoConvertInfo);

                String finalBucket = bucketFile;
                String finalAmazonBucket = amazonBucketNameFile;
                String finalAmazonFilePath = amazonFilePathBucket;
                String finalKey = keyFile;
                File finalFileTmp = fileTmp;
                // onFinish uploads the File built from the tmp path, which is also the converter's
                // cache path. onCancel fails the transfer. onFail uploads the original file
                // instead.
                VideoConvertInfo.VideoConvertListener videoConvertListener = new VideoConvertInfo.VideoConvertListener() {
                    @Override
                    public void onFinish() {
                        uploadToServer(_zangiMessage, finalFileTmp, finalBucket, finalAmazonBucket, finalAmazonFilePath, finalKey, fetchTransferListener);
                    }

                    @Override
                    public void onCancel() {
                        MainApplication.Companion.getMainHandler().post(fetchTransferListener::onFail);
                    }

                    @Override
                    public void onFail() {
                        File originalFileTmp = new File(videoConvertInfo.originalPath);
                        uploadToServer(_zangiMessage, originalFileTmp, finalBucket, finalAmazonBucket, finalAmazonFilePath, finalKey, fetchTransferListener);
                    }
                };
                videoConvertInfo.setListener(videoConvertListener);
                VideoConverter.getInstance().scheduleVideoConvert(videoConvertInfo);
                // The upload now continues from the converter's listener, so the method must stop
                // here.
                return;
            }
            // No conversion is needed, so the original file is sent instead of the tmp file.
            uploadFile = new File(_zangiMessage.getFilePath());
        } catch (Exception e) {
            // Any error while preparing the conversion falls back to uploading the tmp file.
            String finalBucket = bucketFile;
            String finalAmazonBucket = amazonBucketNameFile;
            String finalAmazonFilePath = amazonFilePathBucket;
            String finalKey = keyFile;
            uploadToServer(_zangiMessage, fileTmp, finalBucket, finalAmazonBucket, finalAmazonFilePath, finalKey, fetchTransferListener);
            return;
        }

        try {
            // The same upload call is repeated once if the first attempt throws.
            uploadToServer(_zangiMessage, uploadFile, bucketFile, amazonBucketNameFile, amazonFilePathBucket, keyFile, fetchTransferListener);
        } catch (Exception e) {
            uploadToServer(_zangiMessage, uploadFile, bucketFile, amazonBucketNameFile, amazonFilePathBucket, keyFile, fetchTransferListener);
        }
    }

    /**
     * Records the size of the unencrypted file, then hands off to processCompressedVideoUpload.
     * Encryption runs only when it is enabled in Constants, storage permission is granted and the
     * message is not a group message. The encrypted copy at the message's encrypt-file dir is used
     * if it exists. Otherwise the plain file is used.
     */
    private void uploadToServer(final ZangiMessage _zangiMessage, final File file, final String bucket,
                                final String amazonBucketName, final String amazonFilePath,
                                final String key, final FetchTransferListener fetchTransferListener) {

        // A null file counts as size 0, so the stored size is the plaintext length even when the
        // encrypted file is the one sent.
        final long fileSize = file != null ? file.length() : 0;
        if (Constants.IS_ENCRYPTION && CryptManager.INSTANCE.isStoragePermission() && !_zangiMessage.isGroup()) {
            final byte[] msgBodyBytes = _zangiMessage.getByteData();
            // GIF messages pass their GIF thumbnail as the image bytes. Other messages pass their
            // byte data.
            final byte[] fullImage =
                    _zangiMessage.isGif() ?
                            _zangiMessage.getGifThumb() : msgBodyBytes;

            MessagingService.INSTANCE.encryptMessage(_zangiMessage, file, _zangiMessage.getMsg(), _zangiMessage.getMsgInfo(), _zangiMessage.getFileRemotePath(), fullImage, (encryptedMessage) -> {
                File encodedFile = new File(MessagingService.INSTANCE.getEncryptFileDir(_zangiMessage.getMsgId()));
                if (encodedFile.exists()) {
                    processCompressedVideoUpload(encodedFile, _zangiMessage, bucket, amazonBucketName, amazonFilePath, key, fileSize, fetchTransferListener);
                } else {
                    processCompressedVideoUpload(file, _zangiMessage, bucket, amazonBucketName, amazonFilePath, key, fileSize, fetchTransferListener);
                }
                // The callback is a Kotlin function type that returns Unit, so it must return
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            });
        } else {
            processCompressedVideoUpload(file, _zangiMessage, bucket, amazonBucketName, amazonFilePath, key, fileSize, fetchTransferListener);
        }
    }

    /**
     * Final step for every upload path, not only video. It stores the size, broadcasts COMPRESSED,
     * saves the message, then posts onFail for a missing file or onComplete with one descriptor.
     */
    private void processCompressedVideoUpload(final File file, final ZangiMessage _zangiMessage, final String bucket,
                                              final String amazonBucketName, final String amazonFilePath,
                                              final String key, final long fileSize, final FetchTransferListener fetchTransferListener) {
        List<FileTransferInfo> result = new ArrayList<>();

        if (file != null) {
            // The size is set only for a non-null file. A null file also passes the existence
            // check below, so it is reported with a null file.
            _zangiMessage.setFileSize(fileSize);
        }
        getZangiMessagingService().broadcastMediaState(0, ZangiMessagingService.MediaFileState.COMPRESSED, _zangiMessage.getMsgId(), _zangiMessage.getParentId());
        // The message is saved before the existence check, so a missing file still leaves the
        // COMPRESSED broadcast and the stored size behind.
        getZangiMessagingService().getStorageService().updateMessage(_zangiMessage);

        if(file != null && !file.exists()){
            MainApplication.Companion.getMainHandler().post(fetchTransferListener::onFail);
            return;
        }

        FileTransferInfo fileTransferInfo = new FileTransferInfo();
        fileTransferInfo.setBucket(bucket);
        fileTransferInfo.setAmazonBucketName(amazonBucketName);
        fileTransferInfo.setAmazonFilePath(amazonFilePath);
        fileTransferInfo.setKey(key);
        fileTransferInfo.setFile(file);
        fileTransferInfo.setDeleteAfterDownload(false);
        result.add(fileTransferInfo);
        MainApplication.Companion.getMainHandler().post(() -> fetchTransferListener.onComplete(result));
    }

    /**
     * Compares canonical forms, which resolve "." and ".." in the path. For a dir of /in, the file
     * /in/a.jpg passes, while /in/sub/a.jpg and /in/.. do not. A target with no parent also fails.
     */
    private static boolean isDirectChild(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    @Override
    public String getId(ZangiMessage value) {
        return value.getMsgId();
    }

    private ZangiMessagingService getZangiMessagingService() {
        return mZangiMessagingService;
    }

    private void setZangiMessagingService(ZangiMessagingService zangiMessagingService) {
        this.mZangiMessagingService = zangiMessagingService;
    }
}
