/*
 * Runs the screen that creates or edits one contact, with name fields, editable lists of phone
 * numbers and emails, an avatar and a delete row. onCreate reads the screen flag and builds
 * AddContactUI. configureUi then copies the one-shot companion contactInfoItem into numberItems
 * and emailItems, which back the adapters; new rows go into those lists before the adapter is
 * notified. The confirm menu item runs saveContact, which calls addNewContact, or calls
 * editExistingContact after sendDeleteNumbersIfNeeded has sent any removed id numbers. The avatar
 * goes from the photo dialog to the camera or gallery, then to a crop activity, and back through
 * onActivityResult into handleCrop, which sets bitmap and hashcode. The paths and enabled fields
 * depend on ContactsManagerHelper.zangiCurrentContact, whether it is internal, and
 * Constants.IS_CONTACTS_SEND_TO_SERVER.
 */
package com.zalrebex.project.addcontact

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AddContactNumbersItem
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.getDp
import com.zalrebex.project.items.ContactInfoItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.settings.more.settings.AddContactNumbersAdapter
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.CountryListUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.TakePhotoUtils
import com.soundcloud.android.crop.Crop
import java.io.File

/**
 * Acts as DelegateOnClick for both row adapters, so row delete taps and label taps come back
 * through onClick with the row position.
 */
class AddContact: AppModeNotifierActivity(), DelegateOnClick {

    /**
     * Filled from contactInfoItem in configureUi; saving reads the text fields directly, not these
     * two values.
     */
    private var firstName: String? = null
    private var lastName: String? = null
    /**
     * Working value for the number or email being converted inside the configureUi loop.
     */
    private var mNumber: String? = null
    private var mNumbersAdapter: AddContactNumbersAdapter? = null
    private var mEmailsAdapter: AddContactEmailsAdapter? = null
    /**
     * elapsedRealtime of the last accepted menu click, in milliseconds; onOptionsItemSelected
     * ignores clicks less than 1000 ms after it.
     */
    private var mLastClickTime: Long = 0
    /**
     * Request codes matched in onActivityResult for the gallery pick, the crop result and the
     * camera capture.
     */
    private val AVATAR_REQUEST_CODE = 101
    private val AVATAR_CROP_REQUEST_CODE = 102
    private val PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA = 1995
    /**
     * Path of the cropped image, set in handleCrop; editInternalContact passes newPhotoUri != null
     * to editCNContact as its photo-changed argument.
     */
    private var newPhotoUri: String? = null
    /**
     * Avatar handed to createCNContact and editCNContact, and copied into
     * ContactsManagerHelper.bitmap before the info screen opens; null when no photo is set or
     * after the photo is deleted.
     */
    var bitmap: Bitmap? = null
    /**
     * Rows for the numbers and emails list; validation, deleted-number detection and saving all
     * read these lists, and the validity helpers skip rows whose number is empty.
     */
    private var numberItems: ArrayList<AddContactNumbersItem> = ArrayList()
    private var emailItems: ArrayList<AddContactNumbersItem> = ArrayList()
    /**
     * Taken from the Screen_flag extra, with false when absent; when true, a successful save also
     * calls ConversationManager.finishActivity and may open the contact info screen.
     */
    private var screenContactFlag :Boolean? = null
    /**
     * Passed to AddContactUI and checked in configureUi before the email adapter is created from
     * contactInfoItem.
     */
    private var hasEmail = false
    private lateinit var ui: AddContactUI
    /**
     * Non-empty while an avatar is shown, holding the bitmap's hash code as text;
     * editPhotoClickFunctional offers the delete option only then, and every path that clears the
     * photo resets it to empty.
     */
    private var hashcode = ""

    companion object {
        /**
         * Read once by configureUi and set back to null there, so a later onCreate without a new
         * value starts with an empty form.
         */
        var contactInfoItem: ContactInfoItem? = null
        const val CHANGE_ENABLING = "CHANGE_ENABLING"
        val TAG:String = "javaClass"
    }

    /**
     * Localized label lists are fetched on first use; showPopUp maps the picked string back to a
     * LabelType with getTypeByLocalizationString.
     */
    private val numberLabels: Array<String> by lazy { ContactsNativeManager.getNumberLabels() }
    private val emailLabels: Array<String> by lazy { ContactsNativeManager.getEmailLabels() }

    /**
     * The clickId passed to showPopUp is 0 for number rows and 1 for email rows; deletes go
     * straight to the matching adapter.
     */
    override fun onClick(position: Int, view: View) {
        when (view.id) {
            R.id.number_adapter_delete_button -> mNumbersAdapter?.removeItem(position)
            R.id.number_adapter_tv_label-> showPopUp(view, position, numberLabels, 0)
            R.id.email_adapter_delete_button -> mEmailsAdapter?.removeItem(position)
            R.id.email_adapter_tv_label -> showPopUp(view, position, emailLabels, 1)
        }

    }

