/*
 * A singleton profile service. profileMap caches Profile objects by number in front of the storage
 * service, and saveUserProfileValues and updateProfile write to storage, then the cache, then post
 * a PROFILE_CHANGED notice. Avatar images are decoded, turned upright by EXIF, written as a full
 * PNG and a 250-pixel square, then handed to ProfileTransferServiceImpl. ProfileTransferCallback
 * clears the upload id and posts PROFILE_IMAGE_CHANGE when a transfer completes. Server and image
 * work runs on getMainExecutor(), so callers hear results only through notices and broadcasts.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.managers.AvatarManager;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.model.http.UserProfileObject;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.aws.ProfileTransferServiceImpl;
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback;
import com.zalrebex.project.core.utils.AppUserManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users' profiles: names and avatars kept in storage and cached by number, fetched from and sent
 * to the server, with the avatar images under PROFILE_IMAGE_DIR/number/ (avatar.png small,
 * image.png full size).
 */
public class ZangiProfileServiceImpl extends BaseService implements IZangiProfileService {
    private static final String TAG = ZangiProfileServiceImpl.class.getCanonicalName();
    /**
     * This is the side in pixels of the square small avatar that extractThumbnail crops from the
     * full image.
     */
    private static final int AVATAR_SIZE = 250;

    /**
     * ConcurrentHashMap allows executor threads and callers to use the cache at once. It rejects
     * null keys and values, which is why putProfileInMap checks both.
     */
    private final Map<String, Profile> profileMap = new ConcurrentHashMap<>();
    /**
     * A number present as a key means an edit request for it is running; the value is always true.
     */
    private final Map<String, Boolean> editInProgress = new ConcurrentHashMap<>();
    /**
     * This holds the transfer id of each number's running upload, so stopupload can cancel it.
     * Callbacks remove the id when a transfer ends.
     */
    private final Map<String, Integer> uploadIds = new ConcurrentHashMap<>();
    private final ProfileTransferServiceImpl transferService = new ProfileTransferServiceImpl();

    /**
     * The holder is loaded on the first getInstance call, so the instance is built exactly once,
     * without locks.
     */
    private static class InstanceHolder {
        private final static ZangiProfileServiceImpl instance = new ZangiProfileServiceImpl();
    }

