/*
 * Declares profile operations: building temp and avatar directory paths, checking and deleting
 * files, put, get, remove and clear calls for Profiles keyed by chat JID, and loading, saving,
 * uploading and downloading profiles and avatar images from several sources.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;

import java.util.List;

public interface IZangiProfileService extends IBaseService {
    String getProfileTempDir();

    String getProfileImageTempDir();

    String getProfileAvatarTempDir();

    String getProfileAvatarImageDir(String _phone);

    String getProfileAvatarDir(String _phone);

    boolean isFileExist(String _path, boolean _isFile);

    boolean deleteFileIfExist(String _path, boolean _isFile);

    void saveProfileName(final String peer, final String barename);

    void stopupload(String chatJID);

    void putProfileInMap(final String chatJid, final Profile prof);

    Profile getProfileFromMap(final String chatJid);

    void removeProfileFromMap(final String chatJid);

    void clearProfileMap();

    void deleteProfileAvatarDir(final String phone);

    void uploadProfileImage(final Profile profile, final String imagePath, final String phone, final String barename);

    void updateProfile(Profile profile, final String phone);

    void editOrAddProfile(final String phone, final String imagePath, final String barename, final boolean update);

    void setEditOrAddProfileInProgress(boolean progress, String phone);

    void getUserProfileFromServer(final String phone);


    /**
     * Overloaded with the list version below: this one handles a single ContactNumber with a
     * token, the other a List of Contact.
     */
    void profileFromServer(final ContactNumber contactNumber, String tokken);

    Profile getUserProfile(final String phone);

    void getUserProfileFullSizeImage(final String phone);

    /**
     * Returns a boolean, unlike setEditOrAddProfileInProgress, which returns void.
     */
    boolean setMyProfile(final Profile prof);

    Profile getMyProfile();

    void updateProfileFromSync(String number, String extraName, String barname, String profileImage);

    void checkProfileFromServer();

    void profileFromServer(List<Contact> contacts);

    List<Profile> getUnfinishedProfiles();

    /**
     * Each download method takes the avatar_from_server value, but each takes different extra
     * arguments.
     */
    void downloadImageFromStorage(String avatar_from_server);

    void downloadImageFromFB(String avatar_from_server, String name, String barename);

    void saveUserProfileValues(Profile usrProfile, String number);

    void deleteProfileImage(Profile resultProfile, String phone, String barename);

    void downloadImageFromGoogle(Profile resultProfile, String avatar_from_server, String barename);

    void downloadProfilesBucketFromAmazon(final Profile profile, String avatar_from_server, final String destPath);
}
