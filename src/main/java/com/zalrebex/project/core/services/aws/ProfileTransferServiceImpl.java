/*
 * Builds upload and download transfer lists for a profile's small and original images and delivers
 * them to a listener on the main thread. Downloads first create each local target file under the
 * profile image directory through createAndGetFileAndDirs, which refuses any path that resolves
 * outside that directory. The bucket comes either from a bucket*path string on the profile or from
 * a fixed profile bucket. All work runs on the AsyncTask thread pool; getId returns the profile
 * key.
 */
package com.zalrebex.project.core.services.aws;

import android.os.AsyncTask;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.services.aws.interfaces.IZangiFileTransferService;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileTransferServiceImpl extends ZangiFileTransferServiceImpl<Profile, String> {
    /**
     * Returns an empty file at the profile image dir plus remotePath plus .png, creating the
     * number's directory first. For key k and remotePath k/avatar the file is dir/k/avatar.png
     * inside dir/k/. Returns null when the storage folders are unavailable or either path resolves
     * outside the base directory.
     */
    private File createAndGetFileAndDirs(String _remotePath, String _number) throws IOException {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            Log.e(IZangiFileTransferService.TAG, "CAN NOT ACCESS STORAGE");
            return null;
        }
        File file;
        File dir;

        String filePath = "";
        String dirPath = "";

        filePath = PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + _remotePath + ".png";
        dirPath = PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + _number + "/";

        file = new File(filePath);
        dir = new File(dirPath);

        File baseDir = new File(PathManager.INSTANCE.getPROFILE_IMAGE_DIR());
        // Both paths are checked after canonical resolution, so a remote path such as ../x that
        // climbs out of the base directory is rejected before anything is created.
        if (!isInsideDir(baseDir, dir) || !isInsideDir(baseDir, file)) {
            Log.e(IZangiFileTransferService.TAG, "createAndGetFileAndDirs path outside profile image directory");
            return null;
        }

        // A failed mkdirs is only logged; createNewFile below then throws if the parent directory
        // is absent, and that IOException goes to the caller.
        if (!dir.exists()) {
            boolean isdirectorycreated = dir.mkdirs();
            Log.d(IZangiFileTransferService.TAG, "createAndGetFileAndDirs isdirectorycreated = " + isdirectorycreated);
        }

        // If the file already exists, opening a FileOutputStream on it truncates it to zero bytes,
        // so the download starts from an empty file.
        boolean isfilecreate = file.createNewFile();
        if (!isfilecreate) {
            OutputStream outputStream;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            } catch (Exception e) {
                Log.e(IZangiFileTransferService.TAG, "downloadProfileImageFromAmazon Exception = " + e.toString());
                // If the stream cannot be opened, the existing file is returned with its old
                // content.
                return file;
            }
            outputStream.close();
        }

        return file;
    }

    /**
     * Compares canonical paths so symlinks and .. segments are resolved first. The separator is
     * appended before the prefix test so base /p/img does not accept /p/img2/a, while /p/img/a and
     * /p/img itself pass.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    @Override
    public void fetchTransferInfo(final Profile _obj, final boolean _isDownload, final IZangiFileTransferService.FetchTransferListener fetchTransferListener) {
        try {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Built inside the task, so each call gets its own list.
                    List<FileTransferInfo> transferInfos = new ArrayList<>();
                    if (_isDownload) {
                        try {
                            // A non-empty profile path carries bucket and remote path as
                            // bucket*remote, split at the first asterisk: b*x/y gives bucket b and
                            // path x/y. Without an asterisk both stay empty strings.
                            if (_obj.getPath() != null && !_obj.getPath().isEmpty()) {
                                String bucket = "";
                                String amazonFilePath = "";
                                String path = _obj.getPath();
                                if (path.contains("*")) {
                                    bucket = path.substring(0, path.indexOf("*"));
                                    amazonFilePath = path.substring(path.indexOf("*") + 1);
                                }
                                File file;

                                if (_obj.getSmallImageAwsRemotePath() != null) {
                                    // The local file is named from the profile key, while the
                                    // transfer key is the profile's remote small-image path.
                                    String remotePath = _obj.getKey() + "/avatar";
                                    file = createAndGetFileAndDirs(remotePath, _obj.getKey());

                                    FileTransferInfo transferInfo = new FileTransferInfo();

                                    transferInfo.setBucket(bucket);
                                    transferInfo.setAmazonBucketName(bucket);
                                    transferInfo.setKey(_obj.getSmallImageAwsRemotePath());
                                    transferInfo.setFile(file);
                                    transferInfo.setDeleteAfterDownload(false);
                                    transferInfo.setAmazonFilePath(amazonFilePath);
                                    transferInfos.add(transferInfo);
                                }
                                // The original image gets its own entry with an image file name;
                                // both entries share the bucket and remote path from the split.
                                if (_obj.getOriginalImageAwsRemotePath() != null) {

                                    String remotePath = _obj.getKey() + "/image";
                                    file = createAndGetFileAndDirs(remotePath, _obj.getKey());
                                    FileTransferInfo transferInfo = new FileTransferInfo();

                                    transferInfo.setBucket(bucket);
                                    transferInfo.setAmazonBucketName(bucket);
                                    transferInfo.setKey(_obj.getOriginalImageAwsRemotePath());
                                    transferInfo.setFile(file);
                                    transferInfo.setAmazonFilePath(amazonFilePath);
                                    transferInfo.setDeleteAfterDownload(false);
                                    transferInfos.add(transferInfo);
                                }
                            } else {
                                File file;

                                if (_obj.getSmallImageAwsRemotePath() != null) {
                                    file = createAndGetFileAndDirs(_obj.getSmallImageAwsRemotePath(), _obj.getKey());

                                    FileTransferInfo transferInfo = new FileTransferInfo();

                                    transferInfo.setBucket("sampleprofile");
                                    transferInfo.setAmazonBucketName("sampleprofile");
                                    transferInfo.setKey(_obj.getSmallImageAwsRemotePath());
                                    transferInfo.setFile(file);
                                    transferInfo.setDeleteAfterDownload(false);
                                    transferInfo.setAmazonFilePath(_obj.getSmallImageAwsRemotePath());
                                    transferInfos.add(transferInfo);
                                }
                                if (_obj.getOriginalImageAwsRemotePath() != null) {
                                    file = createAndGetFileAndDirs(_obj.getOriginalImageAwsRemotePath(), _obj.getKey());

                                    FileTransferInfo transferInfo = new FileTransferInfo();

                                    transferInfo.setBucket("sampleprofile");
                                    transferInfo.setAmazonBucketName("sampleprofile");
                                    transferInfo.setKey(_obj.getOriginalImageAwsRemotePath());
                                    transferInfo.setFile(file);
                                    transferInfo.setAmazonFilePath(_obj.getOriginalImageAwsRemotePath());
                                    transferInfo.setDeleteAfterDownload(false);
                                    transferInfos.add(transferInfo);
                                }
                            }

                        } catch (Exception e) {
                            Log.e(IZangiFileTransferService.TAG, "fetchTransferInfo Exception = " + e.toString() +
                                    " getKey = " + _obj.getKey() +
                                    " getSmallImageAwsRemotePath = " + _obj.getSmallImageAwsRemotePath() +
                                    " getOriginalImageAwsRemotePath = " + _obj.getOriginalImageAwsRemotePath());
                        }

                    } else {

                        // Uploads read the image files at the profile's stored local paths; an
                        // entry is added whenever the matching remote path is set.
                        File file;
                        if (_obj.getSmallImageAwsRemotePath() != null) {

                            file = new File(_obj.getSmallFilePathInStorage());
                            FileTransferInfo transferInfo = new FileTransferInfo();

                            transferInfo.setBucket("sampleprofile");
                            transferInfo.setAmazonBucketName("sampleprofile");
                            transferInfo.setKey(_obj.getSmallImageAwsRemotePath());
                            transferInfo.setFile(file);
                            transferInfo.setAmazonFilePath(_obj.getSmallImageAwsRemotePath());
                            transferInfo.setDeleteAfterDownload(false);
                            transferInfos.add(transferInfo);
                        }
                        if (_obj.getOriginalImageAwsRemotePath() != null) {
                            file = new File(_obj.getOriginalFilePathInStorage());
                            FileTransferInfo transferInfo = new FileTransferInfo();

                            transferInfo.setBucket("sampleprofile");
                            transferInfo.setAmazonBucketName("sampleprofile");
                            transferInfo.setKey(_obj.getOriginalImageAwsRemotePath());
                            transferInfo.setAmazonFilePath(_obj.getOriginalImageAwsRemotePath());
                            transferInfo.setFile(file);
                            transferInfo.setDeleteAfterDownload(false);
                            transferInfos.add(transferInfo);
                        }
                    }
                    // With a null listener the list is built and then dropped.
                    if (fetchTransferListener != null) {
                        // Posted so the listener runs on the main thread.
                        MainApplication.Companion.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                fetchTransferListener.onComplete(transferInfos);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    @Override
    public String getId(Profile _obj) {
        // The profile key is this service's String id.
        return _obj.getKey();
    }

}
