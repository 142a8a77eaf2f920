/*
 * Bridges the app's contact screens with two stores, picked by
 * Constants.IS_CONTACTS_SEND_TO_SERVER: when it is true, contacts are written to and edited in the
 * Android contacts provider through ContentProviderOperation batches; when it is false, they go to
 * the app's own database, are marked internal, their avatars go through ContactAvatarManager, and
 * a sync is started. Create and edit first run an avatar step (uploadImage or
 * removeContactAvatarFromServer) and save the rest only inside its callback, so the caller's
 * completion fires after both steps. A form label reaches the provider by two hops:
 * getLabelByLocalization turns a localized title into a raw key such as "work" or "fax_home", and
 * getPhoneType or getEmailType turns that key into a ContactsContract type constant.
 * getAllContactsFromCNStore reads the provider back into Contact objects, and
 * lastEditedContactsTime is the only mutable state the object holds.
 */
package com.zalrebex.project.core.managers

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.TransactionTooLargeException
import android.provider.ContactsContract
import android.text.TextUtils
import android.widget.Toast

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.AddContactNumbersItem
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiContactUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread

import java.io.ByteArrayOutputStream
import java.util.TreeSet

/**
 * Log tag, used when getAllContactsFromCNStore logs a failed provider read.
 */
private val TAG = "ContactsNativeManager"

/**
 * A singleton, so lastEditedContactsTime is shared by every caller in the process.
 */
object ContactsNativeManager {

    /**
     * Epoch milliseconds, set by createCNContact whichever store it uses and by the local-database
     * branch of editCNContact; starts at 0 until the first such save.
     */
    var lastEditedContactsTime: Long = 0

    /**
     * The raw strings here are the same keys that getLocalizationStringByLabel and getPhoneType
     * switch on, so each constant has a provider phone type.
     */
    enum class LabelType(type: String) {
        MOBILE("mobile"), WORK("work"), HOME("home"), MAIN("main"), WORK_FAX("fax_work"), HOME_FAX("fax_home"), PAGER(
                "pager"), OTHER("other");
        companion object {
            /**
             * One string resource per constant, read from MainApplication.mainContext, so the text
             * follows the device locale.
             */
            fun getLocalizationStringByType(type: LabelType): String {
                val context = MainApplication.mainContext
                when (type) {
                    LabelType.MOBILE -> return context.getString(R.string.title_mobile)
                    LabelType.WORK -> return context.getString(R.string.title_work)
                    LabelType.HOME -> return context.getString(R.string.title_home)
                    LabelType.MAIN -> return context.getString(R.string.title_main)
                    LabelType.WORK_FAX -> return context.getString(R.string.title_work_fax)
                    LabelType.HOME_FAX -> return context.getString(R.string.title_home_fax)
                    LabelType.PAGER -> return context.getString(R.string.title_pager)
                    LabelType.OTHER -> return context.getString(R.string.title_other)
                }
            }
            /**
             * Compares the text with each localized title in enum order and returns the first
             * match; text that matches no title, including a title from another locale, falls back
             * to MOBILE.
             */
            fun getTypeByLocalizationString(locType: String): LabelType {
                val context = MainApplication.mainContext
                if (locType == context.getString(R.string.title_mobile)) return LabelType.MOBILE
                else if (locType == context.getString(R.string.title_work)) return LabelType.WORK
                else if (locType == context.getString(R.string.title_home)) return LabelType.HOME
                else if (locType == context.getString(R.string.title_main)) return LabelType.MAIN
                else if (locType == context.getString(R.string.title_work_fax)) return LabelType.WORK_FAX
                else if (locType == context.getString(R.string.title_home_fax)) return LabelType.HOME_FAX
                else if (locType == context.getString(R.string.title_pager)) return LabelType.PAGER
                else if (locType == context.getString(R.string.title_other)) return LabelType.OTHER
                else return LabelType.MOBILE
            }
        }
    }

