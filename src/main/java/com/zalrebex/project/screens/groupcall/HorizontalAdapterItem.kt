/*
 * A row view showing one contact's round avatar and name in the horizontal contact strip. confige
 * picks the name and avatar source each time the row is bound. When the contact has an identifier,
 * the avatar view loads the image itself. Otherwise this view queues its own worker task keyed by
 * the contact's first number, and the result arrives through a callback into setAvatarBitmap.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.GroupChatRoundAvatar
import java.lang.ref.WeakReference

class HorizontalAdapterItem(context: Context) : FrameLayout(context) {

    private var avatarBitmap: Bitmap? = null
    /**
     * The pending avatar job of this view, kept so a rebind can cancel it.
     */
    private var task: AvatarImageView.Companion.AwatarWorkerTask? = null

    var layout: GroupChatRoundAvatar = GroupChatRoundAvatar(context)

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(layout)
    }

    private fun setAvatarBitmap(value: Bitmap?) {
        this.avatarBitmap = value
        // A null bitmap is ignored, so the previous image stays.
        if (value != null) {
            layout.avatarImageView.setBitmapToView(value)
        }
    }

    fun confige(contactWraper: ContactWrapper) {
        // Name falls back from the full name to the first name to the display number, and ends as
        // an empty string when there is no contact object.
        val name = if (!contactWraper.contactObj?.getName().isNullOrEmpty()) {
            contactWraper.contactObj?.getName()
        } else if (!contactWraper.contactObj?.firstName.isNullOrEmpty()) {
            contactWraper.contactObj?.firstName
        } else {
            contactWraper.contactObj?.displayNumber ?: ""
        }
        // Prefers the wrapper's identifier over the contact's own.
        var avatarIdStr = contactWraper.identifier ?: contactWraper.contactObj!!.identifire
        if (avatarIdStr == null) {
            val item = contactWraper.contactObj
            if (item != null) {
                // With no identifier, the first contact number is used as the avatar key and
                // loaded by this view's worker.
                avatarIdStr = item.firstContactNumber!!.number!!
                loadAvatar(avatarIdStr)
            } else {
                layout.avatarImageView.loadAvatar(null)
            }
        } else {
            // Cancels any earlier worker so a late result cannot overwrite the avatar of a
            // recycled row.
            task?.cancel()
            task = null
            layout.avatarImageView.loadAvatar(avatarIdStr)
        }

        layout.contactName.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        layout.contactName.text = name
    }

    /**
     * A null id does nothing. The group flag is passed through to the worker item.
     */
    fun loadAvatar(avatarId: String?, group: Boolean = false) {
        if (avatarId == null) return
        task?.cancel()

        val workerTaskItem = AvatarImageView.Companion.AwatarWorkerTaskItem().apply {
            this.avatarId = avatarId
            this.group = group
            this.context = WeakReference(this@HorizontalAdapterItem.context)
            sizeType = AvatarSizeType.BIG
            cache = false
            crop = true
            // The worker reports its bitmap here and the bitmap goes straight to the avatar view.
            // The is_default flag is ignored.
            callBackInCall = object : AvatarAndNameImage.AvatarListenerInCall {
                override fun updateAvatar(bitmap: Bitmap, is_default: Boolean) {
                    setAvatarBitmap(bitmap)
                }
            }
        }

        task = AvatarImageView.Companion.AwatarWorkerTask(workerTaskItem)
        // The task runs later on the shared avatar queue, not on this call.
        AvatarImageView.queue.postRunnable(task!!)
    }
}
