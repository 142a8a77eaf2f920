/*
 * Shows and edits the signed-in user's own profile name and avatar in one of two modes, picked by
 * the is_from_registration argument: a registration step built on AddProfileUi with a continue
 * button, or the account settings screen inflated from screen_my_account with an edit menu,
 * password entry, recent calls, share and sign-out. A new photo goes from the camera or gallery
 * through onActivityResult into beginCrop, then the Crop activity, then handleCrop, which hands
 * the cropped file to the profile service. Profile picture broadcasts then update the avatar,
 * hashcode and isphotochange, and they save at once when isWithoutMenu is set. The save methods
 * share hashcode, isphotochange and myProfile, and onCreateView must run before any method that
 * touches the lateinit views.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.registr.RegistrationInfo
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.Utils
import com.zalrebex.project.enums.ActivityNavigation
import com.zalrebex.project.managers.LoginManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ProfileImageActivity
import com.zalrebex.project.screens.register.RegistrationActivity
import com.zalrebex.project.screens.register.RegistrationManager
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.ui.AddProfileUi
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.ShareManger
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.hide
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.show
import com.soundcloud.android.crop.Crop

import java.io.File
import java.util.ArrayList

/**
 * The init block sets the screen id to TAG and the screen type to BALANCE_FRAGMENT when the
 * fragment is constructed, before any view exists.
 */
class ScreenMyAccount : BaseScreen() {
    /**
     * Filled only by updatePasswordManually. Its generated-password flag chooses between the "set
     * password" and "change password" texts.
     */
    var registrationInfo: RegistrationInfo? = null
    /**
     * zipCode and userId are written only by updatePasswordManually. Without an email they are
     * joined to build the registration info lookup key.
     */
    private var zipCode: String? = null
    private var userId: String? = null
    /**
     * Read from the fragment arguments in onCreateView. Many lateinit views exist in only one of
     * the two layouts, so code that touches them first checks this flag.
     */
    var isFromRegistrationPage = false
    /**
     * True only when the stored registration info reports a non-zero generated-password flag. It
     * stays false when no registration info is found.
     */
    var isUserEnteredPassword = false
    /**
     * When true, the next picture broadcast without a type extra calls editProfileWithoutMenu, so
     * a picked photo is saved without pressing the menu's done item. Avatar taps without a photo
     * and ProfileImageActivity results set it. Cancelling the photo dialog or choosing the edit
     * menu item clears it.
     */
    var isWithoutMenu = false
    /**
     * Marks that the avatar was replaced or removed since the last save. Both save methods take
     * their upload or delete branch when it is set, and then reset it to false.
     */
    private var isphotochange = false
    /**
     * passcode_title and passcode_desc exist only in settings mode. updatePasswordManually writes
     * them, so it must run after they are found.
     */
    private lateinit var passcode_title: TextView
    private lateinit var passcode_desc: TextView
    /**
     * Bound only in registration mode. The text watcher, the editor action listener and both
     * receivers touch it only on registration-mode paths.
     */
    private lateinit var continueBtn: TextView
    private lateinit var editPhoto: TextView
    /**
     * Present only in the settings layout. setEditProfileViewsVisibility guards it with
     * isFromRegistrationPage.
     */
    private lateinit var editInfoContainer: View
    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText
    /**
     * Stays null in registration mode, so setEditProfileViewsVisibility reaches it with a safe
     * call.
     */
    private var accountContainer: View? = null
    private lateinit var accountFirstName: TextView
    private lateinit var avatarIcon: ImageView
    /**
     * Settings-mode loading overlay. Its registration-mode counterpart is progressBar. Only one of
     * the two is ever assigned, so each show or hide picks the field by isFromRegistrationPage.
     */
    private lateinit var loadingProgres: RelativeLayout
    /**
     * Both verify-phone views are found only in the settings layout, and there they are always set
     * to GONE.
     */
    lateinit var tvVerifyPhoneIcon: TextView
    lateinit var layoutVerifayPhoneNumber: RelativeLayout
    /**
     * Changed only by setEditProfileViewsVisibility. profileEditDoneClickFunctional reads it after
     * toggling to decide whether to save or to enter edit mode.
     */
    private var isInEditMode = false
    /**
     * Absolute path of the camera output file. It is written before the camera starts, saved in
     * onSaveInstanceState and restored in onCreateView, so the camera result branch can still find
     * the file after the fragment is recreated.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Registered in onCreateView for PROFILE_PICTURE_INTENT and unregistered in onDestroy. A
     * non-null value from an earlier view is unregistered before it is replaced.
     */
    private var profileBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Registered only in registration mode, for LOAD_PROFILE_AT_FIRST, to prefill the names and
     * avatar.
     */
    private var profileBroadcastReceiverOnlyForReg: BroadcastReceiver? = null
    /**
     * Location of the avatar file. It starts as the profile avatar dir and may be replaced by the
     * broadcast's PROFILE_PICTURE_URI, whose path is then decoded.
     */
    private var photoUri: Uri? = null
    /**
     * elapsedRealtime of the last accepted share tap. Taps within 2000 ms of it are ignored.
     */
    private var mLastClickTime: Long = 0
    /**
     * Loaded in init and possibly reloaded in onCreateView or by a broadcast. The save methods
     * create Profile(mye164number) when it is still null.
     */
    private var myProfile: Profile? = null
    /**
     * The current registered user id. It is assigned in init and refreshed on each main picture
     * broadcast, and it is the key used to match broadcasts and to locate avatar files.
     */
    private var mye164number: String
    private lateinit var progressBar: ProgressBar
    private var menuItem: MenuItem? = null
    private var addProfileUi: AddProfileUi? = null
    /**
     * Largest keyboard height measured in registration mode. onDestroy stores it under
     * Constants.KEYBOARD_HEIGHT.
     */
    private var lastQvazyKeyboardHeight: Int = 0
    private var accountTextView: TextView? = null
    private var shareLayout: LinearLayout? = null
    /**
     * Request codes that route results in onActivityResult. The password flow uses the literal
     * 4854 instead of a constant.
     */
    private val PROFILE_PICKER_REQUEST_CODE = 1945
    private val PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA = 1954
    private val PROFILE_IMAGE_REQUEST_CODE = 2017
    /**
     * Image key of the current avatar. An empty value means there is no photo: the photo dialog
     * then offers two items instead of three, and the edit label reads string_add instead of
     * my_account_photo_edit.
     */
    private var hashcode: String = ""

