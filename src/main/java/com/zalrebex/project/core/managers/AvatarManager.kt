/*
 * Maps the three avatar size types to pixel sizes, letter text sizes and on-disk PNG paths, and
 * removes a contact's avatars from both the in-memory cache and storage. Cache keys join an
 * identifier with a pixel size, while files sit in one folder per identifier. Both removal paths
 * therefore derive every name from the same size mapping.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import java.io.File

object AvatarManager {
    /**
     * Converted from dp once, when the object is first used, so MainApplication.mainContext must
     * already be set by then.
     */
    val CONTACT_AVATAR_SIZE_SMALL = ZangiFileUtils.dpToPx(40, MainApplication.mainContext)
    val CONTACT_AVATAR_SIZE_MIDDLE = ZangiFileUtils.dpToPx(50, MainApplication.mainContext)
    val CONTACT_AVATAR_SIZE_BIG = ZangiFileUtils.dpToPx(57, MainApplication.mainContext)
    val CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE = ZangiFileUtils.dpToPx(14, MainApplication.mainContext)
    val CONTACT_LETTER_TEXT_BIG = ZangiFileUtils.dpToPx(19, MainApplication.mainContext)

    fun getAvatarExtansionName(sizeType: AvatarSizeType): String {
        when (sizeType) {
            AvatarSizeType.SMALL -> return "avatar_small"
            AvatarSizeType.MIDDLE -> return "avatar_middle"
            AvatarSizeType.BIG -> return "avatar_big"
        }
    }

    fun getAvatarSize(sizeType: AvatarSizeType): Int {
        when (sizeType) {
            AvatarSizeType.SMALL -> return CONTACT_AVATAR_SIZE_SMALL
            AvatarSizeType.MIDDLE -> return CONTACT_AVATAR_SIZE_MIDDLE
            AvatarSizeType.BIG -> return CONTACT_AVATAR_SIZE_BIG
        }
    }

    fun getContactsAvatarDir(key: String, sizeType: AvatarSizeType): String {
        // For key "k" and BIG this is PROFILE_IMAGE_DIR + "Contacts/k/avatar_big.png". No
        // separator is added before Contacts, so the directory constant must end with one.
        return PathManager.PROFILE_IMAGE_DIR + "Contacts" + "/" + key + "/" + getAvatarExtansionName(sizeType) + ".png"
    }

    fun getLetterSize(sizeType: AvatarSizeType): Int {
        when (sizeType) {
            AvatarSizeType.SMALL -> return CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            AvatarSizeType.MIDDLE -> return CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            AvatarSizeType.BIG -> return CONTACT_LETTER_TEXT_BIG
        }
    }

    fun removeAvatarFromCachManager(identifire: String?) {
        if (identifire == null) {
            return
        }
        // Keys are the identifier followed by the pixel size, so on a device where SMALL is 80 px
        // the key for "k" is "k80".
        CacheManager.removeFromCache(identifire + getAvatarSize(AvatarSizeType.SMALL))
        CacheManager.removeFromCache(identifire + getAvatarSize(AvatarSizeType.BIG))
        CacheManager.removeFromCache(identifire + getAvatarSize(AvatarSizeType.MIDDLE))
    }

    fun removeAvatarFromStorage(identifire: String?) {
        if (identifire == null) {
            return
        }
        // Deleting a missing file only returns false, so absent sizes are skipped without error.
        // The per-identifier folder itself is left in place.
        File(getContactsAvatarDir(identifire, AvatarSizeType.BIG)).delete()
        File(getContactsAvatarDir(identifire, AvatarSizeType.MIDDLE)).delete()
        File(getContactsAvatarDir(identifire, AvatarSizeType.SMALL)).delete()
    }

    fun removeContactAvatarForRecalculate(identifire: String?) {
        if (identifire == null) {
            return
        }
        removeAvatarFromStorage(identifire)
        removeAvatarFromCachManager(identifire)
    }

    fun removeProfileImageCache(number: String?, email: String? = null) {
        if (number == null) {
            return
        }
        removeAvatarFromStorage(number)
        removeAvatarFromCachManager(number)
        // Also clears avatars stored under the matched contact's identifire, which may differ from
        // the raw number.
        val id = ContactList.getContactByFullNumberOrEmail(number, email)
        if (id != null) {
            removeAvatarFromStorage(id.identifire)
            removeAvatarFromCachManager(id.identifire)
        }
    }
}
