/*
 * Loads and draws a small avatar bitmap for a conversation member. loadAvatar tries these sources
 * in order: a drawable shared across instances in avatarDrawableMap, the memory cache, a file in
 * the contacts avatar directory, a generated avatar and finally a default resource. The result is
 * saved back into the shared map. onLayout fills frame, which both onDraw and onTouchEvent read,
 * while onMeasure reports avatarSize only once a drawable exists. resset clears the per-instance
 * state so the object can be reused.
 */
package com.zalrebex.project.utils

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.MotionEvent

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.ConversationManager

class ConversationAvatar {
    private var number: String? = null
    private var email: String? = null
    var frame: Rect = Rect()
    var width: Int = 0
    var height: Int = 0
    private var drawable: BitmapDrawable? = null

    companion object {
        /**
         * Shared by every instance and keyed by number alone, so once a number's drawable is
         * stored, later loads for that number reuse it and skip every other source; nothing here
         * removes entries.
         */
        var avatarDrawableMap: HashMap<String, BitmapDrawable> = HashMap()
        /**
         * Computed once when the companion is first used; onMeasure reports it as both width and
         * height.
         */
        private val avatarSize = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
    }

    fun loadAvatar(number: String, email: String) {
        this.drawable = avatarDrawableMap[number]
        val contact = ContactList.getContactByFullNumberOrEmail(number, email)
        // The contact's identifire keys the memory cache and the avatar file path; when no contact
        // matches, the raw number is used instead.
        var identifire = contact?.identifire
        if (identifire == null) {
            identifire = number
        }

        var bitmap: Bitmap? = null
        if (drawable == null)
        // The cache key is the identifier with the size appended as text, e.g. identifier "abc"
        // and size 60 give "abc60".
        bitmap = CacheManager.getBitmapFromMemCache(identifire + AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        /**
         * loading cached avatar bitmap
         */
        if (bitmap == null && drawable == null) {
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.outWidth = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
            bitmapOptions.outHeight = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
            // The file path depends on whether the currently open conversation is a group, not on
            // the member being loaded.
            val isGroup = ConversationManager.getCurrentConversation()?.isGroup == true
            bitmapOptions.inSampleSize = 1
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bitmapOptions.inPurgeable = true
                bitmapOptions.inInputShareable = true
            }

            bitmap = BitmapFactory.decodeFile(
                AvatarImageView.getContactsAvatarDir(
                    identifire,
                    AvatarSizeType.SMALL, isGroup
                ), bitmapOptions
            )
            if (bitmap == null) {
                // Reached only when no avatar file could be decoded; builds a generated avatar
                // from the number and the contact's identifier.
                bitmap = AvatarImageView.makeContactAvatar(
                    MainApplication.mainContext,
                    number,
                    contact?.identifire,
                    false,
                    AvatarSizeType.SMALL
                )

            }
        }

        /**
         * if bitmap is null, setting default image (default_contact_avatar_big)
         */
        if (bitmap == null && drawable == null) {
            // Reached only if the generated avatar is also null.
            bitmap = BitmapFactory.decodeResource(MainApplication.mainContext.resources, R.drawable.default_contact_avatar_big)
        }
        if (bitmap != null) {
            val bitmapDrawable = BitmapDrawable(MainApplication.mainContext.resources, bitmap)
            drawable = bitmapDrawable
            // Stored under number, not under identifire, so the next load for this number takes it
            // from the map.
            avatarDrawableMap.put(number, bitmapDrawable)
        }
    }

    fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        // Bounds are reset to this instance's frame on every draw because the same drawable may be
        // shared with other instances through the map.
        drawable?.bounds = frame
        drawable?.draw(canvas)
    }

    fun onLayout(left: Int, top: Int, right: Int, bottom: Int) {
        frame.left = left
        frame.right = right
        frame.top = top
        frame.bottom = bottom
    }

    fun onMeasure() {
        // Width and height stay zero until a drawable has been loaded.
        if (drawable != null) {
            width = avatarSize
            height = avatarSize
        } else {
            width = 0
            height = 0
        }

    }

    @SuppressLint("WrongConstant")
    fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returns true only for ACTION_DOWN inside frame, with a drawable loaded and a current
        // conversation whose isFromServer is false.
        if (ConversationManager.getCurrentConversation() != null && ConversationManager.getCurrentConversation()?.isFromServer!! == false && drawable != null && event != null &&
            event.action == MotionEvent.ACTION_DOWN &&
            frame.contains(event.x.toInt(), event.y.toInt())
        ) {
            return true

        }
        return false
    }

    /**
     * width and height keep their old values until onMeasure runs again.
     */
    fun resset() {
        number = null
        email = null
        drawable = null
        frame = Rect()
    }
}