    /**
     * Order matters here: configureUi creates the adapters, and clickListeners then sets this
     * activity as their delegate, so swapping the two calls would leave the delegates unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if(intent!=null){
            screenContactFlag = intent.getBooleanExtra("Screen_flag",false)
        }
        ui = AddContactUI(this, hasEmail)
        setContentView(ui)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // configureUi below names a new number's screen "Add contact"; a contact opened from its info is edited.
        supportActionBar!!.setTitle(if (ContactsManagerHelper.zangiCurrentContact != null) R.string.edit_contact else R.string.add_contact)
        configureUi(this)
        clickListeners()

        // isNumbersEmpty reads the adapter that configureUi has just created, so the hint shows
        // when no row holds a number.
        if(isNumbersEmpty()) {
            ui.infoTextView?.visibility = View.VISIBLE
        }else {
            ui.infoTextView?.visibility = View.GONE
        }

        // The delete row is offered for an existing internal contact, and for any existing one
        // while contacts live in the phone book (where deleteContact removes it).
        if (ContactsManagerHelper.zangiCurrentContact != null && (ContactsManagerHelper.zangiCurrentContact!!.isInternal || Constants.IS_CONTACTS_SEND_TO_SERVER)){
            ui.deleteContactLayout?.visibility = View.VISIBLE
        } else {
            ui.deleteContactLayout?.visibility = View.GONE
        }

        // A blank row is added so there is a field to type into; without
        // IS_CONTACTS_SEND_TO_SERVER, isEmailsEmpty is true unless some email row holds text.
        if (!Constants.IS_CONTACTS_SEND_TO_SERVER && isEmailsEmpty() && isNumbersEmpty()){
            addNewPhoneNumber()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showPopUp(view: View, position: Int, labels: Array<String>, clickId: Int) {
        // Without IS_CONTACTS_SEND_TO_SERVER, tapping a label does nothing, so rows keep the label
        // they were created with.
        if(!Constants.IS_CONTACTS_SEND_TO_SERVER) return
        val popupWindow  = ListPopupWindow(this)
        val arrayAdapter = ArrayAdapter(this, R.layout.popaup_item, labels.asList())
        popupWindow.setAdapter(arrayAdapter)
        popupWindow.anchorView = view
        popupWindow.width = getDp(100)
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The index i points into labels, the same order the adapter shows, and the resulting
        // LabelType is stored on the row at position.
        popupWindow.setOnItemClickListener { _,_,i,_->
            when (clickId) {
                0 -> {
                    mNumbersAdapter?.setLabelText(position, ContactsNativeManager.LabelType.getTypeByLocalizationString(labels.asList()[i]))
                }
                1 ->{
                    mEmailsAdapter?.setLabelText(position, ContactsNativeManager.LabelType.getTypeByLocalizationString(labels.asList()[i]))
                }
            }

            popupWindow.dismiss()
        }
        popupWindow.show()
    }

    /**
     * mEmailsAdapter exists only when configureUi built it, so the email delegate is set only in
     * that case.
     */
    private fun clickListeners() {
        ui.addPhoneLayout?.setOnClickListener {
            addNewPhoneNumber()
        }

        ui.addEmailLayout?.setOnClickListener {
            addNewEmail()
        }

        ui.avatarContainer?.setOnClickListener {
            editPhotoClickFunctional()
        }

        ui.deleteContactLayout?.setOnClickListener {
            deleteContact()
        }

        mNumbersAdapter?.delegate = this
        mEmailsAdapter?.delegate = this
    }