    init {
        // Seeds hashcode from the stored profile so the photo dialog can offer deletion even
        // before any broadcast arrives.
        myProfile = zangiProfileService.getMyProfile()
        if (myProfile != null) {
            hashcode = myProfile?.getImg() ?: ""
        }
        mye164number = ZangiEngineUtils.getCurrentRegisteredUserId("")
        setScreenId(TAG)
        setScreenType(BaseScreen.SCREEN_TYPE.BALANCE_FRAGMENT)
    }

    /**
     * Casts the host activity to RegistrationActivity, so it only works when that activity hosts
     * the fragment. Only registration-mode code calls it: the toolbar and back icon setup and the
     * continue button.
     */
    val screenManager: RegistrationManager
        get() = activity as RegistrationActivity

    /**
     * If hasPermission reports the permission already held, the camera opens at once. Otherwise
     * the callback passed to it opens the camera only when granted is reported true.
     */
    private fun openCamera() {
        val context = this.activity
        val code = ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CAMERA
        val result = object : ZangiPermissionUtils.OnPermissionResult {
            override fun onResult(denied: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                if (granted) {
                    _openCamera()
                }
            }
        }
        if (ZangiPermissionUtils.hasPermission(context, code, true, result)) {
            _openCamera()
        }
    }

    /**
     * Same pattern as openCamera, but it asks for the storage permission only and then opens the
     * in-app gallery.
     */
    private fun openGallery() {
        val context = this.activity
        val code = ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE
        val result = object : ZangiPermissionUtils.OnPermissionResult {
            override fun onResult(denied: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                if (granted) {
                    _openGallery()
                }
            }
        }
        if (ZangiPermissionUtils.hasPermission(context, code, true, result)) {
            _openGallery()
        }
    }

    /**
     * Uses the camera request code so that onActivityResult takes the branch that reads
     * mCurrentPhotoPath.
     */
    private fun _openCamera() {
        dispatchTakePictureIntent(PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA)
    }

    private fun _openGallery() {
        // The gallery returns the picked file path in the PHOTO_URI extra, and onActivityResult
        // handles it under PROFILE_PICKER_REQUEST_CODE.
        BaseScreen.getScreenService().openZangiFileGalleryActivityForResult(this, DestinationType.SELECT_IMAGE_FOR_PROFILE, PROFILE_PICKER_REQUEST_CODE, null)
    }

    /**
     * Creates TEMP_DIR if needed and returns the fixed path TEMP_DIR/cropped, so every crop writes
     * to the same file and deleteCroppedFile removes exactly that file.
     */
    private fun getCroppedFile(): File {
        val imageFile: File = File(PathManager.TEMP_DIR)
        if (!imageFile.exists()) {
            imageFile.mkdirs()
        }
        return File(imageFile.getPath() + "/cropped")
    }

    private fun deleteCroppedFile() {
        val externalStoragePublicDirectory = File(PathManager.TEMP_DIR)
        if (externalStoragePublicDirectory.exists()) {
            val tempFile = File(externalStoragePublicDirectory.getPath() + "/cropped")
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    /**
     * Rejects the image by its path when ZangiFileUtils does not support the type, and hides the
     * loading view the caller showed. Otherwise it starts a square crop into getCroppedFile, and
     * the result comes back to this fragment under Crop.REQUEST_CROP.
     */
    private fun beginCrop(source: Uri) {
        if (!ZangiFileUtils.isSupportedImageType(source.getPath())) {
            showCustomAlertText(context?.getString(R.string.not_supported_image_type))
            if (!isFromRegistrationPage) {
                loadingProgres.setVisibility(View.GONE)
            } else {
                progressBar.setVisibility(View.GONE)
            }
            return
        }
        val destination = Uri.fromFile(getCroppedFile())
        Crop.of(source, destination).asSquare().start(getActivity(), this)
    }

    /**
     * On RESULT_OK the cropped path goes to the profile service and the loading view stays
     * visible; only the picture broadcasts hide it. On any other result the temp crop is deleted
     * and the loading view is hidden here.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val resultUri = Crop.getOutput(result)
            val path = resultUri.getPath()
            getZangiProfileService().downloadImageFromStorage(path)
        } else {
            deleteCroppedFile()
            if (!isFromRegistrationPage) {
                loadingProgres.setVisibility(View.GONE)
            } else {
                progressBar.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Writes the photo to a fixed avatar.png in the profile temp dir and records its path before
     * launching. If checkFoldersExisting fails it returns without starting anything or hiding the
     * loading view.
     */
    private fun dispatchTakePictureIntent(requestCode: Int) {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return
        }
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val profileImageTempDir = Engine.getInstance().getZangiProfileService().getProfileTempDir()
        val storageDirDir: File = File(profileImageTempDir)
        if (!storageDirDir.exists()) {
            storageDirDir.mkdirs()
        }

        val photoFileUrl = storageDirDir.getPath() + "/" + "avatar" + ".png"
        val photoFile = File(photoFileUrl)
        var contentUri: Uri = Uri.fromFile(photoFile)
        mCurrentPhotoPath = photoFile.absolutePath
        // Above API 23 the output target is a FileProvider content URI, because file URIs cannot
        // be passed to other apps there. Older versions pass the plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            contentUri = FileProvider.getUriForFile(activity!!, "com.voltamovement.org.voltasecurecommunications.provider", photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
        } else takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        // Starts the camera only when the context is attached and some activity resolves the
        // capture intent. Otherwise it only logs.
        if (context != null && takePictureIntent.resolveActivity(context!!.getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, requestCode)
        } else {
            Log.e(TAG, "Activity with action android.media.action.IMAGE_CAPTURE not found")
        }
    }

