/*
 * Handles a pick from the notification preview dialog for the current room. The on and off items
 * run the matching runnable on a new thread. The default item deletes the room's stored status on
 * a new thread. Each then updates the fragment's preview label and dismisses the dialog. The
 * default label id is cached in fragment.defaultTextId, chosen from the stored show-preview
 * setting the first time.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import java.lang.ref.WeakReference

internal class ShowNotificationDialogListener(private val fragment: GroupInfoFragmentView) : AlertObject.DialogListItemClickDelegate {

    override fun dialogItemClick(_itemStr: String) {
        // The worker threads keep the manager reachable until their work is done.
        val notificationManager = NotificationManager()
        // Branches are tried in order, so the on and off texts are matched before the default
        // test. With a null RoomManager.conversation, or a text that matches no branch, the dialog
        // stays open and nothing changes.
        when (_itemStr) {
            fragment.context!!.getString(R.string.on) -> {
                if (RoomManager.conversation != null) {
                    Thread { NotificationEnabledRunnable(WeakReference(notificationManager)).run() }.start()
                    fragment.getPropertyTextView(fragment.notificationPreviewLayout)?.text = fragment.resources.getString(R.string.on)
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }
            fragment.context!!.getString(R.string.off) -> {
                if (RoomManager.conversation != null) {
                    Thread { NotificationDisabledRunnable(WeakReference(notificationManager)).run() }.start()
                    fragment.getPropertyTextView(fragment.notificationPreviewLayout)?.text = fragment.resources.getString(R.string.off)
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }
            // While no default text is known yet, any other text is taken as the default item.
            fragment.defaultTextId?.let { fragment.context!!.getString(it) } ?: _itemStr -> {
                if (RoomManager.conversation != null) {
                    Thread {
                        // The stored key is NOTIFICATION followed by the conversation's jid.
                        notificationManager.deleteNotificationStatus("NOTIFICATION" + RoomManager.conversation?.conversationJid)
                    }.start()
                    // Once an id is cached, the label is set from it directly, using the
                    // application context if the fragment has none.
                    if (fragment.defaultTextId != null) {
                        fragment.getPropertyTextView(fragment.notificationPreviewLayout)?.text = fragment.context?.getString(fragment.defaultTextId!!) ?: MainApplication.mainContext.getString(fragment.defaultTextId!!)
                    } else {
                        // Pick the default label from the stored preview setting
                        fragment.defaultTextId = if (notificationManager.getDefaultNotificationStatus("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW")!!) {
                            R.string.show_preview_default_on
                        } else {
                            R.string.show_preview_default_off
                        }
                        fragment.getPropertyTextView(fragment.notificationPreviewLayout)?.text = fragment.context?.getString(fragment.defaultTextId!!) ?: MainApplication.mainContext.getString(fragment.defaultTextId!!)
                    }
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }
        }
    }

    /**
     * Multi-selection results are ignored.
     */
    override fun choosedSelections(_strList: MutableList<String>) {}
}