    /**
     * Asks for confirmation before deleting by identifier. With IS_CONTACTS_SEND_TO_SERVER,
     * ContactsController returns its result directly and the screen closes on success. Otherwise
     * the native delete runs with the spinner shown, and afterDelete handles its result on the
     * main thread.
     */
    private fun deleteContact() {
        val alertDialog = AlertDialogUtils.getAlertDialog(this)
        alertDialog.setTitle(getString(R.string.delete_contact_dialog_title))
        alertDialog.setCancelable(true)
        alertDialog.setPositiveButton(getString(R.string.delete).uppercase()) { dialog, _ ->
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                // Needs zangiCurrentContact and its identifier; onCreate shows the delete row only
                // when zangiCurrentContact is set.
                val isDeleteSuccess = ContactsController.isContactDeleted(this, ContactsManagerHelper.zangiCurrentContact?.identifire!!)
                if (isDeleteSuccess) {
                    ConversationManager.finishActivity()
                    finish()
                }else {
                    Toast.makeText(baseContext, "Can not delete contact", Toast.LENGTH_SHORT).show()
                }
            } else {
                ui.startAnimating()
                ContactsNativeManager.deleteCNContactByIdentifire(ContactsManagerHelper.zangiCurrentContact?.identifire, ContactsManagerHelper.zangiCurrentContact!!.isInternal == true){ isSuccess ->
                    afterDelete(isSuccess)
                }
            }
        }
        alertDialog.setNegativeButton(getString(R.string.cancel).uppercase()) { _, _ -> }
        val dialog = alertDialog.create()
        dialog.show()
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    /**
     * The dialog's which index follows the array order: 0 is camera, 1 is gallery and 2 is delete,
     * which exists only when hashcode is non-empty.
     */
    private fun editPhotoClickFunctional() {
        val alertDialog = AlertDialogUtils.getAlertDialog(this)
        alertDialog.setTitle(R.string.profile_photo_alert_titile)
        // The delete option is offered only while a photo is set
        val photoItems: Array<CharSequence> = if (hashcode.isNotEmpty()) {
            arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        alertDialog.setItems(photoItems) { _, which ->
            when (which) {
                0 -> {
                    // Target file for the camera shot under the profile image directory; the same
                    // name is reused on every capture.
                    val path = PathManager.PROFILE_IMAGE_DIR + "contactdefimage"
                    openCamera(path)
                }
                1 -> chooseAvatar()
                2 -> {
                    // Deleting puts the placeholder background and icon back and clears bitmap and
                    // hashcode, so the next save carries no photo and the dialog stops offering
                    // delete.
                    hashcode = ""
                    ui.avatar?.setImageBitmap(null)
                    ui.avatar?.background = ContextCompat.getDrawable(this, R.drawable.add_contact_background)
                    ui.avatar?.setImageResource(R.drawable.ic_group_avatar_2)
                    bitmap = null
                }
            }
        }
        val dialog = alertDialog.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    private fun chooseAvatar() {
        // The result returns as AVATAR_REQUEST_CODE and is handled by avatarRequestActions.
        screenService.openZangiFileGalleryActivityForResult(this, DestinationType.SELECT_IMAGE_FOR_PROFILE, AVATAR_REQUEST_CODE, null)
    }

    private fun openCamera(path: String) {
        // The camera opens either directly, when hasPermission returns true, or later from its
        // callback once the grant arrives; both use PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA.
        if (ZangiPermissionUtils.hasPermission(this, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CAMERA, true) { _, isGranted ->
                if (isGranted) {
                    TakePhotoUtils(this).openCamera(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA, path, "avatar")
                }
            }) {
            TakePhotoUtils(this).openCamera(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA, path, "avatar")
        }
    }

    /**
     * Copies contactInfoItem into the form. Each loaded entry becomes an email row or a number
     * row, and the title may switch to Add contact when a loaded number or email matches no saved
     * contact. Finally it decides whether the fields are editable.
     */
    private fun configureUi(context: Context) {
        if (contactInfoItem != null) {
            firstName = contactInfoItem!!.firstName
            lastName = contactInfoItem!!.lastName
            ui.firstName?.setText(firstName)
            ui.lastName?.setText(lastName)
            if (contactInfoItem!!.zNumbers != null && contactInfoItem!!.zNumbers!!.isNotEmpty()) {
                for (contactNumber in contactInfoItem!!.zNumbers!!) {
                    // When editing an existing contact only its id numbers are loaded, unless
                    // contacts live in the phone book; when adding, every number is.
                    if (contactNumber.isIdNumber || ContactsManagerHelper.zangiCurrentContact == null || Constants.IS_CONTACTS_SEND_TO_SERVER) {
                        // An entry with a non-empty email becomes an email row only while
                        // IS_DISPLAY_EMAIL_TURN_ON is set; otherwise the entry goes to the phone
                        // branch and uses contactNumber.number.
                        if (!TextUtils.isEmpty(contactNumber.email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                            mNumber = contactNumber.email
                            val zContact = ContactsManagerHelper.getContactByKey(mNumber)
                            if (zContact == null || zContact.identifire == "") {
                                supportActionBar!!.setTitle(context.resources.getString(R.string.add_contact))
                            }
                            val item = AddContactNumbersItem(
                                    mNumber!!,
                                    contactNumber.email ?: "",
                                    ContactsNativeManager.getLocalizationStringByLabel(contactNumber.label, this)!!,
                                contactNumber.isZangi == 1
                            )
                            // Email rows are never counted by getValideNumbers or
                            // getNotValidNumbers, which read only numberItems.
                            item.isCheckedInternalNumber = false
                            item.label = contactNumber.label ?: item.label
                            emailItems.add(item)
                        } else {
                            mNumber = contactNumber.number
                            // getCountryCodeFromNumber gives "-1" when no code is found; the
                            // number then gets a plus where needed and is looked up again, and the
                            // final normalization uses that code, falling back to the raw number
                            // if it returns null.
                            var curCountryCode = CountryListUtils.getInstance().getCountryCodeFromNumber(mNumber)
                            if (curCountryCode == "-1") {
                                mNumber = ContactsManager.getNumberWithPlusIfNeeded(mNumber, contactNumber.isZangi == 1)
                                curCountryCode = CountryListUtils.getInstance().getCountryCodeFromNumber(mNumber)
                            }
                            mNumber = ContactsManager.getNumberWithPlusIfNeeded(mNumber, contactNumber.isZangi == 1, curCountryCode)
                                ?: contactNumber.number
                            // An empty identifier means the number belongs to no saved contact, so
                            // the screen is titled Add contact.
                            if (ProjectUtils.getContactIdentifier(contactNumber.number, this) == "") {
                                supportActionBar!!.setTitle(context.resources.getString(R.string.add_contact))
                            }
                            val item = AddContactNumbersItem(
                                    mNumber!!,
                                    contactNumber.email ?: "",
                                    ContactsNativeManager.getLocalizationStringByLabel(contactNumber.label, this)!!,
                                contactNumber.isZangi == 1
                            )
                            // Loaded numbers start as checked, so getValideNumbers counts them and
                            // getNotValidNumbers skips them.
                            item.isCheckedInternalNumber = true
                            numberItems.add(item)
                        }
                    }
                }
            } else {
                // With no numbers, the title depends only on whether the item carries a non-empty
                // identifier.
                if (contactInfoItem!!.identifier != "") {
                    supportActionBar!!.setTitle(context.resources.getString(R.string.edit_contact))
                } else {
                    supportActionBar!!.setTitle(context.resources.getString(R.string.add_contact))
                }
            }
            mNumbersAdapter = AddContactNumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.adapter = mNumbersAdapter

            if (hasEmail) {
                // When hasEmail is set, the item's own emails list replaces the email rows
                // collected above.
                contactInfoItem!!.emails?.let {
                    emailItems = it
                }
                mEmailsAdapter = AddContactEmailsAdapter(emailItems, this, false)
                ui.emailsRecyclerView?.adapter = mEmailsAdapter
            }

            if (contactInfoItem!!.bitmap != null) {
                bitmap = contactInfoItem!!.bitmap
                // A non-empty hashcode makes the photo dialog offer delete for the loaded picture.
                hashcode = bitmap?.hashCode()?.toString() ?: ""
                ui.avatar?.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmap, 0))
            }
            contactInfoItem = null
        }

        // Focuses the first-name field and raises the keyboard for both new and loaded contacts.
        showKeyPad(ui.firstName,true)
        // Covers the case where no contactInfoItem was given: an adapter over the empty
        // numberItems list, so onCreate can still add a blank row.
        if(mNumbersAdapter==null) {
            mNumbersAdapter = AddContactNumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.adapter = mNumbersAdapter
        }
        // An existing contact that is not internal is shown with its fields disabled, unless
        // contacts live in the phone book, where editCNContact writes it.
        if (ContactsManagerHelper.zangiCurrentContact != null && !ContactsManagerHelper.zangiCurrentContact!!.isInternal && !Constants.IS_CONTACTS_SEND_TO_SERVER) {
            ui.changeEnabling(false)
        }else {
            ui.changeEnabling(true)
        }
    }

    /**
     * Only RESULT_OK results are handled. Gallery and camera results both lead to beginCrop, whose
     * own result returns as AVATAR_CROP_REQUEST_CODE and reaches handleCrop.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AVATAR_REQUEST_CODE) {
                avatarRequestActions(data)
            } else if (requestCode == AVATAR_CROP_REQUEST_CODE) {
                avatarCropRequestAction(data, resultCode)
            }else if(requestCode == PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA){
                // The camera writes to TakePhotoUtils.mCurrentPhotoPath; with no path the avatar
                // marker is cleared and no crop starts.
                val path = TakePhotoUtils.mCurrentPhotoPath
                if(path != null) {
                    val file = File(path)
                    val fileUri: Uri = Uri.fromFile(file)
                    if (resultCode != Activity.RESULT_OK){
                        if (file.exists()){
                            hashcode = ""
                            file.delete()
                        }
                        return
                    }
                    TakePhotoUtils.beginCrop(fileUri, AVATAR_CROP_REQUEST_CODE, this)
                } else {
                    hashcode = ""
                }
            }
        }
    }

    private fun avatarCropRequestAction(data: Intent?, resultCode: Int) {
        Log.d(TAG, "onActivityResult  AVATAR_CROP_REQUEST_CODE ")
        if (data != null)
            handleCrop(resultCode, data)
    }

    private fun avatarRequestActions(data: Intent?) {
        Log.d(TAG, " onActivityResult AVATAR_REQUEST_CODE")
        // data is required here (!!); the gallery returns the picked file path in an extra, and
        // the crop starts only if that file exists.
        val photoURI = data!!.getStringExtra("com.voltamovement.org.voltasecurecommunications.PHOTO_URI")
        val photoFile = File(photoURI)
        if (photoFile.exists()) {
            val uri = Uri.fromFile(photoFile)
            TakePhotoUtils.beginCrop(uri, AVATAR_CROP_REQUEST_CODE, this)
        }
    }

    private fun addNewPhoneNumber() {
        // A new blank row is labelled Mobile with IS_CONTACTS_SEND_TO_SERVER, otherwise Internal
        // number; because its number is empty, the validity helpers ignore it until text is
        // entered.
        val labelType = getString(if(Constants.IS_CONTACTS_SEND_TO_SERVER) R.string.title_mobile else R.string.title_internal_number)
        val item = AddContactNumbersItem("", "", labelType,false)
        numberItems.add(item)
        mNumbersAdapter?.notifyDataSetChanged()
    }

    private fun addNewEmail() {
        val labelType = getString(R.string.title_home)
        val item = AddContactNumbersItem("", "", labelType,false)
        emailItems.add(item)
        // When mEmailsAdapter is null, the safe call skips the notify and the row exists only in
        // emailItems.
        mEmailsAdapter?.notifyDataSetChanged()
    }

    /**
     * Existing contacts are edited. For a new contact with IS_CONTACTS_SEND_TO_SERVER, numbers are
     * validated only when isEmailsEmpty is true, and in that mode any email row, even a blank one,
     * makes it false. Otherwise numbers must always pass validation. Each failed check stops the
     * spinner started just before.
     */
    private fun saveContact() {
        askPermissionIfNeeded { isGranted ->
            if(!isGranted) return@askPermissionIfNeeded
            ui.startAnimating()
            if (ContactsManagerHelper.zangiCurrentContact != null) {
                editExistingContact()
            } else if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                if (isEmailsEmpty() && !validateNumberAndShowAlertIfNeeded()) {
                    ui.stopAnimating()
                    return@askPermissionIfNeeded
                }
                addNewContact()
            } else {
                if (validateNumberAndShowAlertIfNeeded()) {
                    addNewContact()
                }else {
                    ui.stopAnimating()
                }
            }
        }
    }