    /**
     * Routes each result by request code: gallery pick, camera capture, password flow,
     * ProfileImageActivity, or crop. The image branches show the mode's loading view first. Any
     * exception, including the deliberate NullPointerExceptions for missing intents, lands in the
     * catch block, which hides the loading view again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultIntent)
        Log.d(TAG, "onActivityResult")
        try {
            if (requestCode == PROFILE_PICKER_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    if (!isFromRegistrationPage) {
                        loadingProgres.setVisibility(View.VISIBLE)
                    } else {
                        progressBar.setVisibility(View.VISIBLE)
                    }
                    val photoPath = resultIntent?.getStringExtra("com.voltamovement.org.voltasecurecommunications.PHOTO_URI")
                    // If the extra is missing, File(null) throws a NullPointerException, which the
                    // catch block handles.
                    val file = File(photoPath)
                    if (file.exists()) {
                        val selectedImageUri = Uri.fromFile(file)
                        beginCrop(selectedImageUri!!)
                    }
                }
            } else if (requestCode == PROFILE_PICKER_REQUEST_CODE_FROM_CAMERA) {
                if (!isFromRegistrationPage) {
                    loadingProgres.setVisibility(View.VISIBLE)
                } else {
                    progressBar.setVisibility(View.VISIBLE)
                }

                // Relies on mCurrentPhotoPath being set by dispatchTakePictureIntent or restored
                // from saved state. A null path throws a NullPointerException into the catch
                // block.
                val photoFile: File = File(mCurrentPhotoPath)
                val contentUri: Uri = Uri.fromFile(photoFile)

                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                    Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath())
                    beginCrop(contentUri!!)
                } else {
                    // On cancel the camera may still have created the file, so it is removed
                    // before the loading view is hidden.
                    if (photoFile.exists()) {
                        photoFile.delete()
                    }
                    if (!isFromRegistrationPage) {
                        loadingProgres.setVisibility(View.GONE)
                    } else {
                        progressBar.setVisibility(View.GONE)
                    }
                }
            } else if (requestCode == 4854) {
                // Result of the set/reset password flow
                if (resultCode == Activity.RESULT_OK) {
                    if (resultIntent != null) {
                        if (resultIntent.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                            val activityNavigation: ActivityNavigation = resultIntent.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as ActivityNavigation
                            Log.i(TAG, "onActivityResult() ActivityNavigation = " + activityNavigation.name)
                            // Only SHOW_HOME_SCREEN refreshes the password texts. Other navigation
                            // values are ignored.
                            when (activityNavigation) {
                                ActivityNavigation.SHOW_HOME_SCREEN -> {
                                    updatePasswordManually()
                                }
                                else -> {}
                            }
                        }
                    } else {
                        // Thrown only so the catch block runs its loading-view cleanup.
                        throw NullPointerException()
                    }
                }
            } else if (requestCode == PROFILE_IMAGE_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // ProfileImageActivity may return a picked photo path, a "delete" marker, or a
                    // captured photo path under "take_photo". Each extra is checked on its own, so
                    // more than one branch can run for the same result.
                    val photoPath = resultIntent?.getStringExtra("com.voltamovement.org.voltasecurecommunications.PHOTO_URI")
                    val takePhoto = resultIntent?.getStringExtra("take_photo")
                    if (photoPath != null) {
                        Log.d(TAG, "onActivityResult URI = " + photoPath)
                        val file = File(photoPath)
                        if (file.exists()) {
                            val selectedImageUri = Uri.fromFile(file)
                            beginCrop(selectedImageUri!!)
                        }
                        // Makes the picture broadcast that follows the crop save the profile
                        // immediately through editProfileWithoutMenu.
                        isWithoutMenu = true
                    }
                    if (resultIntent?.getStringExtra("delete") != null) {
                        if (resultIntent.getStringExtra("delete").equals("delete")) {
                            // Deletion is saved at once. isphotochange is set first so
                            // editProfileWithoutMenu takes its photo branch.
                            this.isphotochange = true
                            hashcode = ""
                            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                            editProfileWithoutMenu()
                        }
                    }
                    if (takePhoto != null) {
                        if (!isFromRegistrationPage) {
                            loadingProgres.setVisibility(View.VISIBLE)
                        } else {
                            progressBar.setVisibility(View.VISIBLE)
                        }
                        val contentUri = Uri.fromFile(File(takePhoto))
                        Log.i(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                        Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath())
                        beginCrop(contentUri)
                        isWithoutMenu = true
                    }
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                // A null intent is thrown into the catch block so the loading view gets hidden.
                if (resultIntent != null) {
                    handleCrop(resultCode, resultIntent)
                } else {
                    throw java.lang.NullPointerException()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during capture from camera e = " + e.message)
            if (!isFromRegistrationPage) {
                loadingProgres.setVisibility(View.GONE)
            } else {
                progressBar.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Attached only in registration mode. With an email, continue is enabled only when the first
     * name has a non-space character: "  " disables it and " a" enables it. Without an email, any
     * text in either field sets the label to continue_txt, and nothing here changes it back.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            val fullName = editFirstName.text.toString()
            val fullNameL = editLastName.text.toString()

            if (AppUserManager.isHaveEmail) {
                continueBtn.isEnabled = !TextUtils.isEmpty(fullName.replace(" ", ""))
            } else {
                if (fullName.length > 0 || fullNameL.length > 0) {
                    context?.let {
                        continueBtn.text = it.resources.getString(R.string.continue_txt)
                    }
                }
            }
        }
    }

    /**
     * The keyboard's Done action clicks the continue button, so submitting from either field
     * follows the same save path. Other actions return false and keep their default handling.
     */
    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            val handled = when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    continueBtn.callOnClick()
                    true
                }
                else -> false
            }
            return handled
        }
    }

    private val myRecentCallsOnClickListener = View.OnClickListener { redirectToZangiWab() }
    /**
     * A Kotlin lambda that setOnClickListener accepts through SAM conversion.
     */
    private val editPhotoClickListener: (View) -> Unit = { editPhotoClickFunctional() }

    /**
     * Items map by index: 0 opens the camera, 1 the gallery, 2 deletes. Delete appears only when
     * hashcode is non-empty. Delete only changes local state (isphotochange, hashcode, default
     * avatar, label), and it is saved later by a save method. The dialog is shown only while the
     * activity is alive, and cancelling it clears isWithoutMenu.
     */
    private fun editPhotoClickFunctional() {
        val holders = AlertDialogUtils.getAlertDialog(activity)
        holders.setTitle(R.string.profile_photo_alert_titile)
        var menuItems: Array<CharSequence>
        if (hashcode.length > 0) {
            menuItems = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            menuItems = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        holders.setItems(menuItems, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, item: Int) {
                when (item) {
                    0 -> openCamera()
                    1 -> openGallery()
                    2 -> {
                        isphotochange = true
                        hashcode = ""
                        avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                        editPhoto.setText(R.string.string_add)
                    }
                }
            }
        })
        val alert11 = holders.create()
        alert11.setCanceledOnTouchOutside(true)
        val activityScreen = activity
        if (activityScreen != null && !activityScreen.isFinishing) {
            alert11.show()
            val window = alert11.window
            window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alert11)
            alert11.setOnCancelListener(DialogInterface.OnCancelListener {
                isWithoutMenu = false
            })
        }
    }

    private fun redirectToZangiWab() {
        // Builds a login URL from the application_link base, "/en/home/login?" and the username,
        // password, country and uri_string=recents parameters, then opens it with ACTION_VIEW.
        val number = ZangiEngineUtils.getCurrentRegisteredUserId("")
        val tempPass: String = getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        val zipCode = ZangiEngineUtils.getZipCode()
        // The username is the registered id with the zip code prefix removed. For example, the id
        // "15551234" with zip "1" gives "5551234".
        val phone = number.substring(zipCode.length, number.length)
        val uriBuilder = StringBuilder()
        val uriParamsBuilder = StringBuilder()

        uriBuilder.append(activity?.getString(R.string.application_link))
        uriBuilder.append("/en/home/login?")

        uriParamsBuilder.append("username=")
        uriParamsBuilder.append(phone)

        uriParamsBuilder.append("&password=")
        uriParamsBuilder.append(tempPass)

        uriParamsBuilder.append("&country=")
        uriParamsBuilder.append(zipCode)

        uriParamsBuilder.append("&")
        uriParamsBuilder.append("uri_string=recents")

        val uri = Uri.parse(uriBuilder.append(uriParamsBuilder).toString())

        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater?.inflate(R.menu.my_account, menu)
        // Keeps the edit item so that taps on the account name can switch its icon and title
        // through profileEditDoneClickFunctional. The field is null until the menu is created.
        menuItem = menu?.findItem(R.id.edit_profile)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()

        // In registration mode the keyboard is shown on the first name field each time the screen
        // resumes.
        if (isFromRegistrationPage) {
            showKeyPad(editFirstName)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // addProfileUi is non-null only in registration mode. On every layout change the view's y
        // is moved to its heightView, and a null heightView throws because of the !!.
        addProfileUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                addProfileUi?.let {
                    val heightView = addProfileUi?.heightView
                    it.y = heightView!!.toFloat()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View

        // The saved camera path is restored only when the field is still unset, so a value set on
        // this same instance is not overwritten.
        if (savedInstanceState != null && mCurrentPhotoPath == null) mCurrentPhotoPath = savedInstanceState.getString("current_photo_path")
        if (arguments != null) isFromRegistrationPage = arguments!!.getBoolean("is_from_registration", false)
        // Registration mode uses AddProfileUi as the whole view and falls back to the application
        // context when the fragment has none. It hides the activity toolbar and back icon, and
        // asks the server for the profile when none is stored locally.
        if (isFromRegistrationPage) {
            var viewObserver: ViewTreeObserver
            val addProfileUi: AddProfileUi
            if (context != null) {
                addProfileUi = AddProfileUi(context!!)
            } else {
                addProfileUi = AddProfileUi(MainApplication.getMainContext())
            }
            view = addProfileUi
            this@ScreenMyAccount.addProfileUi = addProfileUi
            screenManager.setToolbarVisibility(false)
            screenManager.setBackIconVisibility(false)
            val userId = ZangiEngineUtils.getCurrentRegisteredUserId("")
            val instance = Engine.getInstance()
            val profileService = instance.getZangiProfileService()
            myProfile = profileService.getMyProfile()
            if (myProfile == null) {
                profileService.getUserProfileFromServer(userId)
            }
            viewObserver = addProfileUi.viewTreeObserver
            if (viewObserver != null) {
                // Estimates the keyboard height as root height minus the visible frame height
                // minus the status bar. For example, root 2000, frame 0..1200 and status bar 60
                // give 2000 − 1200 − 60 = 740. Results of 100 or less count as no keyboard, and
                // only a new maximum is kept.
                viewObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Skips the work once the fragment is detached, since reading resources
                        // then would fail.
                        if (!isAdded) {
                            return
                        }
                        val r = Rect()
                        val profileView = view as AddProfileUi
                        profileView.getWindowVisibleDisplayFrame(r)

                        val screenHeight = profileView.rootView?.height ?: 0
                        var keypadHeight = screenHeight - (r.bottom - r.top)
                        val resourceId = resources.getIdentifier("status_bar_height",
                                "dimen", "android");
                        if (resourceId > 0) {
                            keypadHeight -= resources.getDimensionPixelSize(resourceId);
                        }

                        if (keypadHeight > 100) {
                            if (keypadHeight > lastQvazyKeyboardHeight) {
                                lastQvazyKeyboardHeight = keypadHeight
                                Log.d(TAG, "KEYBOARD HEIGHT = " + keypadHeight)
                            }
                        }
                    }
                })
            }
        } else {
            view = inflater.inflate(R.layout.screen_my_account, container, false)
            setHasOptionsMenu(true)

            val mailLabel = view.findViewById<TextView>(R.id.tv_mail)
            // The separate email label is shown only when an email exists and
            // IS_DISPLAY_EMAIL_TURN_ON is off. When that flag is on, the account line itself can
            // show the email instead.
            if (AppUserManager.userEmail != "" && !Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                mailLabel.show()
                mailLabel.text = AppUserManager.userEmail
            } else {
                mailLabel.hide()
            }

            layoutVerifayPhoneNumber = view.findViewById(R.id.layout_verify_phone_number)
            tvVerifyPhoneIcon = view.findViewById(R.id.tv_verify_phone_icon)
            // On Lollipop and later the content is drawn under the status bar, and the toolbar is
            // pushed down by the status bar height. This assumes the toolbar sits in a
            // LinearLayout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity?.apply {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    var toolbar = findViewById<Toolbar>(R.id.toolbar)
                    (toolbar.layoutParams as LinearLayout.LayoutParams).topMargin = Utils.statusBarHeight();
                }
            }

        }
        // These views exist in both layouts. editInfoContainer is looked up only in settings mode
        // because only that layout has it.
        editPhoto = view.findViewById(R.id.edit_photo)
        if (!isFromRegistrationPage)
            editInfoContainer = view.findViewById(R.id.edit_info_container)
        editFirstName = view.findViewById(R.id.edit_first_name)
        editLastName = view.findViewById(R.id.edit_last_name)

        if (isFromRegistrationPage) {
            addProfileUi?.let {
                // In registration mode a tap on the background hides the keyboard.
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        hideKeyPad(editFirstName)
                    }

                })
            }
        }

        // Exactly one loading view is bound, depending on the mode. Every later show or hide
        // repeats the same mode check.
        if (!isFromRegistrationPage) loadingProgres = view.findViewById(R.id.progress_bar_rel) else progressBar = view.findViewById(R.id.add_profile_progress_bar_rel)
        avatarIcon = view.findViewById(R.id.account_icon_id)
        editPhoto.setOnClickListener(editPhotoClickListener)

        if (!isFromRegistrationPage) {
            passcode_title = view.findViewById(R.id.pass_code_title)
            passcode_desc = view.findViewById(R.id.pass_code_text_desc)
            // Must come after passcode_title and passcode_desc are found, because it writes their
            // texts.
            updatePasswordManually()

            val password_container = view.findViewById<View>(R.id.pass_code_container)
            if (Constants.IS_SET_PASSWORD_ENABLE_IN_PROFILE) {
                // Sets GETTING_STARTED_IS_ENDED, then opens RegistrationActivity in RESET_PASSWORD
                // manual-password mode. Its result comes back under 4854.
                password_container.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        ZangiConfigurationService.getInstance().putBoolean("GETTING_STARTED_IS_ENDED", true, true)
                        val intent = Intent(context, RegistrationActivity::class.java)
                        intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.RESET_PASSWORD)
                        intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true)
                        startActivityForResult(intent, 4854)
                    }
                })
            } else {
                password_container.visibility = View.GONE
            }
            accountContainer = view.findViewById(R.id.account_container)

            // Settings mode starts in view mode: the edit fields are hidden and the account
            // container is shown.
            setEditProfileViewsVisibility(false)

            val signOutBtn = view.findViewById<RelativeLayout>(R.id.sign_out_btn)
            val accountUserName = view.findViewById<TextView>(R.id.account)
            accountFirstName = view.findViewById(R.id.account_id)
            // Tapping the name toggles edit mode the same way as the menu item, with isWithoutMenu
            // left as it is.
            accountFirstName.setOnClickListener { profileEditDoneClickFunctional(menuItem, false) }

            val my_recent_calls = view.findViewById<View>(R.id.my_recent_calls)
            var my_recent_calls_text = view.findViewById<View>(R.id.my_recent_calls_text)

            // The account line shows the email only when the display-email flag is on and the user
            // has an email. Otherwise it shows the phone number.
            val emailOrNumber = if (Constants.IS_DISPLAY_EMAIL_TURN_ON && AppUserManager.isHaveEmail) AppUserManager.userEmail else AppUserManager.userNumber
            accountUserName.setTextWithDividerIfNeeded(emailOrNumber)
            signOutBtn.setOnClickListener {
                showDeleteHistory()
            }

            if (Constants.IS_CALL_HISTORY_ON) {
                my_recent_calls.visibility = View.VISIBLE
                my_recent_calls_text.visibility = View.VISIBLE
                val divider_line_0 = view.findViewById<View>(R.id.divider_line_0)
                divider_line_0.visibility = View.VISIBLE
                my_recent_calls.setOnClickListener(myRecentCallsOnClickListener)
                my_recent_calls_text.setOnClickListener(myRecentCallsOnClickListener)
            } else {
                my_recent_calls.visibility = View.GONE
                my_recent_calls_text.visibility = View.GONE
                val divider_line_0 = view.findViewById<View>(R.id.divider_line_0)
                divider_line_0.visibility = View.GONE
            }
            layoutVerifayPhoneNumber.visibility = View.GONE
        } else {
            continueBtn = view.findViewById(R.id.continue_btn)
            // With an email the button starts disabled until textWatcher sees a non-blank first
            // name.
            UIUtils.setTextViewTint(continueBtn, activity, R.color.app_main_blue_color, R.color.reg_email_button_shape_color)

            if (AppUserManager.isHaveEmail) {
                continueBtn.isEnabled = false
                continueBtn.text = resources.getString(R.string.continue_txt)
            }

            // Makes sure a profile is loaded, saves through the registration path of
            // profileEditDoneClickFunctional, then finishes the registration activity with its
            // result and records that all registration pages were passed.
            continueBtn.setOnClickListener {
                if (myProfile == null) {
                    myProfile = zangiProfileService.getUserProfile(mye164number)
                }
                profileEditDoneClickFunctional(null, true)
                screenManager.show(RegistrationActivity.StackEnum.FINISH_ACTIVITY_WITH_RESULT)
                getConfigurationService().putBoolean("isPassedAllRegistrationPages", true, true)
            }
            editFirstName.addTextChangedListener(textWatcher)
            editLastName.addTextChangedListener(textWatcher)
            editFirstName.setOnEditorActionListener(editorActionListener)
            editLastName.setOnEditorActionListener(editorActionListener)
        }

        // Fills the name fields from the profile in both modes before the avatar is resolved.
        setFirstLastName(myProfile)
        // The avatar is decoded from the local avatar file when the profile has an image key and
        // the file exists. With a key but no file, a download is requested only for states 1, 2
        // and 5. With no key or no profile, the default avatar and string_add label are shown.
        if (myProfile != null) {
            val instance = Engine.getInstance()
            val profileDir = instance.getZangiProfileService().getProfileAvatarDir(mye164number)
            photoUri = Uri.parse(profileDir)
            val imgHashCode = myProfile!!.getImg()
            if (imgHashCode != null && imgHashCode.length != 0) {
                if (zangiProfileService.isFileExist(mye164number, true)) {
                    val targetWidth = avatarIcon.layoutParams.width
                    val targetHeight = avatarIcon.layoutParams.height
                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inTargetDensity = 160
                    bmOptions.outHeight = targetHeight
                    bmOptions.outWidth = targetWidth
                    val bitmapGroup = BitmapFactory.decodeFile(profileDir, bmOptions)

                    if (bitmapGroup != null) {
                        avatarIcon.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmapGroup, 0))
                        editPhoto.setText(R.string.my_account_photo_edit)
                    }
                } else if (myProfile!!.getState() == 1 || myProfile!!.getState() == 5 || myProfile!!.getState() == 2) {
                    val key = mye164number
                    zangiProfileService.downloadProfilesBucketFromAmazon(myProfile, key, "avatar")
                }
            } else {
                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                editPhoto.setText(R.string.string_add)
            }
        } else {
            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
            editPhoto.setText(R.string.string_add)
        }

        // The share row appears only when IS_DISPLAY_EMAIL_TURN_ON is off. It sends a text message
        // made of the share_in_profile_text string and the account line text.
        if (!Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            shareLayout = view.findViewById<LinearLayout>(R.id.share_Layout_id)
            shareLayout?.visibility = View.VISIBLE
            accountTextView = view.findViewById<TextView>(R.id.account)
            shareLayout?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Debounce: a tap less than 2000 ms after the last accepted one does nothing.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                        return
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    val sms: ZangiMessage = ZangiMessage()

                    sms.messageType = MessageType.text;
                    sms.msg = "${context?.resources?.getString(R.string.share_in_profile_text)} ${accountTextView?.getText() ?: ""}"

                    ShareManger.share(sms, context!!)
                }
            })

        }
        // Unregisters receivers left from an earlier view before new ones are created, so a
        // recreated view does not stay registered twice. The registration-only receiver is removed
        // only in registration mode, the only mode that registers it.
        if (profileBroadcastReceiver != null) activity?.unregisterReceiver(profileBroadcastReceiver)
        if (isFromRegistrationPage && profileBroadcastReceiverOnlyForReg != null) activity?.unregisterReceiver(profileBroadcastReceiverOnlyForReg)
        // Handles picture broadcasts for the current user only. With PROFILE_PICTURE_TYPE it
        // reloads the profile and shows the default avatar when the deleted flag is true. Without
        // it, it treats the broadcast as a new picture: it hides the loading view, takes the hash
        // and URI, decodes the avatar, posts PROFILE_IMAGE_CHANGE, updates the labels, and saves
        // at once if isWithoutMenu is set.
        profileBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val key = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER")
                mye164number = ZangiEngineUtils.getCurrentRegisteredUserId("")
                if (key != null && key == mye164number) {
                    val hasExtra = intent.hasExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_TYPE")
                    if (hasExtra) {
                        myProfile = Engine.getInstance().getZangiProfileService().getMyProfile()
                        if (intent.hasExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_IS_DELETEED")) {
                            val isDeleted = intent.getBooleanExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_IS_DELETEED", false)
                            if (!isFromRegistrationPage) loadingProgres.setVisibility(View.GONE) else progressBar.setVisibility(View.GONE)
                            if (isDeleted) {
                                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                                editPhoto.setText(R.string.string_add)
                            }
                        }

                    } else {
                        if (!isFromRegistrationPage) loadingProgres.setVisibility(View.GONE) else progressBar.setVisibility(View.GONE)
                        val groupOrUserKey = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_URI")
                        if (intent.hasExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_HASH")) {
                            hashcode = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_HASH") ?: ""
                        }
                        if (groupOrUserKey != null) photoUri = Uri.parse(groupOrUserKey)

                        // The picture has changed, so the next save takes its photo branch and
                        // uploads the image.
                        isphotochange = true
                        var bmOptions = BitmapFactory.Options()

                        val targetWidth = avatarIcon.layoutParams.width
                        val targetHeight = avatarIcon.layoutParams.height

                        bmOptions.inTargetDensity = 160
                        bmOptions.outHeight = targetHeight
                        bmOptions.outWidth = targetWidth
                        val bitmapGroup = BitmapFactory.decodeFile(photoUri?.path, bmOptions)
                        if (bitmapGroup != null) {
                            avatarIcon.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmapGroup, 0))
                            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.PROFILE_IMAGE_CHANGE, Intent())
                        }
                        if (isFromRegistrationPage) {
                            continueBtn.text = MainApplication.getMainContext().getString(R.string.continue_txt)
                        }
                        // The label follows hashcode, which becomes empty when the broadcast
                        // carries an empty or null hash.
                        if (hashcode.length > 0) {
                            editPhoto.setText(R.string.my_account_photo_edit)
                        } else {
                            editPhoto.setText(R.string.string_add)
                        }

                        if (isWithoutMenu) {
                            editProfileWithoutMenu()
                        }
                    }

                }
            }
        }

        // Registration-only receiver that prefills the avatar and both name fields from the
        // broadcast extras for the current user. Name extras that are absent become empty strings.
        profileBroadcastReceiverOnlyForReg = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val key = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER")
                if (key != null && key == mye164number) {
                    if (!isFromRegistrationPage) loadingProgres.setVisibility(View.GONE) else progressBar.setVisibility(View.GONE)
                    val groupOrUserKey = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_HASH")) {
                        hashcode = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_HASH") ?: ""
                    }
                    val bitmapGroup: Bitmap? = ProjectUtils.getBitmap(groupOrUserKey);
                    avatarIcon.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmapGroup, 0))

                    val firstMame = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.LOAD_PROFILE_AT_FIRST_NAME ") ?: ""
                    val lastName = intent.getStringExtra("com.voltamovement.org.voltasecurecommunications.LOAD_PROFILE_AT_FIRST_LAST_NAME") ?: ""

                    editFirstName.setText(firstMame)
                    editLastName.setText(lastName)

                    if (isFromRegistrationPage)
                        continueBtn.text = MainApplication.getMainContext().getString(R.string.continue_txt)
                }

            }
        }

        if (isFromRegistrationPage) {
            activity?.registerReceiver(profileBroadcastReceiverOnlyForReg, IntentFilter("com.voltamovement.org.voltasecurecommunications.LOAD_PROFILE_AT_FIRST"))
            // Forces the soft keyboard open as soon as the registration view is built.
            openKeyPad(view)
        }

        // Registered in both modes. onDestroy unregisters it, so it outlives this view until the
        // fragment is destroyed or a new view replaces it.
        activity?.registerReceiver(profileBroadcastReceiver, IntentFilter("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_INTENT"))

        avatarIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // With a display image, ProfileImageActivity opens with a shared-element
                // transition on Lollipop and later, and returns under PROFILE_IMAGE_REQUEST_CODE.
                // Without one, the photo dialog opens and isWithoutMenu is set, so the chosen
                // picture is saved without the menu.
                if (haveUserDisplayImage(null, mye164number)) {
                    val openImageActivity = Intent(activity, ProfileImageActivity::class.java)
                    openImageActivity.putExtras(Bundle().apply {
                        putString("profile_image", "profile_image")
                    })
                    openImageActivity.putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_IMAGE_KEY", mye164number)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        startActivityForResult(openImageActivity, PROFILE_IMAGE_REQUEST_CODE)
                    } else {
                        val transitionName: String = resources.getString(R.string.profile_image_transition_name)
                        avatarIcon.setTransitionName(transitionName)
                        var pair = androidx.core.util.Pair<View, String>(avatarIcon, transitionName)
                        val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, pair)
                        startActivityForResult(openImageActivity, PROFILE_IMAGE_REQUEST_CODE, activityOptions.toBundle())
                    }

                } else {
                    editPhotoClickFunctional()
                    isWithoutMenu = true
                }
            }

        })

        return view
    }

    private fun openKeyPad(inputView: View?) {
        val context = this.context
        val imm: InputMethodManager?
        imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the camera output path across recreation while the camera app is in front.
        outState.putString("current_photo_path", mCurrentPhotoPath)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The registration receiver is unregistered only in registration mode, matching where it
        // was registered. The main receiver is unregistered after the keyboard height is stored.
        if (isFromRegistrationPage && profileBroadcastReceiverOnlyForReg != null) {
            activity?.unregisterReceiver(profileBroadcastReceiverOnlyForReg)
        }

        getConfigurationService().putInt(Constants.KEYBOARD_HEIGHT, lastQvazyKeyboardHeight, true)
        activity?.unregisterReceiver(profileBroadcastReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.edit_profile) {
            // Clears isWithoutMenu so that picture broadcasts during menu editing do not save on
            // their own, and leaves saving to the done toggle.
            isWithoutMenu = false
            profileEditDoneClickFunctional(item, false)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showDeleteHistory() {
        var action = Any()
        // The sign-out button opens the DELETE_USER_HISTORE dialog list, and
        // DeleteHistoryItemClickDelegate handles its choices.
        AlertDialogUtils.showDialogList(context, action, AlertObject.FOR_WHICH_DIALOG_ENUM.DELETE_USER_HISTORE, DeleteHistoryItemClickDelegate(this))
    }

    // Saves name and photo changes made without the edit menu
    private fun editProfileWithoutMenu() {
        hideKeyPad(editFirstName)
        val firstName = editFirstName.text.toString()
        val lastName = editLastName.text.toString()
        // Null names are first set to "" so that null and an empty field compare equal. A
        // name-only change sets state 4 and sends the names. A photo change uploads or deletes the
        // image instead. When both changed, only the photo branch runs, and the new names reach
        // the service through setMyProfile.
        var istherechanges = true
        if (myProfile == null) {
            myProfile = Profile(mye164number)
        }
        if (myProfile!!.getFirstName() == null) {
            myProfile!!.setFirstName("")
        }
        if (myProfile!!.getLastName() == null) {
            myProfile!!.setLastName("")
        }
        if (myProfile!!.getFirstName() == firstName && myProfile!!.getLastName() == lastName) {
            istherechanges = false
        } else {
            myProfile!!.setFirstName(firstName)
            myProfile!!.setLastName(lastName)
        }
        myProfile!!.setImg(hashcode)
        setFirstLastName(myProfile)
        if (!isphotochange && istherechanges) {
            myProfile?.setState(4)
            zangiProfileService.setMyProfile(myProfile)
            zangiProfileService.editOrAddProfile(myProfile?.getFirstName(), myProfile?.getLastName(), myProfile?.getImg(), false)
        } else if (isphotochange) {
            if (myProfile?.getImg() != null) {
                myProfile?.setState(3)
                zangiProfileService.stopupload(myProfile?.getKey())
                Engine.getInstance().getZangiProfileService().uploadProfileImage(myProfile, Engine.getInstance().getZangiProfileService().getProfileImageTempDir(), mye164number, "image")
            } else {
                myProfile?.setState(6)
                zangiProfileService.stopupload(myProfile?.getKey())
                zangiProfileService.deleteProfileImage(myProfile, myProfile?.getKey(), "avatar")
            }
            zangiProfileService.setMyProfile(myProfile)
            isphotochange = false
        }
    }

    /**
     * In settings mode this is a toggle. With an email, a blank first name aborts without
     * toggling. Otherwise the views flip, and isInEditMode then holds the new state: false saves,
     * true shows the done icon and keyboard and clears isphotochange. In registration mode
     * isInEditMode stays false, so the call always saves.
     */
    private fun profileEditDoneClickFunctional(item: MenuItem?, isregistragionPage: Boolean) {
        var profileImagePanges = false
        var istherechanges = false
        if (!isregistragionPage) {
            if (AppUserManager.isHaveEmail) {
                val firstName = editFirstName.text.toString()
                if (!TextUtils.isEmpty(firstName.replace("\\s".toRegex(), ""))) {
                } else {
                    return
                }
            }
            setEditProfileViewsVisibility(!isInEditMode)
        } else {
            Log.e(TAG, "profileEditDoneClickFunctional ->  } else {")
            if (myProfile == null && !isregistragionPage) {
                Log.e(TAG, "profileEditDoneClickFunctional ->  if (myProfile == null) {")
                zangiProfileService.setMyProfile(null)
                return
            }
        }
        if (!isInEditMode) {
            if (item != null) {
                item.setIcon(R.drawable.ic_editor)
                item.setTitle(R.string.edit)
            }
            hideKeyPad(editFirstName)
            // Whitespace-only fields become null and are stored as "". For example "  " is treated
            // as no name, while " Ann" keeps its leading space.
            val fistName = if (!TextUtils.isEmpty(editFirstName.text.toString().replace("\\s".toRegex(), ""))) editFirstName.text.toString() else null
            val lastNAme = if (!TextUtils.isEmpty(editLastName.text.toString().replace("\\s".toRegex(), ""))) editLastName.text.toString() else null

            if (myProfile != null) {
                if (fistName != myProfile!!.getFirstName() || lastNAme != myProfile!!.getLastName()) {
                    myProfile!!.setFirstName(fistName ?: "")
                    myProfile!!.setLastName(lastNAme ?: "")
                    istherechanges = true
                }
                myProfile!!.setImg(hashcode)
            } else {
                myProfile = Profile(mye164number)
                if (fistName != myProfile!!.getFirstName() || lastNAme != myProfile!!.getLastName()) {
                    myProfile!!.setFirstName(fistName ?: "")
                    myProfile!!.setLastName(lastNAme ?: "")
                    istherechanges = true
                }
                myProfile!!.setImg(hashcode)
            }
            setFirstLastName(myProfile)
            // A name-only change marks edit-or-add as in progress for the profile key before
            // sending the names.
            if (!isphotochange && istherechanges) {
                Log.e(TAG, "profileEditDoneClickFunctional -> !isphotochange && istherechanges")
                myProfile?.setState(4)
                zangiProfileService.setMyProfile(myProfile)
                zangiProfileService.setEditOrAddProfileInProgress(true, myProfile?.getKey())
                zangiProfileService.editOrAddProfile(myProfile?.getFirstName(), myProfile?.getLastName(), myProfile?.getImg(), profileImagePanges)

            } else if (isphotochange) {
                // With an image key the pending upload is stopped, the names are sent and the temp
                // image is uploaded. Without one, both the "avatar" and "image" copies are
                // deleted.
                if (myProfile?.getImg() != null) {
                    myProfile?.setState(3)
                    zangiProfileService.stopupload(myProfile?.getKey())
                    ZangiEngine.getInstance().getZangiProfileService().editOrAddProfile(myProfile?.getFirstName(), myProfile?.getLastName(), myProfile?.getImg(), profileImagePanges)
                    Engine.getInstance().getZangiProfileService().uploadProfileImage(myProfile, Engine.getInstance().getZangiProfileService().getProfileImageTempDir(), mye164number, "image")
                } else {
                    myProfile?.setState(6)
                    zangiProfileService.stopupload(myProfile?.getKey())
                    zangiProfileService.deleteProfileImage(myProfile, myProfile?.getKey(), "avatar")
                    zangiProfileService.deleteProfileImage(myProfile, myProfile?.getKey(), "image")
                }
                zangiProfileService.setMyProfile(myProfile)
                isphotochange = false
            }
        } else {
            if (item != null) {
                item.setIcon(R.drawable.confirm)
                item.setTitle(R.string.done_btn)
            }
            showKeyPad(editFirstName)
            // Entering edit mode drops any pending photo change made before editing started.
            isphotochange = false
        }
    }

    /**
     * Sets isInEditMode together with the visibility, so the two never differ. In edit mode the
     * photo label follows hashcode and the edit fields replace the account container. Leaving edit
     * mode reverses this.
     */
    private fun setEditProfileViewsVisibility(isVisible: Boolean) {
        if (isVisible) {
            isInEditMode = true
            if (hashcode.length > 0) {
                editPhoto.setText(R.string.my_account_photo_edit)
            } else {
                editPhoto.setText(R.string.string_add)
            }
            editPhoto.visibility = View.VISIBLE

            if (!isFromRegistrationPage)
                editInfoContainer.visibility = View.VISIBLE

            accountContainer?.visibility = View.GONE
        } else {
            isInEditMode = false
            editPhoto.visibility = View.GONE

            if (!isFromRegistrationPage)
                editInfoContainer.visibility = View.GONE

            accountContainer?.visibility = View.VISIBLE
        }
    }

    private fun setFirstLastName(profile: Profile?) {
        val username = ZangiProfileServiceImpl.setNameByProfile(profile, "")
        // A blank display name resets both fields and shows the your_name placeholder in settings
        // mode. Every caller passes myProfile, so the label built from myProfile matches the
        // profile argument.
        if (username == null || username.isEmpty()) {
            if (!isFromRegistrationPage)
                accountFirstName.text = resources.getString(R.string.your_name)
            editFirstName.setText("")
            editLastName.setText("")

        } else {
            if (profile != null) {
                val firstName: String = if (profile.getFirstName() != null) profile.getFirstName() else ""
                val lastName = if (profile.getLastName() != null) profile.getLastName() else ""
                if (!isFromRegistrationPage)
                    accountFirstName.text = ZangiProfileServiceImpl.setNameByProfile(myProfile, this.getString(R.string.your_name))
                editFirstName.setText(firstName)
                editLastName.setText(lastName)
            }
        }

    }

    private fun updatePasswordManually() {
        zipCode = ZangiEngineUtils.getZipCode()
        // The registration info key is the stored phone id alone when the user has an email, and
        // zip code plus id otherwise. For example, zip "1" and id "5551234" give "15551234".
        userId = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        if (AppUserManager.isHaveEmail) {
            registrationInfo = MainApplication.getCommonStorageService()?.getRegistrationInfoByUserId(userId)
        } else {
            registrationInfo = MainApplication.getCommonStorageService()?.getRegistrationInfoByUserId(zipCode + userId)
        }
        isUserEnteredPassword = false
        if (registrationInfo != null) {
            Log.i(TAG, "------------>  " + registrationInfo!!.getIsGeneratedPassword());
            isUserEnteredPassword = if (registrationInfo!!.getIsGeneratedPassword() == 0) false else true;
        }
        // A generated-password flag of 0, or no registration info at all, shows the "set password"
        // texts. Any other value shows the "change password" texts.
        if (isUserEnteredPassword) {
            passcode_title.setText(R.string.my_account_change_password_title)
            passcode_desc.setText(R.string.my_account_change_password_desc)
        } else {
            passcode_title.setText(R.string.my_account_set_password_title)
            passcode_desc.setText(R.string.my_account_set_password_desc)
        }
    }

    /**
     * Returns at once for a null activity. Otherwise it clears the image cache and the loader
     * entry for the current user, runs LoginManager.afterLogout, and then kills the app process.
     */
    fun signOutClickHandler(activity: Activity?) {
        if (activity == null) {
            return
        }

        if (ImageLoader.getImageCache() != null) {
            ImageLoader.getImageCache().clearCache();
        }

        val userAuth = ZangiEngineUtils.getCurrentRegisteredUserId()
        if (!TextUtils.isEmpty(userAuth))
            EsyLoader.removeFromCache(userAuth)
        LoginManager.afterLogout(activity)
        android.os.Process.killProcess(android.os.Process.myPid())
        activity.finish()
    }

    companion object {
        /**
         * Used both as the screen id set in init and as the log tag.
         */
        private val TAG = ScreenMyAccount::class.java.canonicalName
    }
}
