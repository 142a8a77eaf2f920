/*
 * Builds the app's storage directory strings from one root and picks a per-media path strategy to
 * turn message keys or messages into file paths. initPaths must run first, because it assigns
 * every lateinit field and reading any of them before that throws
 * UninitializedPropertyAccessException. A getMessagePath call either loads the message by id from
 * the storage service or uses the key directly, maps it to a PathType and asks the matching IPath.
 * A null key, or a type with no strategy, gives an empty string.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Path.ContactAvatarPath
import com.zalrebex.project.core.utils.Path.FilePathImpl
import com.zalrebex.project.core.utils.Path.GifPathImpl
import com.zalrebex.project.core.utils.Path.GifTempPathImpl
import com.zalrebex.project.core.utils.Path.IPath
import com.zalrebex.project.core.utils.Path.ImagePathImpl
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.Path.ThumbnailPathImpl
import com.zalrebex.project.core.utils.Path.VideoPathImpl
import com.zalrebex.project.core.utils.Path.VoicePathImpl
import com.zalrebex.project.core.utils.ZangiFileUtils

object PathManager {

    /**
     * Only initPaths assigns these here. Each derived directory ends with a slash, while ZANGI_DIR
     * keeps whatever form the caller passed.
     */
    lateinit var ZANGI_DIR: String
    lateinit var TEMP_DIR: String
    lateinit var CACHE_DIR: String
    lateinit var INCOMING_DIR: String
    lateinit var INCOMING_DIR_HIDDEN: String
    lateinit var STICKERS_DIR: String
    /**
     * initPaths gives this the same value as STICKERS_DIR.
     */
    lateinit var STICKERS_BACET_DIR: String
    lateinit var ANIMATIONS_DIR: String
    lateinit var RECORD_DIR: String
    lateinit var LINK_IMAGE_DIR: String
    lateinit var PROFILE_IMAGE_DIR: String
    lateinit var GROUP_CHAT_DIR: String
    lateinit var IMAGES_DIR: String
    lateinit var BACKGROUNDS_DIR: String
    lateinit var DARK_BACKGROUNDS_DIR: String
    lateinit var BACKGROUNDS_DIR_WITH_BUCKET_DESTINATION: String
    lateinit var BACKGROUNDS_DIR_WITH_BUCKET_DESTINATION_DARK: String
    lateinit var STICK_DIR: String
    lateinit var THUMB_BACKGROUNDS_DIR: String
    lateinit var CUSTOM_THUMB_DIR: String
    lateinit var BIN: String

    /**
     * There is one strategy per PathType that getIPathByType handles. initPaths creates them again
     * on every call.
     */
    private lateinit var imagePath: IPath
    private lateinit var videoPath: IPath
    private lateinit var voicePath: IPath
    private lateinit var filePath: IPath
    private lateinit var gifPath: IPath
    private lateinit var gifTempPath: IPath
    private lateinit var thumnailPath: IPath
    private lateinit var contactAvatarPath: IPath

    // Resolves the path strategy for the given media type.
    private fun getIPathByType(type: PathType): IPath? {
        return when (type) {
            PathType.image -> imagePath
            PathType.video -> videoPath
            PathType.voice -> voicePath
            PathType.file -> filePath
            PathType.gif -> gifPath
            PathType.gifTemp -> gifTempPath
            PathType.thumbnail -> thumnailPath
            PathType.contactAvatar -> contactAvatarPath
            else -> null
        }
    }

    /**
     * A null key returns before any storage lookup. Otherwise the stored message, as returned,
     * goes to the message overload.
     */
    fun getMessagePath(key: String?): String {
        if (key == null) {
            return ""
        }
        val messagePath = ZangiEngine.getInstance().storageService.getMessageById(key)
        return getMessagePath(messagePath)
    }

    /**
     * The key goes straight to the chosen strategy without loading the message from storage.
     */
    fun getMessagePath(key: String?, type: PathType): String {
        if (key == null) {
            return ""
        }
        val iPathType = getIPathByType(type)
        return iPathType?.getMessagePathByKey(key) ?: ""
    }

    fun getDocumentDirectoryPath(): String {
        return INCOMING_DIR
    }

    fun getPrivateDocumentDirectoryPath(): String {
        return INCOMING_DIR_HIDDEN
    }

    fun getMessagePath(message: ZangiMessage?): String {
        val iPathType = getIPathByType(PathType.getPathTypeByMessage(message))
        // orEmpty turns both a missing strategy and a null strategy result into "".
        return iPathType?.getMessagePathByMessage(message).orEmpty()
    }

    /**
     * Calling this again reassigns every directory from the new root and replaces all strategy
     * instances.
     */
    fun initPaths(path: String?) {
        // Falls back to the app's external files directory when no root is given.
        ZANGI_DIR = if (path == null) {
            "/storage/emulated/0/Android/data/" + MainApplication.mainContext.packageName + "/files/zangi"
        } else {
            path
        }
        TEMP_DIR = "$ZANGI_DIR/.temp/"
        CACHE_DIR = "$ZANGI_DIR/.cache/"
        // For root "/data/z" this yields "/data/z/Volta_Secure Files/", and the hidden variant
        // yields "/data/z/.Volta_Secure Files/". The dot prefix is the only difference between
        // them.
        INCOMING_DIR = ZANGI_DIR + "/" + "Volta_Secure" + " Files/"
        INCOMING_DIR_HIDDEN = ZANGI_DIR + "/." + "Volta_Secure" + " Files/"
        STICKERS_DIR = "$ZANGI_DIR/.stickers/"
        ANIMATIONS_DIR = "$ZANGI_DIR/.animations/"
        RECORD_DIR = "$ZANGI_DIR/.audiorecord/"
        LINK_IMAGE_DIR = "$ZANGI_DIR/.linktumb/"
        PROFILE_IMAGE_DIR = "$ZANGI_DIR/.profilepicture/"
        STICKERS_BACET_DIR = "$ZANGI_DIR/.stickers/"
        GROUP_CHAT_DIR = "$ZANGI_DIR/.groupchat/"
        IMAGES_DIR = "$ZANGI_DIR/.images/"
        BACKGROUNDS_DIR = "$ZANGI_DIR/.images/.backgrounds/"
        DARK_BACKGROUNDS_DIR = "$ZANGI_DIR/.images/.backgrounds/dark/"
        // This depends on BACKGROUNDS_DIR being assigned first. For bucket destination "b" it
        // yields "<root>/.images/.backgrounds/b/".
        BACKGROUNDS_DIR_WITH_BUCKET_DESTINATION = "$BACKGROUNDS_DIR${ZangiFileUtils.getBackgroundsBucketDestination()}/"
        BACKGROUNDS_DIR_WITH_BUCKET_DESTINATION_DARK = "$DARK_BACKGROUNDS_DIR${ZangiFileUtils.getBackgroundsBucketDestination()}/"
        STICK_DIR = "$ZANGI_DIR/.images/.stickers/"
        THUMB_BACKGROUNDS_DIR = "$ZANGI_DIR/.images/.backgrounds/.thumbs/"
        // THUMB_BACKGROUNDS_DIR already ends with a slash, so this becomes
        // "<root>/.images/.backgrounds/.thumbs/.custom/".
        CUSTOM_THUMB_DIR = "$THUMB_BACKGROUNDS_DIR.custom/"
        BIN = "/$ZANGI_DIR/.bin/"

        // The strategies are built only after all directory fields hold values.
        filePath = FilePathImpl()
        voicePath = VoicePathImpl()
        imagePath = ImagePathImpl()
        videoPath = VideoPathImpl()
        gifPath = GifPathImpl()
        gifTempPath = GifTempPathImpl()
        thumnailPath = ThumbnailPathImpl()
        contactAvatarPath = ContactAvatarPath()
    }
}
