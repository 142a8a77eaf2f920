package com.zalrebex.project.screens.contacts

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import java.lang.ref.WeakReference

internal class NotificationDialogItemClickListener(private val fragmentView: ContactInfoFragmentView) :
    AlertObject.DialogListItemClickDelegate {

    override fun dialogItemClick(selectedPosition: Int) {
        super.dialogItemClick(selectedPosition)
    }

    override fun dialogItemClick(_itemStr: String) {
        // The worker threads reach the manager only through this weak reference. If it has been
        // cleared, the get()?. calls skip their work.
        val manager = WeakReference(NotificationManager())
        // The chosen item is matched by its display text against localized strings. The first
        // matching branch wins. Text that matches no branch does nothing and leaves the dialog
        // open.
        when (_itemStr) {
            fragmentView.context!!.getString(R.string.on) -> {
                // A null number list skips this branch completely, so no description change and no
                // dismiss.
                fragmentView.notificationPreviewNumberList?.let {
                    Thread(InsertEnabledStatusRunnable(it, this, manager)).start()
                    // The description is updated and the dialog dismissed right away, without
                    // waiting for the background thread.
                    fragmentView.notificationPreviewLayout?.description = fragmentView.resources.getString(R.string.on)
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }

            fragmentView.context!!.getString(R.string.off) -> {
                fragmentView.notificationPreviewNumberList?.let {
                    Thread(InsertDisabledStatusRunnable(it, this, manager)).start()
                    fragmentView.notificationPreviewLayout?.description = fragmentView.resources.getString(R.string.off)
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }

            fragmentView.context!!.getString(fragmentView.defaultTextId!!) -> {
                fragmentView.notificationPreviewNumberList?.let {
                    Thread {
                        for (y in it) {
                            // Removes the stored status for each number, keyed as "NOTIFICATION"
                            // followed by the number.
                            manager.get()?.deleteNotificationStatus("NOTIFICATION" + y)
                        }
                    }.start()
                    if (fragmentView.defaultTextId != null) {
                        fragmentView.notificationPreviewLayout?.description = MainApplication.mainContext.getString(fragmentView.defaultTextId!!)
                    } else {
                        fragmentView.defaultTextId = if (manager.get()?.getDefaultNotificationStatus("com.voltamovement.org.voltasecurecommunications.SHOW_PREVIEW")!!)
                            R.string.show_preview_default_on else R.string.show_preview_default_off
                        fragmentView.notificationPreviewLayout?.description = MainApplication.mainContext.getString(fragmentView.defaultTextId!!)
                    }
                    AlertDialogUtils.dismissCurrentDialog()
                }
            }
        }
    }

    override fun choosedSelections(_strList: MutableList<String>) {
    }
}