    /**
     * This and the next two label helpers ignore both arguments and return the fixed raw key
     * "mobile".
     */
    fun getPhoneLocalizedLabel(label: String?, type: String?): String {
        return "mobile"
    }

    fun getPhoneLabel(label: String?, type: String?): String {
        return "mobile"
    }

    fun getEmailLocalizedLabel(label: String?, type: String?): String {
        return "mobile"
    }

    /**
     * A null context yields null and a null label yields the mobile title. When the flag is false,
     * every label maps to the internal-number title. Otherwise a raw key picks its title, for
     * example "fax_work" gives title_work_fax, and an unknown key gives the mobile title.
     */
    fun getLocalizationStringByLabel(label: String?, c: Context?): String? {
        val context = c ?: return null
        val locType = label ?: return context.getString(R.string.title_mobile)
        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            return context.getString(R.string.title_internal_number)
        }
        when (locType) {
            "mobile" -> return context.getString(R.string.title_mobile)
            "home" -> return context.getString(R.string.title_home)
            "main" -> return context.getString(R.string.title_main)
            "work" -> return context.getString(R.string.title_work)
            "other" -> return context.getString(R.string.title_other)
            "pager" -> return context.getString(R.string.title_pager)
            "fax_home" -> return context.getString(R.string.title_home_fax)
            "fax_work" -> return context.getString(R.string.title_work_fax)
            else -> return context.getString(R.string.title_mobile)
        }
    }

    /**
     * If the avatar step fails, completion gets false and nothing is saved. After the avatar step
     * succeeds, the provider branch returns addContactInToPhone's result, and the local branch
     * always reports true.
     */
    fun createCNContact(identifire: String, firstName: String?, lastName: String?, numberItems: ArrayList<AddContactNumbersItem>, emailItems: ArrayList<AddContactNumbersItem>, imageData: Bitmap?, saveType: Int, completition: ((success: Boolean) -> Unit)) {
        uploadImage(imageData, identifire) { success ->
            if (!success) {
                completition(false)
                return@uploadImage
            }
            var ret = true
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                // The provider stores one display name, for example "Ann" and "Lee" become "Ann
                // Lee"; getAllContactsFromCNStore later splits it back on the space.
                val fullName = firstName + " " + lastName
                // The bitmap is turned into PNG bytes only here, so the provider gets the photo
                // while the local branch does not store it.
                ret = ContactsNativeManager.addContactInToPhone(MainApplication.mainContext, fullName, numberItems, emailItems, if (imageData != null) getImageAsByteArray(imageData) else null, identifire, saveType)
                lastEditedContactsTime = System.currentTimeMillis()
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
            } else {
                lastEditedContactsTime = System.currentTimeMillis()
                // The contact that ContactsManagerDB.addContact returns is marked internal and
                // saved before the list-changed notification, so listeners see the stored flags.
                val contact = ContactsManagerDB.addContact(firstName, lastName, numberItems, emailItems, identifire)
                ContactsNativeManager.makeContactInternal(contact)
                ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
                // Both steps run in one block on the global thread, so needCheckContactChanged is
                // already false when syncContact starts.
                onGlobalThread {
                    ContactsManagerChanges.needCheckContactChanged = false
                    ContactsManagerSync.syncContact()
                }
            }
            completition(ret)
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the output; the whole bitmap is
     * held in memory as one byte array.
     */
    private fun getImageAsByteArray(bitmap: Bitmap): ByteArray {
        var stream: ByteArrayOutputStream? = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val res = stream!!.toByteArray()
        stream = null
        return res
    }

    /**
     * Each number is marked as an id number, gets isZangi set to 1 and is saved on its own, and
     * then the contact is saved with isInternal true and isSynced false.
     */
    private fun makeContactInternal(contact: Contact) {
        contact.isInternal = true
        contact.isSynced = false
        for (number in contact.contactNumbers) {
            number.isIdNumber = true
            number.isZangi = 1
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
        }
        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
    }

    /**
     * With the flag true no server call is made and completion runs at once on the caller's
     * thread; otherwise the server's answer is posted to the main thread.
     */
    private fun removeContactAvatarFromServer(identifier: String, completition: ((success: Boolean) -> Unit)) {
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            completition(true)
        } else {
            ContactAvatarManager.removeContactAvatarFromServer(identifier) { success ->
                mainThread { completition(success) }
            }
        }
    }

    /**
     * Completion runs at once with true when the flag is true or there is no image. Only a real
     * upload is asynchronous, and its result is posted to the main thread.
     */
    private fun uploadImage(imageData: Bitmap?, identifire: String, completition: ((success: Boolean) -> Unit)) {
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            completition(true)
        } else {
            if (imageData == null) {
                completition(true)
                return
            }
            ContactAvatarManager.sendContactAvatarToServer(identifire, imageData) { success ->
                mainThread { completition(success) }
            }
        }
    }

    /**
     * Forwards the avatar-removal result unchanged, so the threading rules of
     * removeContactAvatarFromServer apply.
     */
    fun removeCNContactAvatar(id: String, completition: ((success: Boolean) -> Unit)) {
        removeContactAvatarFromServer(id) { success ->
            completition(success)
        }
    }

    /**
     * Returns a new two-element array of fixed strings on every call.
     */
    fun aaa(): Array<String> {
        return arrayOf("11", "11")
    }

    /**
     * The order follows LabelType's declaration order, and each entry is a localized title that
     * getLabelByLocalization can turn back into a raw key.
     */
    fun getNumberLabels(): Array<String> {
        return arrayOf(LabelType.getLocalizationStringByType(LabelType.MOBILE), LabelType.getLocalizationStringByType(LabelType.WORK), LabelType.getLocalizationStringByType(LabelType.HOME), LabelType.getLocalizationStringByType(LabelType.MAIN), LabelType.getLocalizationStringByType(LabelType.WORK_FAX), LabelType.getLocalizationStringByType(LabelType.HOME_FAX), LabelType.getLocalizationStringByType(LabelType.PAGER), LabelType.getLocalizationStringByType(LabelType.OTHER))
    }

    /**
     * Only home, work and other are offered for emails, the three keys getEmailType maps to
     * distinct email types.
     */
    fun getEmailLabels(): Array<String> {
        return arrayOf(LabelType.getLocalizationStringByType(LabelType.HOME), LabelType.getLocalizationStringByType(LabelType.WORK), LabelType.getLocalizationStringByType(LabelType.OTHER))
    }

    fun editImageCNContact(identifire: String?, imageData: String?, hasImage: Boolean) {

    }

    /**
     * A null identifier gives false, and a contact that was never synced gives true without
     * touching storage. For a synced contact, the stored contact is flagged deleted and saved
     * first; the deleted record is then read back, and a missing record or identifier ends with
     * false before any server call. The server request carries the identifier and hash of that
     * deleted record, and its result goes to completion.
     */
    fun deleteCNContactByIdentifire(identifire: String?, isSynced: Boolean, completition: ((success: Boolean) -> Unit)?) {
        if (identifire == null) {
            completition?.invoke(false)
            return
        }
        if (isSynced) {
            val contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifire)
            // The numbers are taken before the contact is flagged deleted, so the loop below still
            // sees every number it had.
            val contactNumbers = contact?.contactNumbers
            contact?.isDeletedObject = true
            ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
            val deletedContact = ZangiEngine.getInstance().storageService.getDeletedContactByIdentifire(identifire)
            if (deletedContact == null || deletedContact.identifire == null) {
                completition?.invoke(false)
                return
            }

            // A number keeps its id flag while any contact linked to it is internal; for example,
            // a number shared with one internal contact stays flagged, and a number whose contacts
            // are all non-internal has the flag cleared and is saved.
            if (contactNumbers != null) {
                val iterator = contactNumbers.iterator()
                while (iterator.hasNext()) {
                    val contactNumber = iterator.next()
                    val contacts = contactNumber.contacts
                    var flag = true
                    for (c in contacts) {
                        if (c.isInternal) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        contactNumber.isIdNumber = false
                        ZangiEngine.getInstance().getStorageService().addOrUpdateContactNumber(contactNumber)
                    }
                }
            }
            // The hash comes from the deleted-contact record read back above, not from the contact
            // object that was flagged.
            val hashKey = ContactsManagerSync.getInternalContactHash(deletedContact)
            val identifire = deletedContact.identifire

            // The server request takes a list of maps with the keys identifier and hashKey; here
            // it holds one entry.
            val contactInfo = HashMap<String, Any>()
            contactInfo["identifier"] = identifire
            contactInfo["hashKey"] = hashKey

            val arrayList = arrayListOf<HashMap<String, Any>>()
            arrayList.add(contactInfo)

            ContactsManagerRequests.deleteContactFromServer(arrayList) { success ->
                completition?.invoke(success)
            }
        } else {
            completition?.invoke(true)
        }
    }

    /**
     * A null identifier yields false. Otherwise the image decides the first step: a null image
     * removes the avatar, a changed image uploads it, and an unchanged image skips to comp. comp
     * then saves the rest and passes the avatar step's result to the caller, or false when the
     * phone store refuses the edit.
     */
    fun editCNContact(identifire: String?, firstName: String?, lastName: String?, numberItems: ArrayList<AddContactNumbersItem>, emailItems: ArrayList<AddContactNumbersItem>, imageData: Bitmap?, saveType: Int, isImageChanged: Boolean, completition: ((success: Boolean) -> Unit)) {
        if (identifire == null) {
            completition(false)
            return
        }
        // With the flag true, both avatar steps report true at once, so success is true here, and
        // completion gets false only when building or applying the batch throws.
        val comp: ((success: Boolean) -> Unit) = comp@{ success ->
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                try {
                    val listItems = ArrayList<ContentProviderOperation>()
                    // The update matches every structured-name row of that contact_id, so the new
                    // given and family names go to each linked raw contact.
                    val nameBuilder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    // The identifier is used as the contact_id. The structured-name row of that
                    // contact is updated, and the form's numbers replace its phone rows (written
                    // to its first raw contact).
                    nameBuilder.withSelection("contact_id=? AND mimetype=?", arrayOf(identifire, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                    listItems.add(nameBuilder.build())
                    // Only the first raw contact of the aggregate is read. If none is found, the
                    // phone rows are left as they are, and the batch still updates the name and
                    // photo.
                    val rawContactId = MainApplication.mainContext.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
                            ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(identifire), null)?.use { if (it.moveToFirst()) it.getLong(0) else null }
                    if (rawContactId != null) {
                        // The delete is queued before the inserts, so in one batch the old phone
                        // rows go first and the form's numbers take their place.
                        listItems.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection("contact_id=? AND mimetype=?", arrayOf(identifire, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)).build())
                        // Blank numbers are dropped. Each label goes from localized title to raw
                        // key to phone type; for example, the localized work title becomes "work"
                        // and then TYPE_WORK, and an unmatched title ends as TYPE_MOBILE.
                        for (item in numberItems.filter { it.number != "" }) {
                            listItems.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.number)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(getLabelByLocalization(item.type, MainApplication.mainContext)))
                                    .build())
                        }
                    }
                    try {
                        // When isImageChanged is false, the builder has no values, and
                        // Builder.build rejects an update with empty values, so the catch leaves
                        // the photo out and the rest of the batch still runs. An update also
                        // changes only existing photo rows, so a contact without a photo row gains
                        // none here.
                        val photoBuilder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        photoBuilder.withSelection("contact_id=? AND mimetype=?", arrayOf(identifire, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE))
                        if (isImageChanged) photoBuilder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, if (imageData != null) getImageAsByteArray(imageData) else null)
                        listItems.add(photoBuilder.build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        MainApplication.mainContext.contentResolver.applyBatch(ContactsContract.AUTHORITY, listItems)
                        // The toast is shown only if applyBatch returns. Failures are printed, and
                        // completion gets false.
                        Toast.makeText(MainApplication.mainContext, "Contact is successfully Edit", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return@comp completition(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return@comp completition(false)
                }
            } else {
                // The same local save path as createCNContact, plus ContactList.addOrUpdateContact
                // and an avatar recalculation, so cached lists and avatars reflect the edit.
                lastEditedContactsTime = System.currentTimeMillis()
                val contact = ContactsManagerDB.addContact(firstName, lastName, numberItems, emailItems, identifire)
                if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
                    makeContactInternal(contact)
                }
                ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
                ContactList.addOrUpdateContact(contact)
                AvatarManager.removeContactAvatarForRecalculate(contact.identifire)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
                onGlobalThread {
                    ContactsManagerChanges.needCheckContactChanged = false
                    ContactsManagerSync.syncContact()
                }
            }
            // Reached only when the provider branch did not return false above, or after the local
            // branch; success is the result of the avatar step.
            completition(success)
        }
        // The image picks the avatar step: none removes it, a new one uploads it, and an unchanged
        // one posts comp(true) to the main thread.
        if (imageData == null) {
            removeContactAvatarFromServer(identifire, comp)
        } else if (isImageChanged) {
            uploadImage(imageData, identifire, comp)
        } else {
            mainThread { comp(true) }
        }
    }

    /**
     * Maps a raw key to a ContactsContract phone type. Every LabelType key has a case, and any
     * other text, including the empty string, becomes TYPE_MOBILE.
     */
    private fun getPhoneType(type: String): Int {
        when (type) {
            "work" -> return ContactsContract.CommonDataKinds.Phone.TYPE_WORK
            "custom" -> return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
            "home" -> return ContactsContract.CommonDataKinds.Phone.TYPE_HOME
            "mobile" -> return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            "other" -> return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
            "pager" -> return ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
            "callback" -> return ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK
            "car" -> return ContactsContract.CommonDataKinds.Phone.TYPE_CAR
            "company_main" -> return ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN
            "isdn" -> return ContactsContract.CommonDataKinds.Phone.TYPE_ISDN
            "main" -> return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN
            "other_fax" -> return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX
            "radio" -> return ContactsContract.CommonDataKinds.Phone.TYPE_RADIO
            "telex" -> return ContactsContract.CommonDataKinds.Phone.TYPE_TELEX
            "tty_tdd" -> return ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD
            "work_mobile" -> return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
            "work_pager" -> return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER
            "assistant" -> return ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT
            "mms" -> return ContactsContract.CommonDataKinds.Phone.TYPE_MMS
            "fax_work" -> return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
            "fax_home" -> return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
        }
        return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
    }

    /**
     * Only work, home and other have a case; any other key, "mobile" included, is stored as
     * TYPE_HOME.
     */
    private fun getEmailType(type: String): Int {
        when (type) {
            "work" -> return ContactsContract.CommonDataKinds.Email.TYPE_WORK
            "home" -> return ContactsContract.CommonDataKinds.Email.TYPE_HOME
            "other" -> return ContactsContract.CommonDataKinds.Email.TYPE_OTHER
        }
        return ContactsContract.CommonDataKinds.Email.TYPE_HOME
    }

    /**
     * Each branch compares the label with a localized title. With a null context every branch
     * value is null, so no non-null label matches and the result is "mobile", as it is for any
     * text that matches no title.
     */
    private fun getLabelByLocalization(label: String, context: Context?): String {
        when (label) {
            context?.getString(R.string.title_mobile) -> return "mobile"
            context?.getString(R.string.title_work) -> return "work"
            context?.getString(R.string.title_home) -> return "home"
            context?.getString(R.string.title_main) -> return "main"
            context?.getString(R.string.title_work_fax) -> return "fax_work"
            context?.getString(R.string.title_home_fax) -> return "fax_home"
            context?.getString(R.string.title_pager) -> return "pager"
            context?.getString(R.string.title_other) -> return "other"
        }
        return "mobile"
    }

    /**
     * Queues a new raw contact with null account type and name, then its name, phone, email and
     * photo rows in one provider batch, and links it to the raw contact named by identifire. A
     * TransactionTooLargeException with a photo retries once without it, while any other failure
     * returns false. With a null context no provider call is made and the method still returns
     * true.
     */
    fun addContactInToPhone(context: Context?, displayName: String?, numbersItems: ArrayList<AddContactNumbersItem>, emailsItems: ArrayList<AddContactNumbersItem>, imageToUpload: ByteArray?, identifire: String?, saveType: Int): Boolean {
        val listItems = ArrayList<ContentProviderOperation>()
        // Read before any operation is queued, so it is always 0, and SYNC2 is stored as 0.
        val operationIndex: Int = listItems.size

        val callFromMessageLabelText: String? = if (context != null) {
            context.resources?.getString(R.string.call_from_message)
        } else {
            null
        }
        val videoCallLabelText: String? = if (context != null) {
            context.resources?.getString(R.string.video_call)
        } else {
            null
        }
        val callOutLabelText: String? = if (context != null) {
            context.resources?.getString(R.string.call_out)
        } else {
            null
        }
        val messageFromMessageLabelText: String? = if (context != null) {
            context.resources?.getString(R.string.message_from_message)
        } else {
            null
        }

        // The first number, or if there is none the first email, or else the empty string; for
        // example, with no numbers and one email, SYNC1 holds that email, and the lookup below
        // uses the same value.
        val sync1 = if (numbersItems.size > 0) numbersItems.get(0).number
        else if (emailsItems.size > 0) emailsItems.get(0).email
        else ""

        val rawAddParams = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.SYNC1, sync1)
                .withValue(ContactsContract.RawContacts.SYNC2, operationIndex)

        // Back reference 0 points at the raw-contact insert queued first, so every data row here
        // and below joins the new raw contact created in the same batch.
        val rawAddParams1 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)

        listItems.add(rawAddParams.build())
        listItems.add(rawAddParams1.build())

        // A single number is always stored as TYPE_MOBILE whatever its label, while two or more
        // numbers each get the type of their own label.
        if (numbersItems.size == 1) {
            listItems.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numbersItems.get(0).number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build()
            )
        } else if (numbersItems.size > 1) {
            for (i in 0 until numbersItems.size) {
                listItems.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numbersItems.get(i).number)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(getLabelByLocalization(numbersItems.get(i).type, context)))
                        .build()
                )
            }
        }
        // Email rows use their label field, not type, so getEmailType receives the raw key of each
        // label.
        if (emailsItems.size > 0) {
            for (i in 0 until emailsItems.size) {
                listItems.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailsItems.get(i).email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, getEmailType(getLabelByLocalization(emailsItems.get(i).label, context)))
                        .build()
                )
            }
        }
        if (imageToUpload != null) {
            listItems.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, imageToUpload)
                    .build()
            )
        }
        try {
            context?.contentResolver?.applyBatch(ContactsContract.AUTHORITY, listItems)
        } catch (e: TransactionTooLargeException) {
            if (imageToUpload == null) {
                return false
            }
            // retry without the photo, then go on with the linking below
            addContactInToPhone(context, displayName, numbersItems, emailsItems, null, identifire, saveType)
        } catch (e: Exception) {
            return false
        }

        // The same value as sync1 except when there are no numbers and no emails, where the
        // selection stays null.
        var selection: Array<String>? = null

        if (numbersItems.size > 0) {
            selection = arrayOf(numbersItems.get(0).number)
        } else if (emailsItems.size > 0) {
            selection = arrayOf(emailsItems.get(0).email)
        }

        // Looks up phone rows whose sync1 equals the value written to the new raw contact, which
        // may include the one just inserted.
        var cursor = context?.contentResolver?.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, "data_sync1"),
                        "sync1=?", selection, null)

        // first raw contact with this sync value that is not the one to link with
        var rawContactsId2 = -1
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val rawContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID))
                    if (identifire == null || !identifire.equals(rawContactId.toString())) {
                        rawContactsId2 = rawContactId
                        break
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }

        // An update on AggregationExceptions.CONTENT_URI sets the rule between the two raw
        // contacts, and saveType is that rule's type; for example, TYPE_KEEP_TOGETHER merges them
        // into one contact. No link is made when identifire is null or no other raw contact
        // matched.
        if (identifire != null && rawContactsId2 != -1) {
            var rawContactsId1 = identifire

            val values = ContentValues()
            values.put(ContactsContract.AggregationExceptions.TYPE, saveType)
            values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactsId2)
            values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactsId1)
            context?.contentResolver?.update(ContactsContract.AggregationExceptions.CONTENT_URI, values, null, null)
        }
        return true
    }

    /**
     * Returns an empty set without querying when contact access is off, and also when the query
     * fails or throws. Versions and numbers are loaded first into maps keyed by the contact id as
     * text and are then joined to each contact row by that id.
     */
    fun getAllContactsFromCNStore(): Set<Contact> {
        val contacts: TreeSet<Contact> = TreeSet()
        if (!ContactsManager.isAccessContactsWithAB) {
            return contacts
        }
        var cursor: Cursor? = null
        try {
            val projection: Array<String>
            // CONTACT_LAST_UPDATED_TIMESTAMP exists from API 18, so older devices leave it out,
            // and modificationDate stays 0 there.
            if (Build.VERSION.SDK_INT >= 18) {
                projection = arrayOf(ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER,
                        ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                )
            } else {
                projection = arrayOf(ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
            }

            val mainContext = MainApplication.mainContext
            val contentResolver = mainContext.contentResolver

            val contactsVersions = ZangiContactUtils.getContactsVersionsByData(contentResolver)
            val contactsNumbers = ZangiContactUtils.getContactsNumbers(contentResolver)

            // The _ID<>0 selection leaves out rows with id 0, and rows come back ordered by the
            // primary sort key.
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                    ContactsContract.Contacts._ID + "<>0",
                    null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC")

            // A null cursor gives a new empty set, and the finally block still runs with nothing
            // to close.
            if (cursor == null) {
                return TreeSet()
            }

            if (cursor.moveToFirst()) {
                // Declared outside the loop, so below API 18 every contact gets 0.
                var modificationTimestamp: Long = 0
                do {
                    val identifire = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    var displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
                    val imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
                    if (Build.VERSION.SDK_INT >= 18) {
                        modificationTimestamp = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP))
                    }

                    val contact = Contact()
                    contact.identifire = identifire.toString()
                    contact.modificationDate = modificationTimestamp
                    if (!TextUtils.isEmpty(displayName)) {
                        // Only a name of exactly two space-separated parts is split; for example,
                        // "Ann Lee" gives first name Ann and last name Lee, while "Ann Marie Lee"
                        // stays whole as the first name with an empty last name. An empty display
                        // name leaves both names unset.
                        val nameParts = displayName.split(" ")
                        if (nameParts.size == 2) {
                            val firsName = nameParts[0]
                            val lastName = nameParts[1]
                            contact.firstName = firsName
                            contact.lastName = lastName
                        } else {
                            contact.firstName = displayName
                            contact.lastName = ""
                        }
                    }
                    contact.status = 0
                    if (imageUri != null) {
                        contact.imageUri = Uri.parse(imageUri)
                    }

                    // A version is copied only when the version map has this id; otherwise the
                    // Contact keeps its default.
                    val version = contactsVersions[contact.identifire]
                    if (version != null) {
                        contact.version = version
                    }

                    // Contacts without any entry in the numbers map are skipped, so the result
                    // holds only contacts that have numbers.
                    val contactNumbers = contactsNumbers[contact.identifire]
                    if (contactNumbers != null) {
                        contact.addContactNumbers(contactNumbers)
                        contacts.add(contact)
                    }
                } while (cursor.moveToNext())
            }

        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            contacts.clear()
        } finally {
            cursor?.close()
        }
        return contacts
    }
}
