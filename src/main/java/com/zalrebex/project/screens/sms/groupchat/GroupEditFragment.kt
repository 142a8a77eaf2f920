/*
 * Lets a user rename a group conversation and replace or remove its avatar, and applies the
 * changes only when the confirm menu item is tapped. A new picture comes from the camera or the
 * in-app gallery after a permission check, goes through a square crop, and is previewed as a
 * circle; removing the picture shows an initials tile instead. The choices wait in fields
 * (newPhotoUri, croppedFile, currentBitmap, destroyTakenPhoto) until confirm. On confirm the name
 * is sent, the avatar files are written under the group's folder and uploaded, and the activity
 * finishes. The fragment registers itself with RoomManager in onCreateView, so permission changes
 * arrive through infoChanged and destroy and re-enable or disable the name field and avatar.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.utils.GroupChatAvatarLoader
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ProjectUtils
import com.soundcloud.android.crop.Crop
import java.io.File
import java.io.IOException

class GroupEditFragment : BaseScreen(), RoomModel {

    /**
     * Must be set before onCreateView, which dereferences it with !!. Its group uid names the
     * folder that holds avatar.png and image.png.
     */
    var conversation: Conversation? = null
    private var appCompatActivity: AppCompatActivity? = null
    private val TAG = GroupEditFragment::class.java.canonicalName ?: "GroupEditFragment"
    /**
     * Captured in onCreateOptionsMenu and toggled by the name TextWatcher. It stays null until the
     * menu is built, so the watcher checks for that first.
     */
    private var itemSave: MenuItem? = null

    private var editText: EditText? = null
    private var imageView: ImageView? = null
    private var imageViewCameraIcon: ImageView? = null
    /**
     * Set on the first confirm tap and never reset, so extra taps while the activity finishes do
     * not send the name or upload the avatar again.
     */
    private var isClicked: Boolean = false
    private var isFileExists: Boolean = false
    private var groupChatAvatarLoader: GroupChatAvatarLoader? = null

    /**
     * Assigned only by checkPathsExists, which runs when the photo dialog opens. The croppedFile
     * branch of confirmEditGroupAva deletes through these references.
     */
    private var imageFile : File? = null
    private var avatarFile : File? = null

    /**
     * Path of a cropped picture that has not been saved yet. handleCrop sets it and deletePhoto
     * clears it. While it is non-null, confirm writes and uploads that picture.
     */
    private var newPhotoUri: String? = null

    /**
     * Absolute path the camera is told to write into. It is read back when the camera result
     * arrives in onActivityResult.
     */
    private var mCurrentPhotoPath: String? = null

    /**
     * When true, confirm removes the temporary cropped file after the avatar is handled.
     */
    private var destroyTakenPhoto = false

    /**
     * The picked file comes back to onActivityResult under GROUP_AVA_PICKER_REQUEST_CODE.
     */
    private fun _openGallery() {
        BaseScreen.getScreenService().openZangiFileGalleryActivityForResult(
            this,
            DestinationType.SELECT_IMAGE_FOR_PROFILE,
            GROUP_AVA_PICKER_REQUEST_CODE,
            null
        )
    }

    private fun _openCamera() {
        dispatchTakePictureIntent(GROUP_AVA_PICKER_REQUEST_CODE_FROM_CAMERA)
    }

    /**
     * The gallery opens on one of two paths: at once, when hasPermission reports that permission
     * is already held, or later from the callback once the user grants it.
     */
    private fun openGallery() {
        val result = ZangiPermissionUtils.hasPermission(
            activity,
            1007,
            true,
            object : ZangiPermissionUtils.OnPermissionResult {
                override fun onResult(allowedPermissions: ArrayList<Pair<String, Boolean>>,
                                      isHasPermissions: Boolean) {
                    if (isHasPermissions) {
                        _openGallery()
                    }
                }
            })
        if (result) {
            _openGallery()
        }
    }

    /**
     * Same two-path permission pattern as openGallery, ending in a camera capture.
     */
    private fun openCamera() {
        val result = ZangiPermissionUtils.hasPermission(
            activity,
            1011,
            true,
            object : ZangiPermissionUtils.OnPermissionResult {
                override fun onResult(allowedPermissions: ArrayList<Pair<String, Boolean>>,
                                      isHasPermissions: Boolean) {
                    if (isHasPermissions) {
                        _openCamera()
                    }
                }
            })
        if (result) {
            _openCamera()
        }
    }

    /**
     * The click handler maps dialog indices to actions (0 camera, 1 gallery, 2 delete), so the add
     * order here must match that mapping. Delete is offered when a stored avatar decodes from
     * disk. When no stored avatar decodes, Delete is offered only if an unsaved new photo exists
     * and hasAvatar is still true.
     */
    private fun editPhotoClickFunctional() {
        val builder = AlertDialogUtils.getAlertDialog(activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        val alertItems = ArrayList<CharSequence>()
        alertItems.add(getString(R.string.take_photo))
        alertItems.add(getString(R.string.choose_photo))
        if (!checkPathsExists()) {
            if (newPhotoUri != null && hasAvatar!!) {
                alertItems.add(getString(R.string.delete_photo))
            }
        } else {
            alertItems.add(getString(R.string.delete_photo))
        }

        val itemTitles = alertItems.toTypedArray<CharSequence>()
        builder.setItems(itemTitles, object : DialogInterface.OnClickListener {
            override fun onClick(d: DialogInterface, idx: Int) {
                when (idx) {
                    0 -> {
                        openCamera()
                    }
                    1 -> {
                        openGallery()
                    }
                    2 -> {
                        deletePhoto()
                    }
                }
            }
        })
        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // The width comes from AlertDialogUtils and the height wraps the item list.
        dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    /**
     * Builds the paths of the group's image.png and avatar.png and remembers them as File objects.
     * Returns true when either file decodes to a bitmap, so a file that exists but cannot be
     * decoded counts as absent.
     */
    private fun checkPathsExists() : Boolean {
        var avatar: Bitmap? = null
        var image: Bitmap? = null
        val imagePath = PathManager.GROUP_CHAT_DIR + conversation?.zangiGroup?.filedUid + "/image.png"
        val avatarPath = PathManager.GROUP_CHAT_DIR + conversation?.zangiGroup?.filedUid + "/avatar.png"

        imageFile = File(imagePath)
        avatarFile = File(avatarPath)

        if (imageFile!!.exists()) {
            image = BitmapFactory.decodeFile(imagePath)
        }
        if (avatarFile!!.exists()) {
            avatar = BitmapFactory.decodeFile(avatarPath)
        }

        return image != null || avatar != null
    }

    /**
     * Handles two cases. If an unsaved photo is pending, it is discarded and the initials tile is
     * shown. Otherwise the stored avatar is marked for removal: hasAvatar becomes false, and
     * croppedFile becomes non-null, which steers confirmEditGroupAva into the branch that
     * overwrites the files with the tile.
     */
    private fun deletePhoto() {
        if(newPhotoUri != null) {
            // Takes up to two initials from the space-separated name. "Team Alpha" gives "TA" and
            // "Team" gives "T". "Team  Alpha" with two spaces splits into ["Team", "", "Alpha"],
            // so the empty second part is skipped and the result is "T".
            val arrayList = conversation?.zangiGroup?.filedName?.split(" ")
            var name = ""
            if (arrayList != null) {
                name = arrayList[0][0].toString()
                if (arrayList.size > 1 && arrayList[1] != "") {
                    name += arrayList[1][0].toString()
                }
            }

            // The tile is 70dp, the same size as the avatar view, and getLetterTile also receives
            // the conversation id.
            currentBitmap = InitialsAvatarBitmap(context, true)
                .getLetterTile(name, conversation?.conversationFildId!!, ProjectUtils.dpToPx(70))

            imageView!!.setImageBitmap(ZangiFileUtils.CircleBitmap(currentBitmap, 0))
            newPhotoUri = null
        }  else {
            hasAvatar = false
            val arrayList = conversation?.zangiGroup?.filedName?.split(" ")
            var name = ""
            if (arrayList != null) {
                name = arrayList[0][0].toString()
                if (arrayList.size > 1 && arrayList[1] != "") {
                    name += arrayList[1][0].toString()
                }
            }

            val letterBitmap =
                InitialsAvatarBitmap(context,
                    true).getLetterTile(name, conversation?.conversationFildId!!, ProjectUtils.dpToPx(70))
            currentBitmap = letterBitmap
            imageView!!.setImageBitmap(ZangiFileUtils.CircleBitmap(letterBitmap, 0))
            // Here croppedFile serves only as a non-null marker for confirm. No crop output is
            // written to it by this path.
            croppedFile = getCroppedFile()

            // The cropped file is deleted on confirm.
            destroyTakenPhoto = true
        }
    }

    /**
     * On RESULT_OK, takes the output Uri from the Crop library, keeps its path as the pending
     * photo and previews it as a circle. A cancelled crop leaves the earlier state untouched.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val output = Crop.getOutput(result)
            val path = output.path
            newPhotoUri = path
            imageView?.setImageBitmap(ZangiFileUtils.CircleBitmap(makeGroupAvatar(path!!),0))
            destroyTakenPhoto = true
        }
    }

    /**
     * Decodes a sample of roughly 250x250, rotates it by the file's orientation, then center-crops
     * it to exactly 250x250. OPTIONS_RECYCLE_INPUT recycles the rotated bitmap, so only the
     * returned thumbnail may be used afterwards.
     */
    private fun makeGroupAvatar(fileName: String): Bitmap {
        val decoded = ZangiFileUtils.decodeSampledBitmapFromResource(fileName, 250, 250)
        val orientation = ZangiProfileServiceImpl.getImageOrientation(fileName)
        val rotated = ZangiFileUtils.rotateBitmap(decoded, orientation.toInt())

        return ThumbnailUtils.extractThumbnail(rotated, 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * Writes the 250px avatar to avatar.png, and writeGroupAvatarToDisk copies the full cropped
     * source to image.png.
     */
    private fun makeGroupThumbnail(destPath: String) {
        val avatar = makeGroupAvatar(destPath)
        writeGroupAvatarToDisk(conversation?.zangiGroup!!, avatar, destPath)
    }

    private var croppedFile: File? = null
    /**
     * Always the same "cropped" file in TEMP_DIR, so each crop overwrites the previous one.
     * deleteCroppedFile removes this same path.
     */
    private fun getCroppedFile(): File {
        val folder = File(PathManager.TEMP_DIR)
        if (!folder.exists()) {
            folder.mkdirs()
        }

        return File(folder.path + "/cropped")
    }

    private var currentBitmap: Bitmap? = null
    /**
     * Starts true. deletePhoto sets it false once the stored avatar is removed, which hides Delete
     * for a photo picked afterwards unless the stored files still decode.
     */
    private var hasAvatar: Boolean? = true

    /**
     * Unsupported types stop with an alert. Otherwise a square crop is started that writes into
     * getCroppedFile, and its result returns to onActivityResult under the crop request code.
     */
    private fun beginCrop(photoUri: Uri) {
        if (!ZangiFileUtils.isSupportedImageType(photoUri.path)) {
            showCustomAlertText(context?.getString(R.string.not_supported_image_type))
            return
        }
        val outputUri = Uri.fromFile(getCroppedFile())
        Crop.of(photoUri, outputUri).asSquare().start(activity, this)
    }

    private var groupName: String? = null

    /**
     * Builds the view tree in code. The root holds a padded row containing an avatar stack (photo,
     * camera-icon overlay and plus-sign label, all 70dp) followed by the name field.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        appCompatActivity = activity as AppCompatActivity
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        val linearLayout = LinearLayout(context)
        val nameRow = LinearLayout(context)
        val avatarContainer = RelativeLayout(context)
        val textViewPlusSign = TextView(context)

        imageView = ImageView(context)
        imageViewCameraIcon = ImageView(context)
        editText = EditText(context)

        val rootLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val avatarContainerLayoutParams = RelativeLayout.LayoutParams(ProjectUtils.dpToPx(70), ViewGroup.LayoutParams.WRAP_CONTENT)

        val nameRowLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val editTextLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val avatarLayoutParams = LinearLayout.LayoutParams(ProjectUtils.dpToPx(70), ProjectUtils.dpToPx(70))

        nameRow.setPadding(
            getDp(16),
            getDp(16),
            getDp(16),
            getDp(16)
        )
        nameRow.setLayoutParams(nameRowLayoutParams)

        linearLayout.setBackgroundColor(
            ContextCompat.getColor(
                context ?: MainApplication.mainContext, R.color.background_color
            )
        )

        nameRowLayoutParams.gravity = Gravity.CENTER_VERTICAL
        linearLayout.setLayoutParams(rootLayoutParams)

        editTextLayoutParams.leftMargin = getDp(10)
        textViewPlusSign.setTextColor(ContextCompat.getColor(context ?: MainApplication.mainContext, R.color.color_white))
        textViewPlusSign.setTypeface(null, Typeface.BOLD)
        textViewPlusSign.setLayoutParams(avatarLayoutParams)
        textViewPlusSign.setGravity(Gravity.CENTER)

        avatarContainer.setLayoutParams(avatarContainerLayoutParams)

        groupName = conversation?.zangiGroup?.filedName
        editText?.setLayoutParams(editTextLayoutParams)
        editText?.setTextColor(ContextCompat.getColor(context ?: MainApplication.mainContext, R.color.color_black))

        // setSingleLine(true) comes after setMaxLines(2), and setLines(1) fixes the height, so the
        // field ends up as one line.
        editText?.setMaxLines(2)
        editText?.setSingleLine(true)
        editText?.setLines(1)

        imageView?.setLayoutParams(avatarLayoutParams)
        imageView?.setScaleType(ImageView.ScaleType.CENTER_CROP)

        imageViewCameraIcon?.setLayoutParams(avatarLayoutParams)
        imageViewCameraIcon?.setImageResource(R.drawable.ic_group_avatar_2)
        imageViewCameraIcon?.setScaleType(ImageView.ScaleType.CENTER_CROP)

        // The 50-character filter is in place before setText, so a longer stored name is cut to 50
        // characters. The guard below therefore puts the cursor at the end only when the whole
        // stored name fits, which keeps setSelection inside the text.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(50)
        editText?.setFilters(filterArray)

        editText?.setText(groupName)
        val editable: Editable? = editText?.text
        if (editable != null && groupName != null && groupName!!.length <= editable.length) {
            editText?.setSelection(groupName?.length ?: 0)
        }

        avatarContainer.addView(imageView)
        avatarContainer.addView(imageViewCameraIcon)

        avatarContainer.addView(textViewPlusSign)
        nameRow.addView(avatarContainer)
        nameRow.addView(editText)

        linearLayout.addView(nameRow)

        // If avatar.png is missing or does not decode, a plain placeholder is shown. Otherwise the
        // loader fetches the stored avatar by group uid.
        if (BitmapFactory.decodeFile(
                PathManager.GROUP_CHAT_DIR + conversation?.zangiGroup?.filedUid + "/avatar.png",
                BitmapFactory.Options()
            ) == null
        ) {
            imageView?.setImageResource(R.drawable.add_contact_background)
        } else {
            EsyLoader.loadAvatar(
                context,
                imageView,
                conversation?.zangiGroup?.filedUid,
                null,
                true,
                R.drawable.group_chat_default_avatar_info,
                null
            )
        }

        editText?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Confirm is enabled only for a name that is non-empty after trimming. For example, "
            // " disables it.
            override fun afterTextChanged(s: Editable?) {
                if (itemSave != null) {

                    val trimmedText = s!!.trim()
                    if (!trimmedText.isEmpty()) {
                        itemSave!!.isCheckable = true
                        itemSave!!.isEnabled = true
                    } else {
                        itemSave!!.isCheckable = false
                        itemSave!!.isEnabled = false
                    }

                }
            }

        })

        imageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editPhotoClickFunctional()
            }
        })
        // Required so that onCreateOptionsMenu is called and itemSave gets assigned.
        setHasOptionsMenu(true)

        // Applies the current permissions first, then registers for infoChanged and destroy
        // callbacks. The registration is undone in removeModel on confirm and again in onDestroy.
        checkEditMode(conversation!!)
        RoomManager.addModel(this)
        return linearLayout
    }

    /**
     * A plain member of a group that is not all-admin gets each control enabled according to its
     * own state. For example, editNameState ONLY_ADMINS disables the name field while the photo
     * still follows editPhotoState. Admins, and every member of an all-admin group, get both
     * controls.
     */
    private fun checkEditMode(conversation: Conversation) {
        if (conversation.adminState != AdminState.ALL_ADMIN && conversation.me?.memberType == MemberRole.MEMBER) {
            editText?.isEnabled = conversation.editNameState != MemberConfigeState.ONLY_ADMINS
            imageView?.setEnabled(conversation.editPhotoState != MemberConfigeState.ONLY_ADMINS)
            if (editText != null && editText!!.isEnabled)
                editText?.requestFocus()
        } else {
            editText?.isEnabled = true
            imageView?.setEnabled(true)
        }
    }

    /**
     * If the user is no longer a group member, the activity finishes without saving anything. The
     * name is sent only when it changed and is editable. The avatar step runs whenever the avatar
     * view is enabled, even if nothing was picked, because confirmEditGroupAva decides what to do.
     * A single change notification covers both steps.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == MenuIds.CONFIRM_CONTACT.ordinal && !isClicked) {
            isClicked = true
            if (iskicked()) {
                activity!!.finish()
                return false
            }
            val isNameChanged = checkGroupNameForChanges()
            var isUpdateName = false
            var isUpdateAvatar = false
            isUpdateName = isNameChanged && editText != null && editText!!.isEnabled
            if (isUpdateName) {
                confirmEditGroupName()
            }
            if (imageView != null && imageView!!.isEnabled) {
                isUpdateAvatar = true
                // The name-change flag lets confirmEditGroupAva clear the cached avatar when only
                // the name changed and no avatar.png decodes.
                confirmEditGroupAva(false, isNameChanged)
            }
            if (isUpdateName || isUpdateAvatar) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.GROUP_IMAGE_CHANGED, null)
            }
            removeModel()
            activity!!.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Branches are taken in priority order: a pending new photo, then a removed avatar
     * (croppedFile set), then a name-only change.
     */
    private fun confirmEditGroupAva(isTakePhotoFromCam: Boolean, isChangeGroupName: Boolean) {
        if (newPhotoUri != null && !ZangiStringUtils.isNullOrEmpty(newPhotoUri)) {
            // Writes avatar.png and image.png from the cropped file and drops the cached avatar so
            // the new one is loaded, then uploads.
            makeGroupThumbnail(newPhotoUri!!)
            EsyLoader.removeFromCache(conversation?.zangiGroup?.filedUid ?: "")
            conversation?.zangiGroup = conversation?.zangiGroup
            BaseScreen.getMessagingService().uploadGroupChatAvatars(conversation, isTakePhotoFromCam)
            if (destroyTakenPhoto) {
                deleteCroppedFile()
            }
        } else if(croppedFile != null){

            // Removal path: the old files are replaced with the initials tile held in
            // currentBitmap. Both avatar.png and image.png are rewritten, image.png is also copied
            // from avatar.png, the cache is cleared and the result is uploaded.
            if (avatarFile!!.exists()) {
                avatarFile!!.delete()
            }

            if (imageFile!!.exists()) {
                imageFile!!.delete()
            }

            val avatarPath = PathManager.GROUP_CHAT_DIR + conversation?.zangiGroup?.filedUid + "/avatar.png"
            val imagePath = PathManager.GROUP_CHAT_DIR + conversation?.zangiGroup?.filedUid + "/image.png"
            val avatar = File(avatarPath)
            val image = File(imagePath)
            avatar.createNewFile()
            image.createNewFile()

            ZangiFileUtils.writeBitmapToFile(avatarPath, currentBitmap, true)
            ZangiFileUtils.writeBitmapToFile(imagePath, currentBitmap, true)

            ZangiFileUtils.copyFileToPNG(avatarPath, PathManager.GROUP_CHAT_DIR + conversation?.zangiGroup?.filedUid, "image")
            EsyLoader.removeFromCache(conversation?.zangiGroup?.filedUid ?: "")
            BaseScreen.getMessagingService().uploadGroupChatAvatars(conversation, isTakePhotoFromCam)
            if (destroyTakenPhoto) {
                deleteCroppedFile()
            }
        } else if (isChangeGroupName) {
            val albumArt = BitmapFactory.decodeFile(
                PathManager.GROUP_CHAT_DIR + conversation?.zangiGroup?.filedUid + "/avatar.png",
                BitmapFactory.Options()
            )

            if (albumArt == null) {
                EsyLoader.removeFromCache(conversation?.zangiGroup?.filedUid ?: "")
            }

        }
    }

    /**
     * Deletes the same TEMP_DIR/cropped path that getCroppedFile returns. Unlike getCroppedFile,
     * it does not create the folder.
     */
    private fun deleteCroppedFile() {
        val croppedFolder = File(PathManager.TEMP_DIR)
        if(croppedFolder.exists()) {
            val file = File(croppedFolder.path + "/cropped")
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Compares the trimmed input with the stored name. For example, stored "Team " and input
     * "Team" compare equal, so no change is reported. Stored " Team" and input " Team" differ,
     * because only the input is trimmed, so a change is reported.
     */
    private fun checkGroupNameForChanges(): Boolean {

        val textEdit = editText!!.text.toString().trim()

        // a name that starts with a space is compared untrimmed
        val regex = if (groupName!!.getOrNull(0) != ' ') groupName.toString().trim() else groupName.toString()
        val name = textEdit
        return name != regex
    }

    private fun confirmEditGroupName() {
        // The cleaned name is written back to the field, so the text shown matches the text sent.
        val trimmedGroupName = ZangiStringUtils.deleteBetweenSpace(editText?.text.toString())
        editText?.setText(trimmedGroupName)
        BaseScreen.getMessagingService().sendChangeGroupName(conversation, trimmedGroupName)
    }

    /**
     * Returns false if the storage check fails or the file cannot be created. avatar.png receives
     * the 250px bitmap, while image.png is copied from destPath, the full cropped picture.
     */
    private fun writeGroupAvatarToDisk(group: ZangiGroup, returnedGrayBitmap: Bitmap, destPath: String): Boolean {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            Log.e(TAG, "CAN NOT ACCESS STORAGE")
            return false
        }
        groupAvatarFolderExists(group, true)
        val path = PathManager.GROUP_CHAT_DIR + group.filedUid + "/avatar.png"
        val avatar = File(path)
        if (avatar.exists()) {
            Log.i(TAG, "Avatar overwritten")
            avatar.delete()
        }
        try {
            avatar.createNewFile()
            ZangiFileUtils.writeBitmapToFile(path, returnedGrayBitmap, true)
            ZangiFileUtils.copyFileToPNG(destPath, PathManager.GROUP_CHAT_DIR + group.filedUid, "image")
            Log.i(TAG, "Avatar created")
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Couldnt create file")
            return false
        }

    }

    /**
     * Creates the group folder only when forWriting is true, and returns true once it has asked
     * for that creation. Without forWriting, a missing folder gives false.
     */
    private fun groupAvatarFolderExists(group: ZangiGroup, forWriting: Boolean?): Boolean {
        val dir = PathManager.GROUP_CHAT_DIR + group.filedUid
        val path = PathManager.GROUP_CHAT_DIR + group.filedUid + "/avatar.png"
        val file = File(dir)
        if (!file.exists()) {
            if (forWriting!!) {
                file.mkdir()
                return true
            } else {
                return false
            }
        }

        return true
    }

    /**
     * Hides the host activity's action bar and unregisters from RoomManager.
     */
    override fun onDestroy() {
        super.onDestroy()
        appCompatActivity?.supportActionBar?.hide()
        removeModel()
    }

    fun removeModel() {
        RoomManager.removeModel(this)
    }

    /**
     * Called by RoomManager, and posted to the main handler because views must be changed on the
     * UI thread. Applies RoomManager.conversation's name and photo states without checking the
     * user's role. When both controls end up disabled, nothing is left to edit and the activity
     * finishes.
     */
    override fun destroy() {
        MainApplication.Companion.getMainHandler().post(object : Runnable {
            override fun run() {

                if(editText != null)
                    editText?.isEnabled = RoomManager.conversation?.editNameState != MemberConfigeState.ONLY_ADMINS
                if(imageView != null)
                    imageView?.setEnabled(RoomManager.conversation?.editPhotoState != MemberConfigeState.ONLY_ADMINS)

                if(editText != null && !editText!!.isEnabled &&
                    (imageView != null && !imageView!!.isEnabled)) {
                    activity?.finish()
                }
            }
        })
    }

    /**
     * Re-applies the role-based rules from checkEditMode to the updated conversation on the UI
     * thread.
     */
    override fun infoChanged(conversation: Conversation) {
        MainApplication.Companion.getMainHandler().post(object : Runnable {
            override fun run() {
                checkEditMode(conversation)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns true only when the stored conversation exists, has a group and that group lacks
     * username. Any exception, including a null conversation, is swallowed and gives false, so
     * confirm goes ahead.
     */
    fun iskicked() : Boolean {
        try {
            val conversationItemById = BaseScreen.getStorageService().getConversationItemById(conversation!!.conversationFildId)
            if (conversationItemById != null) {
                val zangiGroup = conversationItemById.zangiGroup
                if (zangiGroup != null && !zangiGroup.containsMember(username)) {
                    return true
                }
            }
        } catch (e: Exception) { }
        return false
    }

    /**
     * Routes results by request code. The gallery result crops the picked file if it exists. A
     * cancelled camera result deletes the file it left and stops, and a successful one goes to
     * crop. The crop result goes to handleCrop. Any exception is logged, not rethrown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG,"onActivityResult")
        try {
            if (requestCode == GROUP_AVA_PICKER_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns a plain file path string in an extra, not a content Uri.
                    val uri: String = data?.getStringExtra("com.voltamovement.org.voltasecurecommunications.PHOTO_URI")!!
                    Log.d(TAG, "onActivityResult URI = $uri")

                    val imgFile = File(uri)
                    if (imgFile.exists()) {
                        val refUri = Uri.fromFile(imgFile)
                        beginCrop(refUri)
                    }
                }
            } else if (requestCode == GROUP_AVA_PICKER_REQUEST_CODE_FROM_CAMERA) {

                val photoFile = File(mCurrentPhotoPath)
                val contentUri = Uri.fromFile(photoFile)
                if (resultCode != Activity.RESULT_OK) {
                    if (photoFile.exists()) {
                        photoFile.delete()
                    }

                    return
                }
                Log.i(TAG, "!!!!!mCurrentPhotoPath=$mCurrentPhotoPath")
                Log.i(TAG, "!!!!!contentUri.getPath() = " + contentUri.path)
                beginCrop(contentUri)
            } else if (requestCode == 6709) {
                // result of the crop screen
                handleCrop(resultCode, data!!)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during capture from camera e = " + e.message)
        }
    }

    private fun dispatchTakePictureIntent(requestCode: Int) {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            Log.e(TAG, "CAN NOT ACCESS STORAGE")
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val folder = File(PathManager.GROUP_CHAT_DIR + "temp")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val image = File(folder.path + "/avatar.png")

        mCurrentPhotoPath = image.absolutePath
        val pictureUri: Uri
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) pictureUri = Uri.fromFile(image)
        else pictureUri = FileProvider.getUriForFile(activity!!, "com.voltamovement.org.voltasecurecommunications.provider", image)

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        startActivityForResult(takePictureIntent, requestCode)
    }

    /**
     * Clears the menu and adds a single item whose id is the enum ordinal, 0. getItem takes an
     * index, and it finds the item only because that sole item also sits at index 0.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()
        menu?.add(0, MenuIds.CONFIRM_CONTACT.ordinal, 0, getString(R.string.confirm))?.setIcon(R.drawable.confirm)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        itemSave = menu?.getItem(MenuIds.CONFIRM_CONTACT.ordinal)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private enum class MenuIds {
        CONFIRM_CONTACT
    }

    /**
     * These codes tell gallery and camera results apart in onActivityResult.
     */
    private val GROUP_AVA_PICKER_REQUEST_CODE = 1946
    private val GROUP_AVA_PICKER_REQUEST_CODE_FROM_CAMERA = 1955

}