    public static ZangiProfileServiceImpl getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The profile's name when it has one, otherwise defaultName.
     */
    public static String setNameByProfile(Profile profile, String defaultName) {
        if (profile != null) {
            String name = profile.getDisplayName();
            // The trimmed test rejects names made only of spaces: "  " gives defaultName, while "
            // Ann " is returned with its spaces kept.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                return name;
            }
        }
        return defaultName;
    }

    /**
     * The profile's name as it is, which may be empty; defaultName only when there is no profile.
     */
    public static String getNameByProfileWithoutChecking(Profile profile, String defaultName) {
        // Unlike setNameByProfile, a profile whose name is "" or blank returns that name, not
        // defaultName.
        return profile == null || profile.getDisplayName() == null ? defaultName : profile.getDisplayName();
    }

    /**
     * The rotation in degrees that the image's EXIF data asks for, as text; "0" when it has none.
     */
    public static String getImageOrientation(String path) {
        int degrees = 0;
        try {
            // Any other value, including the flipped and transposed orientations, leaves degrees
            // at 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A missing or unreadable file is logged here and still answers "0".
            Log.e(TAG, "getImageOrientation " + e.getMessage());
        }
        // The degrees are returned as text, and uploadProfileImage parses them back with
        // Integer.parseInt.
        return String.valueOf(degrees);
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        // Stopping only empties the cache; stored profiles and files stay.
        clearProfileMap();
        return true;
    }

    @Override
    public String getProfileTempDir() {
        // Temporary files live in "temp/" beside the number folders. downloadImageFromStorage and
        // downloadImageAsMine both write the same image.png, so a later call overwrites an earlier
        // one.
        return PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + "temp/";
    }

    @Override
    public String getProfileImageTempDir() {
        return getProfileTempDir() + "image.png";
    }

    @Override
    public String getProfileAvatarTempDir() {
        return getProfileTempDir() + "avatar.png";
    }

    @Override
    public String getProfileAvatarImageDir(String _phone) {
        // These return file paths, not folders. For example, phone "123" gives PROFILE_IMAGE_DIR +
        // "123/image.png", and getProfileAvatarDir gives ".../123/avatar.png".
        return PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + _phone + "/image.png";
    }

    @Override
    public String getProfileAvatarDir(String _phone) {
        return PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + _phone + "/avatar.png";
    }

    @Override
    public boolean isFileExist(String _path, boolean _isFile) {
        File file = new File(_path);
        // _isFile picks the test: true requires a regular file and false a directory. A missing
        // path answers false either way.
        return _isFile ? file.isFile() : file.isDirectory();
    }

    @Override
    public boolean deleteFileIfExist(String _path, boolean _isFile) {
        if (!isFileExist(_path, _isFile)) {
            return false;
        }
        // The result says only whether the top path itself was deleted. Results for the children
        // are not checked, and a folder that still has children cannot be deleted.
        return deleteRecursive(new File(_path));
    }

    private boolean deleteRecursive(File file) {
        // listFiles is null for a plain file, so a file skips the loop and is deleted at once.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    /**
     * Keeps the name a peer shared with a message ("first last") as their profile's name.
     */
    @Override
    public void saveProfileName(String peer, String barename) {
        Profile profile = getUserProfile(peer);
        if (profile == null) {
            profile = new Profile(peer);
        }
        String name = barename.trim();
        // Example: " Ann Lee Smith " trims to "Ann Lee Smith", giving the first name "Ann" and the
        // last name "Lee Smith". "Ann" alone gives the last name "".
        int space = name.indexOf(' ');
        profile.setFirstName(space < 0 ? name : name.substring(0, space));
        profile.setLastName(space < 0 ? "" : name.substring(space + 1).trim());
        // Saving goes through storage, the cache and the PROFILE_CHANGED notice.
        saveUserProfileValues(profile, peer);
    }

    @Override
    public void stopupload(String chatJID) {
        // remove both reads and forgets the id, so a second call does nothing. The key is the
        // phone that uploadProfileImage stored the id under.
        Integer id = chatJID == null ? null : uploadIds.remove(chatJID);
        if (id != null) {
            transferService.cancel(id);
        }
    }

    @Override
    public void putProfileInMap(String chatJid, Profile prof) {
        if (chatJid != null && prof != null) {
            profileMap.put(chatJid, prof);
        }
    }

    @Override
    public Profile getProfileFromMap(String chatJid) {
        return chatJid == null ? null : profileMap.get(chatJid);
    }

    @Override
    public void removeProfileFromMap(String chatJid) {
        if (chatJid != null) {
            profileMap.remove(chatJid);
        }
    }

    @Override
    public void clearProfileMap() {
        profileMap.clear();
    }

    @Override
    public void deleteProfileAvatarDir(String phone) {
        // false selects the directory test, so the number's whole folder is deleted, both images
        // included. AvatarManager's cached image is dropped after that, so the next draw reads
        // from disk.
        deleteFileIfExist(PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + phone + "/", false);
        AvatarManager.INSTANCE.removeProfileImageCache(phone, null);
    }

    /**
     * Makes the small avatar from the image at imagePath and uploads both under the phone's
     * profile paths.
     */
    @Override
    public void uploadProfileImage(final Profile profile, final String imagePath, final String phone, final String barename) {
        // With no profile, no phone or no readable file at imagePath, nothing is written or
        // uploaded.
        if (profile == null || phone == null || !isFileExist(imagePath, true)) {
            return;
        }
        String imageDir = getProfileAvatarImageDir(phone);
        String avatarDir = getProfileAvatarDir(phone);
        // The image is decoded and then rotated by the EXIF degrees, so the stored image is
        // upright. A null at this step is caught by the next check.
        Bitmap image = ZangiFileUtils.rotateBitmap(BitmapFactory.decodeFile(imagePath), Integer.parseInt(getImageOrientation(imagePath)));
        // The full image is written first and the 250-pixel square is cut from it afterwards. If
        // either write fails, nothing is uploaded and the profile fields stay untouched, though
        // image.png may already be replaced.
        if (image == null || !saveBitmap(image, imageDir) || !saveBitmap(ThumbnailUtils.extractThumbnail(image, AVATAR_SIZE, AVATAR_SIZE), avatarDir)) {
            Log.e(TAG, "uploadProfileImage: the image can not be read or kept");
            return;
        }
        profile.setKey(phone);
        profile.setSmallFilePathInStorage(avatarDir);
        profile.setOriginalFilePathInStorage(imageDir);
        // Remote names follow the local ones: "phone/avatar" and "phone/image". fetchProfile and
        // updateProfileFromSync build the same paths.
        profile.setSmallImageAwsRemotePath(phone + "/avatar");
        profile.setOriginalImageAwsRemotePath(phone + "/image");
        // The profile is saved before the upload starts, so screens can show the local files at
        // once.
        updateProfile(profile, phone);
        // Masking with 0x7fffffff clears the sign bit before the cast, keeping the id a
        // non-negative int taken from the clock's low 31 bits. Two uploads within the same
        // millisecond get the same id.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        // The id is stored before uploadFile starts, so stopupload or a quick callback can find
        // it.
        uploadIds.put(phone, id);
        transferService.uploadFile(profile, new ProfileTransferCallback(phone), id);
    }

    private boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        // This creates the number's folder (or temp/) on the first write.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value 100. A false from compress is passed
            // up as the failure.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap " + e.getMessage());
            return false;
        }
    }

    @Override
    public void updateProfile(Profile profile, String phone) {
        // This calls storage's updateProfile, whereas saveUserProfileValues calls storage's
        // saveUserProfileValues. Both then cache the profile and post the same notice.
        getStorageService().updateProfile(profile, phone);
        putProfileInMap(phone, profile);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, new Intent().putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER", phone));
    }

    /**
     * Sends the user's name and image to the server, in the background.
     */
    @Override
    public void editOrAddProfile(final String firstName, final String lastName, final String img, final boolean update) {
        // The number is captured once, so the flag is set and cleared under the same key.
        final String phone = AppUserManager.INSTANCE.getUserNumber();
        setEditOrAddProfileInProgress(true, phone);
        MainApplication.Companion.getMainExecutor().execute(() -> {
            // a name the screen leaves unset (only the photo changed) goes as empty: the request cannot carry null
            ServiceResult<Boolean> result = ZangiHTTPServices.getInstance().editUserProfile(firstName == null ? "" : firstName, lastName == null ? "" : lastName, img, false);
            // The result is only logged; no notice is posted and no retry is made.
            Log.i(TAG, "editOrAddProfile update = " + update + " result = " + (result != null ? result.getBody() : null));
            // The flag is cleared after the request returns, whether or not it succeeded.
            setEditOrAddProfileInProgress(false, phone);
        });
    }

    @Override
    public void setEditOrAddProfileInProgress(boolean progress, String phone) {
        // With no number there is no key to track.
        if (phone == null) {
            return;
        }
        if (progress) {
            editInProgress.put(phone, true);
        } else {
            editInProgress.remove(phone);
        }
    }

    /**
     * Fetches the phone's profile from the server in the background, keeps its name and downloads
     * its avatar.
     */
    @Override
    public void getUserProfileFromServer(final String phone) {
        if (phone == null) {
            return;
        }
        // This returns at once, and the fetch and avatar download run on the executor.
        MainApplication.Companion.getMainExecutor().execute(() -> {
            Profile profile = fetchProfile(phone);
            // The download happens only when a small remote path exists: either fetchProfile just
            // set it because the server sent a non-empty img, or the stored profile already had
            // one.
            if (profile != null && profile.getSmallImageAwsRemotePath() != null) {
                downloadProfilesBucketFromAmazon(profile, phone, "avatar");
            }
        });
    }

    private Profile fetchProfile(String phone) {
        ServiceResult<UserProfileObject> result = ZangiHTTPServices.getInstance().getUserProfile(phone, false);
        if (result == null || result.getBody() == null) {
            return null;
        }
        UserProfileObject object = result.getBody();
        // Fetched values are merged into the cached or stored profile so its other fields stay.
        // Names and img are overwritten even when the server sends null.
        Profile profile = getUserProfile(phone);
        if (profile == null) {
            profile = new Profile(phone);
        }
        profile.setFirstName(object.getFirstName());
        profile.setLastName(object.getLastName());
        profile.setImg(object.getImg());
        // An empty img leaves any earlier remote paths as they were.
        if (!TextUtils.isEmpty(object.getImg())) {
            profile.setSmallImageAwsRemotePath(phone + "/avatar");
            profile.setOriginalImageAwsRemotePath(phone + "/image");
        }
        saveUserProfileValues(profile, phone);
        return profile;
    }

    @Override
    public void profileFromServer(ContactNumber contactNumber, String tokken) {
        if (contactNumber != null) {
            // Each number starts its own background fetch through getUserProfileFromServer.
            getUserProfileFromServer(contactNumber.getFullNumber());
        }
    }

    @Override
    public Profile getUserProfile(String phone) {
        if (phone == null) {
            return null;
        }
        // The cache is checked first, then storage. A profile missing from storage is not cached,
        // because putProfileInMap skips null, so each such lookup asks storage again.
        Profile profile = profileMap.get(phone);
        if (profile == null) {
            profile = getStorageService().getUserProfile(phone);
            putProfileInMap(phone, profile);
        }
        return profile;
    }

    @Override
    public void getUserProfileFullSizeImage(String phone) {
        Profile profile = getUserProfile(phone);
        // This downloads only when a full-size remote path exists and image.png is not yet on
        // disk. The callback then posts PROFILE_IMAGE_CHANGE.
        if (profile != null && profile.getOriginalImageAwsRemotePath() != null && !isFileExist(getProfileAvatarImageDir(phone), true)) {
            transferService.downloadFile(profile, new ProfileTransferCallback(phone));
        }
    }

    /**
     * A null profile removes the user's own profile.
     */
    @Override
    public boolean setMyProfile(Profile prof) {
        String myNumber = AppUserManager.INSTANCE.getUserNumber();
        if (myNumber == null) {
            // Without a signed-in number nothing is saved or deleted.
            return false;
        }
        if (prof == null) {
            removeProfileFromMap(myNumber);
            // This succeeds only when storage reports that at least one row was deleted.
            return getStorageService().deleteProfileById(myNumber) > 0;
        }
        // The key is forced to the user's own number whatever it held before.
        prof.setKey(myNumber);
        saveUserProfileValues(prof, myNumber);
        return true;
    }

    /**
     * The signed-in user's profile; until sign-up or the server's answer stores one, a profile of
     * his number alone, kept nowhere, so that Home still fetches the stored one.
     */
    @Override
    public Profile getMyProfile() {
        String myNumber = AppUserManager.INSTANCE.getUserNumber();
        Profile profile = getUserProfile(myNumber);
        // Example: with number "123" and nothing stored, this returns new Profile("123"), which is
        // neither saved nor cached. With no number it returns getUserProfile's null.
        return profile != null || TextUtils.isEmpty(myNumber) ? profile : new Profile(myNumber);
    }

    /**
     * Keeps the name and avatar hash that a signaling event carried for number; a new avatar hash
     * downloads the avatar again.
     */
    @Override
    public void updateProfileFromSync(String firstName, String lastName, String avatarHash, String number) {
        if (number == null) {
            return;
        }
        Profile profile = getUserProfile(number);
        // A profile not seen before is always saved. A known one is skipped only when the hash and
        // both names match, so repeated identical events change nothing.
        boolean isNew = profile == null;
        if (isNew) {
            profile = new Profile(number);
        }
        // TextUtils.equals treats null and "" as different, so a move from null to "" counts as a
        // change.
        boolean avatarChanged = !TextUtils.equals(avatarHash, profile.getImg());
        if (!isNew && !avatarChanged && TextUtils.equals(firstName, profile.getFirstName()) && TextUtils.equals(lastName, profile.getLastName())) {
            return;
        }
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        profile.setImg(avatarHash);
        if (avatarChanged) {
            // The old files and the cached image go before the new values are saved, so the old
            // avatar is not shown for the new hash. An empty hash only deletes the local files.
            deleteProfileAvatarDir(number);
            if (!TextUtils.isEmpty(avatarHash)) {
                profile.setSmallImageAwsRemotePath(number + "/avatar");
                profile.setOriginalImageAwsRemotePath(number + "/image");
            }
        }
        saveUserProfileValues(profile, number);
        if (avatarChanged && !TextUtils.isEmpty(avatarHash)) {
            // The download runs after the save, using the remote paths just set.
            downloadProfilesBucketFromAmazon(profile, number, "avatar");
        }
    }

    @Override
    public void checkProfileFromServer() {
        // This starts one background fetch per profile that storage reports as unfinished, using
        // each profile's key as the number.
        for (Profile profile : getUnfinishedProfiles()) {
            getUserProfileFromServer(profile.getKey());
        }
    }

    @Override
    public void profileFromServer(List<Contact> contacts) {
        if (contacts == null) {
            return;
        }
        for (Contact contact : contacts) {
            // Every number of every contact gets its own fetch.
            for (ContactNumber number : contact.getContactNumbers()) {
                profileFromServer(number, null);
            }
        }
    }

    @Override
    public List<Profile> getUnfinishedProfiles() {
        return getStorageService().getUnfinishedProfiles();
    }

    /**
     * Reads a picture from the phone's storage (the cropped photo that the profile screen hands
     * over) into the temp image, and tells the profile screen, which shows it and uploads it.
     */
    @Override
    public void downloadImageFromStorage(String avatar_from_server) {
        final String myNumber = AppUserManager.INSTANCE.getUserNumber();
        if (avatar_from_server == null || myNumber == null) {
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> {
            // A file that is not an image decodes to null, and then no broadcast is sent.
            Bitmap bitmap = BitmapFactory.decodeFile(avatar_from_server);
            if (bitmap != null && saveBitmap(bitmap, getProfileImageTempDir())) {
                // setPackage limits the broadcast to this app's own receivers. The extras carry
                // the number, the temporary path and a hash.
                MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_INTENT")
                        .setPackage(MainApplication.Companion.getMainContext().getPackageName())
                        .putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER", myNumber)
                        .putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_URI", getProfileImageTempDir())
                        .putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_HASH",
                                UUID.nameUUIDFromBytes(ZangiFileUtils.readFileToByteArray(new File(getProfileImageTempDir()))).toString()));
            }
        });
    }

    @Override
    public void downloadImageFromFB(String avatar_from_server, String name, String barename) {
        // This method and downloadImageFromGoogle both hand the url and barename to
        // downloadImageAsMine.
        downloadImageAsMine(avatar_from_server, barename);
    }

    @Override
    public void downloadImageFromGoogle(Profile resultProfile, String avatar_from_server, String barename) {
        downloadImageAsMine(avatar_from_server, barename);
    }

    private void downloadImageAsMine(final String url, final String barename) {
        final String myNumber = AppUserManager.INSTANCE.getUserNumber();
        if (url == null || myNumber == null) {
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> {
            // The bytes are fetched on the executor. A null answer or data that does not decode
            // leaves things as they were.
            byte[] data = ZangiHTTPServices.getInstance().downloadImage(url);
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && saveBitmap(bitmap, getProfileImageTempDir())) {
                Profile profile = getMyProfile();
                // uploadProfileImage runs on this same executor thread: it reads the temporary
                // image back, rotates it, stores it and starts the upload.
                uploadProfileImage(profile != null ? profile : new Profile(myNumber), getProfileImageTempDir(), myNumber, barename);
            }
        });
    }

    @Override
    public void saveUserProfileValues(Profile usrProfile, String number) {
        if (usrProfile == null || number == null) {
            return;
        }
        // The order is storage, then cache, then notice. Listeners that call getUserProfile on the
        // notice therefore read the new values from the cache.
        getStorageService().saveUserProfileValues(usrProfile, number);
        putProfileInMap(number, usrProfile);
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_CHANGED, new Intent().putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER", number));
    }

    /**
     * Deletes the phone's "avatar" or "image" file and forgets where it was kept.
     */
    @Override
    public void deleteProfileImage(Profile resultProfile, String phone, String barename) {
        if (phone == null) {
            return;
        }
        // barename picks the file: "avatar" gives avatar.png and "image" gives image.png.
        deleteFileIfExist(PathManager.INSTANCE.getPROFILE_IMAGE_DIR() + phone + "/" + barename + ".png", true);
        AvatarManager.INSTANCE.removeProfileImageCache(phone, null);
        if (resultProfile != null) {
            // Any barename other than "avatar" clears the full-size fields, not only "image".
            if ("avatar".equals(barename)) {
                resultProfile.setSmallImageAwsRemotePath(null);
                resultProfile.setSmallFilePathInStorage(null);
            } else {
                resultProfile.setOriginalImageAwsRemotePath(null);
                resultProfile.setOriginalFilePathInStorage(null);
            }
            updateProfile(resultProfile, phone);
        }
    }

    @Override
    public void downloadProfilesBucketFromAmazon(Profile profile, String avatar_from_server, String destPath) {
        if (profile == null || avatar_from_server == null) {
            return;
        }
        // avatar_from_server is used as the number and becomes the key. A small path already set
        // is kept; otherwise it becomes number + "/" + destPath, for example "123/avatar".
        profile.setKey(avatar_from_server);
        if (profile.getSmallImageAwsRemotePath() == null) {
            profile.setSmallImageAwsRemotePath(avatar_from_server + "/" + destPath);
        }
        transferService.downloadFile(profile, new ProfileTransferCallback(avatar_from_server));
    }

    /**
     * Downloads an avatar kept as key in bucket (a system message's sender avatar).
     */
    public void downloadProfilesBucketFromAmazon(Profile profile, String alias, String destPath, String bucket, String key, String filename) {
        if (profile == null || alias == null) {
            return;
        }
        // Bucket and key are joined with '*' into the path, for example "b*k".
        profile.setPath(bucket + "*" + key);
        // Example: key "k" with filename "a.png" gives "k/a.png", and a null filename gives "k".
        // Because this path is now set, the three-argument form keeps it.
        profile.setSmallImageAwsRemotePath(key + (filename == null ? "" : "/" + filename));
        downloadProfilesBucketFromAmazon(profile, alias, destPath);
    }

    /**
     * Tells the screens of a finished profile image transfer.
     */
    private class ProfileTransferCallback implements AwsEventCallback {
        /**
         * This is the number whose cache entry and upload id the callback clears; it is also sent
         * in the notice.
         */
        private final String number;

        ProfileTransferCallback(String number) {
            this.number = number;
        }

        @Override
        public void onCreateId(int id) {
        }

        @Override
        public void onProgress(int id, long progress) {
        }

        @Override
        public void onComplete(int id, String filePath) {
            // This removes the number's upload id, whichever kind of transfer finished.
            uploadIds.remove(number);
            // The cached image is dropped first, so that listeners of PROFILE_IMAGE_CHANGE reload
            // from disk.
            AvatarManager.INSTANCE.removeProfileImageCache(number, null);
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.PROFILE_IMAGE_CHANGE, number);
        }

        @Override
        public void onError(int id, Object error) {
            // Errors, fetch failures and low memory all end in onFailed, which drops the upload id
            // and logs.
            onFailed(id);
        }

        @Override
        public void onFailed(int id) {
            uploadIds.remove(number);
            Log.e(TAG, "profile image transfer failed for " + number);
        }

        @Override
        public void onFetchFailed() {
            // 0 is passed because this callback carries no transfer id.
            onFailed(0);
        }

        @Override
        public void onLowMemory(int id) {
            onFailed(id);
        }
    }

    /**
     * Asks the server whether the number has a profile; the callback hears it on the main thread.
     */
    public static class GetUserProfileFromServerAsync extends AsyncTask<Void, Void, ExistsProfileResponse> {
        private final String number;
        private final GetUserProfileFromServerCallback callback;

        public GetUserProfileFromServerAsync(String number, GetUserProfileFromServerCallback callback) {
            this.number = number;
            this.callback = callback;
        }

        @Override
        protected ExistsProfileResponse doInBackground(Void... voids) {
            // A null number yields a null result, which the callback hears as failed.
            if (number == null) {
                return null;
            }
            // fetchProfile is shared with getUserProfileFromServer. It also saves the merged
            // profile and posts PROFILE_CHANGED, here on the task's background thread.
            Profile profile = getInstance().fetchProfile(number);
            return profile == null ? null : new ExistsProfileResponse(number, profile);
        }

        @Override
        protected void onPostExecute(ExistsProfileResponse result) {
            if (callback != null) {
                // failed is true exactly when the result is null: no number, no server answer, or
                // no body.
                callback.getResult(result == null, result);
            }
        }
    }

    public interface GetUserProfileFromServerCallback {
        void getResult(boolean failed, ExistsProfileResponse existResult);
    }
}