    private fun addNewContact() {
        // The current time in milliseconds, as text, becomes the new contact's identifier and is
        // used again below to reload it from storage.
        val identifier = System.currentTimeMillis().toString()
        val firstName = ui.firstName!!.text.toString()
        val lastName = ui.lastName!!.text.toString()
        ContactsNativeManager.createCNContact(identifier, firstName, lastName, numberItems, emailItems, bitmap, 1) { isSuccess ->
            if (isSuccess) {
                // With the flag, zangiCurrentContact and ContactsManagerHelper.bitmap are set from
                // the new contact before startContactInfoACtivity runs; the info screen opens only
                // without IS_CONTACTS_SEND_TO_SERVER.
                if (screenContactFlag == true){
                    ConversationManager.finishActivity()
                    ContactsManagerHelper.zangiCurrentContact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
                    if (bitmap != null) {
                        ContactsManagerHelper.bitmap = bitmap
                    }
                    if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
                        AbstractZangiActivity.startContactInfoACtivity(this, false)
                    }
                    finish()
                }else{
                    finish()
                }
            }
            // Runs after every callback, success or not, posting REMOVE_BITMAP_FROM_CACHE once per
            // number row, blank rows included.
            for (item in numberItems){
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.REMOVE_BITMAP_FROM_CACHE,item.number)
            }
        }
    }

    /**
     * Runs only if sending removed id numbers succeeded; a failed send shows not_connected and
     * keeps the screen open.
     */
    private fun editExistingContact() {
        sendDeleteNumbersIfNeeded { isSendSuccess ->
            if (isSendSuccess) {
                // Because && binds tighter than ||, this reads as (current contact is internal) ||
                // IS_CONTACTS_SEND_TO_SERVER.
                if (ContactsManagerHelper.zangiCurrentContact != null && ContactsManagerHelper.zangiCurrentContact!!.isInternal || Constants.IS_CONTACTS_SEND_TO_SERVER) {
                    // Example: an internal contact with a blank checked row and an unchecked row
                    // "123" has no valid numbers, so showNotValidPopupIfNeeded finds "123", shows
                    // the toast and nothing is saved; with no unchecked rows, afterDelete(true)
                    // closes the screen as after a deletion.
                    if (getValideNumbers().size == 0) {
                        if (showNotValidPopupIfNeeded()) return@sendDeleteNumbersIfNeeded
                        afterDelete(true)
                        return@sendDeleteNumbersIfNeeded
                    } else if (getNotValidNumbers().size > 0) {
                        mainThread {
                            Toast.makeText(baseContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                            ui.stopAnimating()
                        }
                        return@sendDeleteNumbersIfNeeded
                    }
                    editInternalContact()
                } else {
                    if (showNotValidPopupIfNeeded()) return@sendDeleteNumbersIfNeeded
                    editNativeContact()
                }
            } else {
                mainThread {
                    Toast.makeText(baseContext, R.string.not_connected, Toast.LENGTH_LONG).show()
                    ui.stopAnimating()
                }
            }
        }
    }

    /**
     * Completes with true at once when no id number was removed. If no valid number remains and
     * the contact is internal, the whole contact is deleted instead: success goes to afterDelete
     * and never calls completion, while failure calls completion(false). Otherwise
     * deleteIdNumber's result is passed on.
     */
    private fun sendDeleteNumbersIfNeeded(completion: (Boolean) -> Unit) {
        val deletedNumbers = getDeletedNumbers()
        if (deletedNumbers.size == 0) {
            completion(true)
            return
        }
        // Removing every valid number from an internal contact deletes the whole contact
        if (getValideNumbers().size == 0) {
            val currentContact = ContactsManagerHelper.zangiCurrentContact
            if (currentContact != null && currentContact.isInternal) {
                ContactsNativeManager.deleteCNContactByIdentifire(ContactsManagerHelper.zangiCurrentContact?.identifire, ContactsManagerHelper.zangiCurrentContact!!.isInternal) { isSuccess ->
                    if (!isSuccess) {
                        completion(false)
                    } else {
                        afterDelete(isSuccess)
                    }
                }
                return
            }
        }
        ContactsManager.deleteIdNumber(ContactsManagerHelper.zangiCurrentContact?.identifire, deletedNumbers) { isSuccess ->
            completion(isSuccess)
        }
    }

    /**
     * Returns true, with a toast and the spinner stopped, when any non-empty unchecked number
     * exists; with IS_CONTACTS_SEND_TO_SERVER it returns false because getNotValidNumbers is then
     * empty.
     */
    internal fun showNotValidPopupIfNeeded(): Boolean {
        if (getNotValidNumbers().size > 0) {
            mainThread {
                Toast.makeText(baseContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                ui.stopAnimating()
            }
            return true
        }
        return false
    }

    /**
     * Writes the form to the existing identifier. A true callback value goes to
     * finishContactEdit(true), which reloads and closes. A false value with screenContactFlag
     * reloads the contact and opens its info screen. A false value without the flag reaches
     * finishContactEdit(false) and shows an error toast.
     */
    internal fun editInternalContact() {
        val identity = ContactsManagerHelper.zangiCurrentContact!!.identifire
        val firstName = ui.firstName!!.text.toString()
        val lastName = ui.lastName!!.text.toString()
        ContactsNativeManager.editCNContact(identity, firstName, lastName, numberItems, emailItems,  bitmap, 1, newPhotoUri != null) {
                isShowAlert ->
            if (isShowAlert) {
                finishContactEdit(isShowAlert)
            }else{
                if (screenContactFlag == true){
                    ConversationManager.finishActivity()
                    ContactsManagerHelper.zangiCurrentContact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identity)
                    if (bitmap != null) {
                        ContactsManagerHelper.bitmap = bitmap
                    }
                    AbstractZangiActivity.startContactInfoACtivity(this, false)
                    finish()
                } else{
                    finishContactEdit(isShowAlert)
                }
            }
        }
    }

    /**
     * On failure only the spinner stops and an error toast shows. On success needToReloadData is
     * set, CONTACT_LIST_CHANGED is posted and the screen closes, with the flag also closing the
     * conversation activity.
     */
    private fun finishContactEdit(isSuccess: Boolean) {
        val context = this
        mainThread {
            ui.stopAnimating()
            if(!isSuccess){
                BaseScreen.showCustomToast(context, context.baseContext.getString(R.string.stripe_something_wrong))
                return@mainThread
            }
            ContactsManager.needToReloadData = true
            val intent = Intent()
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, intent)
            if (screenContactFlag == true) {
                ConversationManager.finishActivity()
                finish()
            }else{
                finish()
            }
        }
    }


    /**
     * Attaches the non-empty typed numbers to the existing contact's identifier. With none, the
     * screen closes and CONTACT_CHANGED is posted. Otherwise the screen closes only when the
     * callback passes true; with false it stays open with the spinner stopped.
     */
    internal fun editNativeContact() {
        val list = ArrayList<String>()
        for(item: AddContactNumbersItem in numberItems){
            if (item.number != "") {
                list.add(item.number)
            }
        }
        if (list.size == 0) {
            mainThread {
                ui.stopAnimating()
                ConversationManager.finishActivity()
                finish()
                val intent = Intent()
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_CHANGED, intent)
            }
            return
        }
        val identity = ContactsManagerHelper.zangiCurrentContact?.identifire
        ContactsManager.createIdNumberAndSendServer(identity, list, null) { isShowAlert ->
            mainThread {
                ui.stopAnimating()
                if (isShowAlert) {
                    if (screenContactFlag == true){
                        ConversationManager.finishActivity()
                        ContactsManagerHelper.zangiCurrentContact =
                            ZangiEngine.getInstance().storageService.getContactByIdentifire(identity)
                        if (bitmap != null) {
                            ContactsManagerHelper.bitmap = bitmap
                        }
                        AbstractZangiActivity.startContactInfoACtivity(this, false)
                        finish()
                    }else {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Asks for the keyboard at once and again after 200 ms, when focus may be requested and an
     * EditText's cursor is moved to the end of its text.
     */
    private fun showKeyPad(view: View?, isRequestFocus: Boolean) {
        if (view == null) return
        val imm:InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed({
            if (isRequestFocus) {
              view.requestFocus()
            }
            if (view is EditText) {
               view.setSelection(view.text.length)
            }
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        },200)
        imm.showSoftInput(view, 0)
    }

    private fun hideKeyPad(view: View?) {
        if (view == null)return
        val imm:InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Raises the keyboard for the given view without moving focus to it.
     */
    override fun openKeyPad(view: View) {
        showKeyPad(view,false)
    }

    /**
     * Reads the adapter's items rather than numberItems; true when there is no adapter, no rows,
     * or only rows with null or empty numbers.
     */
    fun isNumbersEmpty(): Boolean {
        val numberItems = mNumbersAdapter?.items ?: return true
        if(numberItems.isEmpty()) return true
       for(i in numberItems.indices) {
            val number = numberItems[i].number
           if (!number.isNullOrEmpty())  {
               return false
           }
       }
       return true
    }

    /**
     * With IS_CONTACTS_SEND_TO_SERVER, any row makes this false; otherwise it is true unless a row
     * has a non-empty email. Example: one blank row gives false in that mode and true otherwise.
     */
    fun isEmailsEmpty(): Boolean {
        if(emailItems.isEmpty()) return true
        for(i in emailItems.indices) {
            val number = emailItems[i].email
            if (!number.isNullOrEmpty() || Constants.IS_CONTACTS_SEND_TO_SERVER)  {
                return false
            }

        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_to_contact_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Debounce: a tap at 5000 ms after one accepted at 4500 ms returns false and does nothing,
        // while one at 5600 ms is accepted and becomes the new reference; the home button is
        // debounced too.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return false
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        if (item.itemId == R.id.confirm_contact) {
            saveContact()

        } else if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    /**
     * Builds the avatar from the cropped file; if decoding fails, hashcode is cleared while the
     * old picture stays in the view. The camera's temporary file is then deleted if it still
     * exists.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val resultUri = Crop.getOutput(result)
            newPhotoUri = resultUri.path
            bitmap = makeAvatar(newPhotoUri!!)
            if (bitmap != null){
                hashcode = bitmap.hashCode().toString()
                ui.avatar!!.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmap, 0))
            }else {
                hashcode = ""
            }
            val path = TakePhotoUtils.mCurrentPhotoPath
            if (path != null && java.io.File(path).exists())
                java.io.File(path).delete()
        }
    }

    // Id numbers of the current contact that are missing from the edited list
    private fun getDeletedNumbers(): ArrayList<String> {
        val deletedNumbers = ArrayList<String>()
        // An empty list is returned when no contact is being edited, so new contacts send no
        // deletions.
        if (ContactsManagerHelper.zangiCurrentContact == null) return deletedNumbers
        val zContact = ContactsManagerHelper.zangiCurrentContact
        // Only id numbers are checked. A row matches when its number equals fullNumber or "+" plus
        // fullNumber, so fullNumber "123" matches a row "+123". needToRemove becomes true on a
        // match, and only unmatched numbers are collected.
        for(i in zContact!!.contactNumbers.indices) {
            val cn = zContact.contactNumbers[i]
            if (!cn.isIdNumber) continue
            var needToRemove = false
            for(item: AddContactNumbersItem in numberItems){
                if (item.number == cn.fullNumber || item.number == "+" + cn.fullNumber) {
                    needToRemove = true
                    break
                }
            }

            if (!needToRemove) {
                // The !! needs every id number to carry a fullNumber.
                deletedNumbers.add(cn.fullNumber!!)
            }
        }
        return deletedNumbers
    }

    /**
     * Non-empty rows whose isCheckedInternalNumber is false; the list is empty whenever
     * IS_CONTACTS_SEND_TO_SERVER is set.
     */
    internal fun getNotValidNumbers(): ArrayList<String> {
        val notValidNumbers = ArrayList<String>()
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            return notValidNumbers
        }
        for (item in numberItems) {
            if (!item.isCheckedInternalNumber && item.number !="") {
                notValidNumbers.add(item.number)
            }
        }

        return notValidNumbers
    }

    /**
     * Non-empty rows with isCheckedInternalNumber true, counted in either mode.
     */
    internal fun getValideNumbers(): ArrayList<String> {
        val valideNumbers = ArrayList<String>()
        for (item in numberItems) {
            if (item.isCheckedInternalNumber && item.number !="") {
                valideNumbers.add(item.number)
            }
        }
        return valideNumbers
    }

    /**
     * Checks in this order and stops at the first failure: a network connection, at least one
     * checked number, then no unchecked non-empty number. Example: a checked row and an unchecked
     * row "55" pass the first two checks and fail on "55".
     */
    private fun validateNumberAndShowAlertIfNeeded(): Boolean {
        if (!SystemServiceManager.isNetworkConnected()) {
            BaseScreen.showCustomToast(this, R.string.not_connected_system_error)
            return false
        }
        if (getValideNumbers().size == 0) {
            Toast.makeText(baseContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return false
        }

        for (item in numberItems) {
            if (!item.isCheckedInternalNumber && item.number !="") {
                Toast.makeText(baseContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                return false
            }
        }

        return true
    }

    /**
     * Decodes a downsampled bitmap aimed at 250x250, rotates it by getImageOrientation, then
     * scales and center-crops it to exactly 250x250; OPTIONS_RECYCLE_INPUT recycles the rotated
     * intermediate.
     */
    private fun makeAvatar(filePath: String): Bitmap? {
        val bitmap = ZangiFileUtils.decodeSampledBitmapFromResource(
                filePath, 250, 250)
        val rotation = ZangiProfileServiceImpl.getImageOrientation(filePath).toInt()
        if (bitmap == null) {
            return null
        }
        return ThumbnailUtils.extractThumbnail(ZangiFileUtils.rotateBitmap(bitmap, rotation), 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * Shared ending for deletions and for edits that leave an internal contact with no numbers; on
     * failure it shows an error and keeps the screen open.
     */
    fun afterDelete(isSuccess: Boolean) {
        mainThread {
            ui.stopAnimating()
            if (!isSuccess) {
                BaseScreen.showCustomToast(this, baseContext.getString(R.string.stripe_something_wrong))
                return@mainThread
            }
            ContactsManager.needToReloadData = true
            val intent = Intent()
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, intent)
            ConversationManager.finishActivity()
            finish()
        }
    }

    private fun editInNative(contactId: Long) {
        var cur: Cursor? = null
        MainApplication.mainContext?.let {
            cur = it.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts._ID + "=" + contactId, null, null)
            if (cur != null) {
                if (cur!!.moveToFirst()) {
                    val idContact = cur!!.getLong(cur!!.getColumnIndex(ContactsContract.Contacts._ID))
                    val contactEdit = idContact.toLong()
                    val intent = Intent(Intent.ACTION_EDIT)
                    val contactUri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, contactEdit)
                    intent.data = contactUri
                    intent.putExtra("finishActivityOnSaveCompleted", true)
                    startActivity(intent)
                }
                cur!!.close()
            }
        }
        finish()
    }

    private fun askPermissionIfNeeded(completition: (Boolean)->Unit) {
        ContactsManager.askContactPermissionIfNeeded(true) { completition(true) }
    }

}
