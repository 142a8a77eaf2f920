/*
 * Handles a pick in the notification preview dialog of a contact. For on, off or default, a new
 * thread writes or deletes the status of every number in notificationPreviewNumberList. Meanwhile
 * the UI thread sets the description of notificationPreviewLayout and closes the dialog. When that
 * list is null, no branch does anything, and the dialog is not dismissed. Picks by index and
 * multi-selections add nothing of their own.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import java.lang.ref.WeakReference

internal class NotificationDialogItemClickListener(private val fragmentView: ContactInfoFragmentView) :
    AlertObject.DialogListItemClickDelegate {

    /**
     * Only the interface's default handling runs for index-based picks.
     */
    override fun dialogItemClick(selectedPosition: Int) {
        super.dialogItemClick(selectedPosition)
    }

    override fun dialogItemClick(_itemStr: String) {
        // The worker threads keep the manager reachable until their work is done.
        val notificationManager = NotificationManager()
        // The chosen item is matched by its display text against localized strings. The first
        // matching branch wins. Text that matches no branch does nothing and leaves the dialog
        // open. While no default text is known yet, any other text is taken as the default item.
        when (_itemStr) {
            fragmentView.context!!.getString(R.string.on) -> {
                fragmentView.notificationPreviewNumberList?.let {
                    Thread { InsertEnabledStatusRunnable(it, this, WeakReference(notificationManager)).run() }.start()
                    // The description changes at once, before the worker thread has stored the
                    // status.
                    fragmentView.notificationPreviewLayout?.description = fragmentView.resources.getString(R.string.on)
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }

            fragmentView.context!!.getString(R.string.off) -> {
                fragmentView.notificationPreviewNumberList?.let {
                    Thread { InsertDisabledStatusRunnable(it, this, WeakReference(notificationManager)).run() }.start()
                    fragmentView.notificationPreviewLayout?.description = fragmentView.resources.getString(R.string.off)
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }

            // When defaultTextId is null, this case compares the text with itself and so matches
            // every text that reached it.
            fragmentView.defaultTextId?.let { fragmentView.context!!.getString(it) } ?: _itemStr -> {
                fragmentView.notificationPreviewNumberList?.let {
                    Thread {
                        for (y in it) {
                            // Each key is the prefix plus the number, for example "123" gives
                            // "NOTIFICATION123". Removing it brings that number back to the
                            // default.
                            notificationManager.deleteNotificationStatus("NOTIFICATION" + y)
                        }
                    }.start()
                    if (fragmentView.defaultTextId != null) {
                        fragmentView.notificationPreviewLayout?.description = MainApplication.mainContext.getString(fragmentView.defaultTextId!!)
                    } else {
                        // The default status is read on the calling thread and cached in
                        // defaultTextId, so later picks reuse the string id without reading it
                        // again. A null status makes the `!!` throw.
                        fragmentView.defaultTextId = if (notificationManager.getDefaultNotificationStatus("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW")!!)
                            R.string.show_preview_default_on else R.string.show_preview_default_off
                        fragmentView.notificationPreviewLayout?.description = MainApplication.mainContext.getString(fragmentView.defaultTextId!!)
                    }
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }
        }
    }

    /**
     * Multi-selection results are ignored.
     */
    override fun choosedSelections(_strList: MutableList<String>) {
    }
}
