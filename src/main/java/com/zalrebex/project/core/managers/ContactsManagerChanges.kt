/*
 * Watches the device contacts provider and reconciles the device address book with the app's
 * stored contact list. start registers a ContentObserver on ContactsContract.Contacts.CONTENT_URI
 * and runs one check at once. Observer callbacks and contactChanged both lead into
 * onContactChanged. When conditions allow, that method runs a pass on a global thread: it adds new
 * device contacts, updates ones that differ and soft-deletes stored contacts that are gone from
 * the device, then notifies listeners and syncs. Otherwise it starts ContactsManager and sets
 * needCheckContactChanged, using the shared flags below to track pending and running checks.
 */
package com.zalrebex.project.core.managers

import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.provider.ContactsContract
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactsCompareObject
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ImportContactsManager
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.onGlobalThread

private val TAG = ContactsManagerChanges::class.java.name

internal object ContactsManagerChanges {
    /**
     * One observer instance is kept so stop unregisters the same object that start registered.
     */
    private val contentObserver = ContactContentObserver()
    /**
     * Set to true even when registration throws, so stop will still try to unregister.
     */
    var isStartContactChangesManager: Boolean = false
    var needCheckContactChanged = false
    /**
     * True while a reconciliation pass runs; it is read before scheduling and again on the worker
     * thread.
     */
    var checkInProcess = false

    /**
     * With a null Handler, onChange runs on whichever thread delivers the notification; the heavy
     * work is moved to onGlobalThread anyway.
     */
    private class ContactContentObserver : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            // The older overload forwards with Uri.EMPTY so both overloads share one body; the uri
            // itself is never used.
            onChange(selfChange, Uri.EMPTY)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange)
            Log.i(TAG, "onChange -> contactChanged start")

            ContactsManagerChanges.onContactChanged()

            Log.i(TAG, "onChange -> contactChanged End")
        }
    }

    fun start() {
        if (!isStartContactChangesManager && LoginManagerNative.autoLogin) {
            // Returns without setting the started flag, so a later call can still register.
            if (RegistrationService.onBackground) {
                return
            }
            try {
                MainApplication.mainContext.contentResolver
                        .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver)
            } catch (ex: Exception) {
                Log.e(TAG, "Crash ....................................")
            }

            isStartContactChangesManager = true
            // The initial check picks up changes made while nothing was observing.
            contactChanged()
        }
    }

    fun stop() {
        if (isStartContactChangesManager) {
            isStartContactChangesManager = false
            MainApplication.mainContext.contentResolver.unregisterContentObserver(contentObserver)
        }
    }

    fun contactChanged() {
        Log.i(TAG, "contactChanged from notification start")
        onContactChanged()
    }

    fun onContactChanged() {
        if (RegistrationService.isTimeReachedInBackground) return
        Log.i(TAG, "contactChanged start")
        // Ignore changes reported right after the last contact edit
        if (ContactsNativeManager.lastEditedContactsTime != 0L && System.currentTimeMillis() - ContactsNativeManager.lastEditedContactsTime < 20) {
            return
        }
        if (ContactsManager.isStart && !checkInProcess && ImportContactsManager.isContactsImported()) {
            if (AVSession.hasActiveSession()) {
                return
            }

            // The outer conditions were checked on the caller's thread and may have changed by
            // now. Each early branch below restarts ContactsManager and flags the check as pending
            // instead of running it.
            onGlobalThread {
                if (!ContactsManager.isStart) {
                    ContactsManager.start()
                    needCheckContactChanged = true
                    return@onGlobalThread
                }

                if (checkInProcess) {
                    ContactsManager.start()
                    needCheckContactChanged = true
                    return@onGlobalThread
                } else {
                    if (!ImportContactsManager.isContactsImported()) {
                        ContactsManager.start()
                        needCheckContactChanged = true
                        return@onGlobalThread
                    }
                }

                // Locking on the object makes passes queued together run one after another.
                synchronized(this@ContactsManagerChanges) {
                    needCheckContactChanged = false
                    checkInProcess = true

                    var changed = false
                    val contactList = ContactsNativeManager.getAllContactsFromCNStore()

                    val zangiContactList = ZangiEngine.getInstance().storageService.getContactsList()

                    // tempList starts as a copy of every stored contact, and each matched one is
                    // removed. Whatever is left afterward is a stored contact with no device
                    // counterpart.
                    val tempList = mutableListOf<Contact>()
                    tempList.addAll(zangiContactList)

                    for (contactCN in contactList) {
                        if (!LoginManagerNative.autoLogin) {
                            break
                        }

                        // A skipped device contact is never matched, so a stored copy of it stays
                        // in tempList and is marked deleted below.
                        if ("" == contactCN.identifire || contactCN.contactNumbers.size > 20) {
                            continue
                        }

                        var finded = false
                        for (contact in zangiContactList) {
                            if (!LoginManagerNative.autoLogin) {
                                break
                            }

                            if (contact.identifire == contactCN.identifire) {
                                finded = true

                                for (contactTemp in tempList) {
                                    if (contactTemp.identifire == contact.identifire) {
                                        tempList.remove(contactTemp)
                                        break
                                    }
                                }

                                if (contactCN.firstName == "2mailcontact") {
                                    Log.i("", "")
                                }

                                // The change is counted even when nothing is imported to the
                                // server; the database is updated only when it is.
                                if (ContactsCompareObject(contactCN) != ContactsCompareObject(contact)) {
                                    changed = true
                                    if (ImportContactsManager.isImportedToServer()) ContactsManagerDB.updateContact(contactCN, contact)
                                }
                                // Matching stops at the first stored contact with the same
                                // identifire.
                                break
                            }
                        }

                        if (!finded) {
                            ContactsManagerDB.addContact(contactCN, contactCN.identifire)
                            changed = true
                        }

                    }

                    // A logout during the pass skips deletions, notification and sync, but still
                    // clears checkInProcess.
                    if (!LoginManagerNative.autoLogin) {
                        checkInProcess = false
                        return@onGlobalThread
                    }
                    if (tempList.size > 0) {
                        for (temp in tempList) {
                            // Deletion is soft: the contact is saved as unsynced and flagged
                            // deleted rather than removed, and internal contacts are never
                            // touched.
                            if (temp.isInternal) {
                                continue
                            }
                            temp.isSynced = false
                            temp.isDeletedObject = true
                            ZangiEngine.getInstance().storageService.addOrUpdateContact(temp)
                            changed = true
                        }
                    }

                    // For example, one new device contact and one removed one give changed = true,
                    // which sets one reload flag and posts one notification.
                    if (changed) {
                        Log.i(TAG, "contactChanged Commit")
                        ContactsManager.needToReloadData = true
                        ContactsManager.postNotification(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
                    }


                    Log.i(TAG, "contactChanged END")

                    checkInProcess = false

                    // Sync runs after every completed pass, whether or not anything changed.
                    ContactsManagerSync.syncContact()
                }
            }
        } else {
            if (!ContactsManager.isStart) {
                ContactsManager.start()
            }

            // The pending flag records that a check was requested but not performed.
            needCheckContactChanged = true
        }
    }
}
