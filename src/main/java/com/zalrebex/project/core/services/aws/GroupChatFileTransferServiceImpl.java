/*
 * Builds the avatar and image transfer list for a group conversation, keyed remotely under the
 * group's filed uid, and hands it to a listener on the main thread. For downloads it first
 * prepares empty local target files; for uploads it includes only files already on disk. The work
 * runs on the AsyncTask thread pool, and getId returns the group id as the conversation's
 * identifier.
 */
package com.zalrebex.project.core.services.aws;

import android.os.AsyncTask;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupChatFileTransferServiceImpl extends ZangiFileTransferServiceImpl<Conversation, Long> {

    /**
     * Returns the avatar path only when the file exists, otherwise null, which the upload branch
     * uses to skip the avatar. For filed uid g1 the path is the group chat dir followed by
     * g1/avatar.png.
     */
    private String getGroupAvatarPath(final Conversation _groupChat) {
        String filePath = "";
        filePath = PathManager.INSTANCE.getGROUP_CHAT_DIR();
        filePath += _groupChat.getZangiGroup().getFiledUid() + "/avatar.png";
        if (new File(filePath).exists()) {
            return filePath;
        }
        return null;
    }

    /**
     * Makes sure the group directory and an empty avatar.png exist so the download has a target
     * file, and returns its absolute path; any exception yields an empty string, which
     * fetchTransferInfo treats as a reason to stop.
     */
    private String getGroupAvatarPathForDownload(final Conversation _groupChat) {
        try {
            File dir = new File(PathManager.INSTANCE.getGROUP_CHAT_DIR(), _groupChat.getZangiGroup().getFiledUid());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "avatar.png");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same lookup as for the avatar but for image.png; null means there is no image to upload.
     */
    private String getGroupImagePath(final Conversation _groupChat) {
        String filePath = "";
        filePath = PathManager.INSTANCE.getGROUP_CHAT_DIR();
        filePath += _groupChat.getZangiGroup().getFiledUid() + "/image.png";
        if (new File(filePath).exists()) {
            return filePath;
        }
        return null;
    }

    /**
     * Prepares the image target like the avatar helper but without the outer catch, so an
     * exception here leaves the background run and the listener is not called.
     */
    private String getGroupImagePathForDownload(final Conversation _groupChat) {
        File dir = new File(PathManager.INSTANCE.getGROUP_CHAT_DIR(), _groupChat.getZangiGroup().getFiledUid());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "image.png");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file.getAbsolutePath();
    }

    @Override
    public void fetchTransferInfo(final Conversation _conversation, final boolean _isDownload, final IZangiFileTransferService.FetchTransferListener fetchTransferListener) {
        // Filled on the pool thread and only read by the listener after the post to the main
        // handler below.
        List<FileTransferInfo> transferInfos = new ArrayList<>();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                if (_isDownload) {
                    // Without a conversation, group or filed id nothing is added, and the listener
                    // still receives an empty list.
                    if (_conversation != null && _conversation.getZangiGroup() != null && _conversation.getZangiGroup().getFiledId() != null) {
                        // Remote key for the avatar, e.g. g1/profile/avatar for filed uid g1; the
                        // same string serves as both key and remote file path.
                        String amazonFilePath = _conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
                        String filePath = getGroupAvatarPathForDownload(_conversation);
                        // An empty path means the avatar target could not be prepared; the run
                        // ends here and the listener is never called.
                        if (filePath == "") {
                            return;
                        }
                        File file = new File(filePath);
                        FileTransferInfo transferInfo = new FileTransferInfo();

                        transferInfo.setBucket("samplegroupfiletransfer");
                        transferInfo.setAmazonBucketName("samplegroupfiletransfer");
                        transferInfo.setAmazonFilePath(amazonFilePath);
                        transferInfo.setKey(amazonFilePath);
                        transferInfo.setFile(file);
                        // Downloaded group files are kept on disk after the transfer.
                        transferInfo.setDeleteAfterDownload(false);
                        transferInfos.add(transferInfo);

                        // The same steps repeat for the image, so a full download list holds two
                        // entries, avatar first.
                        amazonFilePath = _conversation.getZangiGroup().getFiledUid() + "/profile/image";
                        filePath = getGroupImagePathForDownload(_conversation);
                        file = new File(filePath);
                        transferInfo = new FileTransferInfo();

                        transferInfo.setBucket("samplegroupfiletransfer");
                        transferInfo.setAmazonBucketName("samplegroupfiletransfer");
                        transferInfo.setAmazonFilePath(amazonFilePath);
                        transferInfo.setKey(amazonFilePath);
                        transferInfo.setFile(file);
                        transferInfo.setDeleteAfterDownload(false);
                        transferInfos.add(transferInfo);
                    }
                } else {
                    Log.i(IZangiFileTransferService.TAG, "uploading group avatars");
                    // Keys mirror the download ones, so what is uploaded here is what the download
                    // branch fetches.
                    String keyAvatar = _conversation.getZangiGroup().getFiledUid() + "/profile/avatar";
                    String keyImage = _conversation.getZangiGroup().getFiledUid() + "/profile/image";

                    // Only existing files are queued; a missing avatar or image is logged and
                    // skipped, so the upload list holds zero to two entries.
                    String avatarFilePath = getGroupAvatarPath(_conversation);
                    if (avatarFilePath != null) {
                        FileTransferInfo transferInfo = new FileTransferInfo();
                        transferInfo.setBucket("samplegroupfiletransfer");
                        transferInfo.setAmazonBucketName("samplegroupfiletransfer");
                        transferInfo.setAmazonFilePath(keyAvatar);
                        transferInfo.setKey(keyAvatar);
                        transferInfo.setFile(new File(avatarFilePath));
                        transferInfo.setDeleteAfterDownload(false);
                        transferInfos.add(transferInfo);
                    } else {
                        Log.e(IZangiFileTransferService.TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
                    }

                    String imageFilePath = getGroupImagePath(_conversation);
                    if (imageFilePath != null) {
                        FileTransferInfo transferInfo = new FileTransferInfo();

                        transferInfo.setBucket("samplegroupfiletransfer");
                        transferInfo.setAmazonBucketName("samplegroupfiletransfer");
                        transferInfo.setKey(keyImage);
                        transferInfo.setAmazonFilePath(keyImage);
                        transferInfo.setFile(new File(imageFilePath));
                        transferInfo.setDeleteAfterDownload(false);
                        transferInfos.add(transferInfo);
                    } else {
                        Log.e(IZangiFileTransferService.TAG, "NO GROUP image FOUND TO UPLOAD");
                    }
                }

                // Posting to the main handler makes the listener run on the main thread, after the
                // list is complete.
                MainApplication.Companion.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        fetchTransferListener.onComplete(transferInfos);
                    }
                });
            }
        });
    }

    @Override
    public Long getId(Conversation _obj) {
        // The group id serves as this service's Long id.
        return _obj.getGroupId();
    }

}
