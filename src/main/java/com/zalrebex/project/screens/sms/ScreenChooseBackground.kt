/*
 * Lets the user pick a chat background, either for one conversation or, when no conversation is
 * loaded, as the app-wide default for the registered user. The screen shows a three-column grid:
 * the user's own custom thumbnail comes first, then the bundled default thumbnails. Tapping a
 * tile, picking "none", or choosing a gallery image all end in changeBackground, which stores the
 * new path and marks the selected tile. Gallery images are scaled and saved as "<userJid>.jpg" in
 * both the custom thumbnail folder and the backgrounds bucket. The activity is also the background
 * service's delegate: versionCheckFinished triggers a download when the fetched version differs
 * from the stored one, and downloadCompeted stores that version before the grid is rebuilt on the
 * UI thread.
 */
package com.zalrebex.project.screens.sms

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ChooseBackgroundImageListAdapter
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.ConversationBackgroundServiceDelegate
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.items.BackgroundItem
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.utils.GridSpacingItemDecoration
import com.zalrebex.project.utils.ProjectUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.min

class ScreenChooseBackground : AppModeNotifierActivity(),
    ConversationBackgroundServiceDelegate {

    /**
     * Currently selected background path. The value "def" means no background and drives the
     * visibility of the "none" check mark.
     */
    private var backgroundImagePath: String? = null
    /**
     * Chat id whose background is edited. When no conversation is found, onCreate replaces an
     * empty value with the registered user's id, which also names the custom image files.
     */
    private var userJid: String? = null
    private var conversation: Conversation? = null
    /**
     * Backing list for the adapter. Each rebuild clears it and puts the custom thumbnail, if any,
     * ahead of the default thumbnails.
     */
    private val gridArray = ArrayList<BackgroundItem>()
    private val mZangiBackgroundService = Engine.getInstance().zangiBackgroundService
    private val CLASS_NAME = ScreenChooseBackground::class.java.canonicalName ?: "ScreenChooseBackground"
    private val gridAdapter = ChooseBackgroundImageListAdapter()
    /**
     * Last background version seen; "-1" means none was received. downloadCompeted only persists a
     * value other than "-1".
     */
    private var version = "-1"

    /**
     * With no argument, version is set to the stored value, so the comparison is always equal and
     * only the local grid is rebuilt. Example: stored "3" and versionCheckFinished("4") gives "4"
     * != "3", so a download starts and the progress overlay shows until a delegate callback
     * arrives.
     */
    private fun backgroundVersionOnReceivers(newVersion: String? = null) {
        version = newVersion ?: Engine.getInstance().configurationService.getString(Constants.BACKGROUNDS_VERSION_LOCALE_VALUE, "-1")
        if (version != Engine.getInstance().configurationService.getString(Constants.BACKGROUNDS_VERSION_LOCALE_VALUE, "-1")) {
            mZangiBackgroundService.loadBackgroundByScreenDestination(ZangiFileUtils.getBackgroundsBucketDestination())
            mZangiBackgroundService.loadBackgroundThumbnails()
            findViewById<FrameLayout?>(R.id.progressLayout)?.visibility = View.VISIBLE
        } else {
            gridArray.clear()
            val defaultThumbs = getDefaultThumbs()
            // If none of the default thumbnails has a usable path, the images are fetched again
            // instead of showing an empty grid.
            if (defaultThumbs.all { it.path.isEmpty() }) {
                mZangiBackgroundService.loadBackgroundByScreenDestination(ZangiFileUtils.getBackgroundsBucketDestination())
                mZangiBackgroundService.loadBackgroundThumbnails()
                findViewById<FrameLayout?>(R.id.progressLayout)?.visibility = View.VISIBLE
            } else {
                getCustomThumbForUser(userJid)?.let { gridArray.add(it) }
                gridArray.addAll(defaultThumbs)
                gridAdapter.setData(gridArray)
                findViewById<FrameLayout?>(R.id.progressLayout)?.visibility = View.GONE
            }
        }
    }

    /**
     * The image cache is cleared first so that a new image saved under the same file name is not
     * served from the cache.
     */
    private fun changeBackground(backgroundImagePath: String) {
        if (ImageLoader.getImageCache() != null) {
            ImageLoader.getImageCache().clearCache()
        }

        val it = conversation
        // A loaded conversation takes priority. Its in-memory copy and the currently open
        // conversation are both updated before the change is persisted and the chat background is
        // reloaded.
        if (!userJid.isNullOrEmpty() && it != null) {
            val oldPath = it.backgroundPath ?: ""
            it.backgroundPath = backgroundImagePath
            ConversationManager.getCurrentConversation()?.let { c ->
                if (c != null) {
                    c.backgroundPath = backgroundImagePath
                }
            }
            Engine.getInstance().storageService.updateConversation(conversation)
            ConversationManager.removeExistBg(backgroundImagePath)
            ConversationManager.loadChatBackground(it, null)
            // The previous path is passed along so the manager can update references to the old
            // file.
            ConversationManager.updateBackgroundPath(oldPath, it.conversationJid)
        } else if (userJid == ZangiEngineUtils.getCurrentRegisteredUserId("customBackground")) {
            Engine.getInstance().storageService.setSettings("DEFAULT_BACKGROUND_PATH", backgroundImagePath)
            ConversationManager.loadDefaultBackgroundRunnable()
        }

        val selectedImageFile = File(backgroundImagePath)
        // The adapter matches tiles by bare file name. For example, ".../bucket/a007.jpg" selects
        // "a007.jpg", and "def" selects nothing in the grid.
        gridAdapter.setSelectedItemPath(selectedImageFile.name)
        gridAdapter.notifyDataSetChanged()
    }

    /**
     * Removes both copies of the custom image that saveBitmap writes, so the custom tile
     * disappears on the next rebuild.
     */
    private fun deleteCustomBg() {
        if (userJid.isNullOrEmpty()) return

        val backgroundName = "$userJid.jpg"
        val customThumbPath = PathManager.CUSTOM_THUMB_DIR + backgroundName
        val customThumbFile = File(customThumbPath)
        if (customThumbFile.exists()) {
            customThumbFile.delete()
        }
        val backgroundBucketThree = File(PathManager.BACKGROUNDS_DIR + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + backgroundName);
        if (backgroundBucketThree.exists()) {
            backgroundBucketThree.delete()
        }
    }

    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory())
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)
        fileOrDirectory.delete()
    }

    /**
     * The request code tells onActivityResult which branch to use: RESULT_LOAD_IMAGE for the
     * GET_CONTENT chooser below KitKat, and GALLERY_KITKAT_INTENT_CALLED for the document picker.
     */
    private fun galleryButtonHandler() {
        val intent = Intent()
        intent.type = "image/*"

        val CURRENT_API_VERSION = Build.VERSION.SDK_INT
        if (CURRENT_API_VERSION < Build.VERSION_CODES.KITKAT) {
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "select_picture"), RESULT_LOAD_IMAGE)
        } else {
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED)
            } else {
                Log.i("START_ACTIVITY_ERROR", "No Intent available to handle action")
            }
        }
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, and the second decodes with a
     * sample size aimed at a square no larger than min(1636, screen height). On a 2400 px tall
     * screen that target is 1636×1636. Returns null when no descriptor can be opened.
     */
    private fun getBitmapFromUri(uri: Uri): Bitmap? {
        var image: Bitmap? = null
        val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
        if (parcelFileDescriptor?.getFileDescriptor() != null) {
            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)

            val pfHeight = min(1636, ProjectUtils.getHeight(this))
            val pfWidth = pfHeight

            val sampleSize = ZangiFileUtils.calculateInSampleSize(options.outWidth, options.outHeight, pfWidth, pfHeight)
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)

            parcelFileDescriptor.close()
        }

        return image
    }

    /**
     * Looks for "<CUSTOM_THUMB_DIR>/<userJid>.jpg". Returns null for an empty id, a missing file
     * or a directory.
     */
    private fun getCustomThumbForUser(userJid: String?): BackgroundItem? {
        if (userJid.isNullOrEmpty()) return null
        val filePath = File(PathManager.CUSTOM_THUMB_DIR).absolutePath + "/" + userJid + ".jpg"
        val customThumbFile = File(filePath)
        if (customThumbFile.exists() && !customThumbFile.isDirectory) {
            return BackgroundItem(customThumbFile.absolutePath, customThumbFile.name)
        }
        return null
    }

    /**
     * Chooses the light or "dark" thumbnail folder. When system colour is enabled, the stored mode
     * decides this, but only on Android P and later; older versions always use the light folder.
     * Otherwise the DARK_MODE_ENABLE flag decides.
     */
    private fun getDefaultThumbs(): ArrayList<BackgroundItem> {
        var pathName = PathManager.THUMB_BACKGROUNDS_DIR
        var systemColorEnable = ZangiConfigurationService.getInstance().getBoolean(
            "SYSTEM_COLOR_ENABLE", true)

        pathName = if (systemColorEnable) {
            val systemColorMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ZangiConfigurationService.getInstance().getInt(
                    "SYSTEM_COLOR_MODE",
                    Configuration.UI_MODE_NIGHT_NO
                )
            } else {
                Configuration.UI_MODE_NIGHT_NO
            }
            if (systemColorMode == Configuration.UI_MODE_NIGHT_YES) {
                "$pathName/dark"
            } else {
                pathName
            }
        } else {
            val greyMode = ZangiEngine.getInstance().configurationService.getBoolean("DARK_MODE_ENABLE", false)
            if(greyMode) {
                "$pathName/dark"
            } else {
                pathName
            }
        }

        val defaultThumbPath = File(pathName)
        val items: ArrayList<BackgroundItem> = ArrayList<BackgroundItem>()
        if (defaultThumbPath.exists() && defaultThumbPath.listFiles() != null && defaultThumbPath.listFiles().isNotEmpty()) {
            for (f in defaultThumbPath.listFiles()) {
                // Only plain files whose names end in ".jpg", in any letter case, become tiles.
                if (!f.isDirectory && f.absolutePath.lowercase(Locale.ENGLISH).endsWith(".jpg")) {
                    items.add(BackgroundItem(f.absolutePath, f.name))
                }
            }
        }
        // The list is never returned empty; a single "a007" entry stands in when no thumbnails are
        // found.
        if (items.isEmpty()) {
            items.add(BackgroundItem("a007", ""))
        }
        return items;
    }

    private fun hideShadowAfterLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val shadow = findViewById<View>(R.id.toolbar_shadow)
            shadow.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the grid from disk without any version check. It is used by the delegate callbacks
     * and at the end of onCreate.
     */
    private fun refreshBackgrounds() {
        gridArray.clear()
        val defaultThumbs = getDefaultThumbs()
        getCustomThumbForUser(userJid)?.let { gridArray.add(it) }
        gridArray.addAll(defaultThumbs)
        gridAdapter.setData(gridArray)
        findViewById<FrameLayout?>(R.id.progressLayout)?.visibility = View.GONE
    }

    /**
     * Writes the image twice, once to the custom thumbnail folder and once to the backgrounds
     * bucket, and returns the bucket path. Returns "" when image is null or writing throws
     * IOException, so callers can skip applying it.
     */
    private fun saveBitmap(image: Bitmap?): String {
        var path = ""
        if (image != null) {
            val backgroundName = "$userJid.jpg"
            val customThumbPath = PathManager.CUSTOM_THUMB_DIR + backgroundName
            val customThumbFile = File(customThumbPath)
            val backgroundBucketThree = File(PathManager.BACKGROUNDS_DIR + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + backgroundName);
            try {
                // Existing files with the same name are removed before each write.
                if (customThumbFile.exists()) {
                    deleteRecursive(customThumbFile)
                }
                if (backgroundBucketThree.exists()) {
                    deleteRecursive(backgroundBucketThree)
                }

                ZangiFileUtils.writeBitmapToFile(PathManager.CUSTOM_THUMB_DIR + backgroundName, image, false)
                ZangiFileUtils.writeBitmapToFile(PathManager.BACKGROUNDS_DIR + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + backgroundName, image, true)
                path = PathManager.BACKGROUNDS_DIR + ZangiFileUtils.getBackgroundsBucketDestination() + "/" + backgroundName
            } catch (e: IOException) {
                Log.e(CLASS_NAME, "e = " + e.toString())
            }
        }
        return path
    }

    /**
     * Scales the file at path to at most min(1636, screen height), then saves it through
     * saveBitmap. An empty path or an IOException yields "".
     */
    private fun saveImage(path: String): String {
        if (path.isEmpty()) return ""
        var newPath: String = ""
        try {
            val photo = ZangiFileUtils.scaleImage(path, min(1636, ProjectUtils.getHeight(this)))
            newPath = saveBitmap(photo)
        } catch (e: IOException) {
            Log.e(CLASS_NAME, e.message)
        }
        return newPath
    }

    /**
     * The version is stored only after a successful download, so a failed one is retried on the
     * next check. The grid is rebuilt on the UI thread because it touches views.
     */
    override fun downloadCompeted() {
        if (version != "-1") {
            val instance = Engine.getInstance()
            val configuration = instance.configurationService
            configuration.putString(Constants.BACKGROUNDS_VERSION_LOCALE_VALUE, version)
            runOnUiThread {
                refreshBackgrounds()
            }
        }
    }

    /**
     * No version is stored here, so the stored value stays old and the next check downloads again.
     * The grid still shows whatever is on disk.
     */
    override fun downloadFailed() {
        runOnUiThread {
            refreshBackgrounds()
        }
    }

    /**
     * Request codes that separate the two picker flows in onActivityResult.
     */
    companion object {
        private const val RESULT_LOAD_IMAGE = 1
        private const val GALLERY_KITKAT_INTENT_CALLED = 21233
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The "none" check is hidden before anything else and restored on cancel only if "def" is
        // still the selection.
        findViewById<ImageView?>(R.id.noneBackCheck)?.visibility = View.GONE
        if (resultCode != RESULT_OK) {
            if (this.backgroundImagePath == "def") {
                findViewById<ImageView?>(R.id.noneBackCheck)?.visibility = View.VISIBLE
            }
            return
        }

        // A result without a content URI changes nothing.
        val imageUri = data?.data ?: return

        var savedImagePath: String? = ""
        if (requestCode == GALLERY_KITKAT_INTENT_CALLED) {
            val curfilePath = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(imageUri)
            // When the copy into app storage gives no path, the image is decoded straight from the
            // URI after persisting the read and write grants the picker returned. Otherwise the
            // copied file is scaled and saved.
            if (curfilePath.isNullOrEmpty()) {
                savedImagePath = curfilePath
                // Masks the result flags down to the two URI grant bits, because
                // takePersistableUriPermission accepts only those.
                val takeFlags: Int = (data?.flags ?: 0) and
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                contentResolver.takePersistableUriPermission(imageUri, takeFlags)
                try {
                    savedImagePath = saveBitmap(getBitmapFromUri(imageUri))
                } catch (e: Exception) {
                    Log.e(CLASS_NAME, "!!!!! ERROR cannot save bitmap " + e.toString())
                }
            } else {
                savedImagePath = saveImage(curfilePath)
            }
        }
        // On the legacy flow, the file path is read from the media DATA column. If no path is
        // found, saveImage returns "" and nothing is applied.
        if (requestCode == RESULT_LOAD_IMAGE) {
            var picturePath = ""
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA)
            val cursor = this.contentResolver.query(imageUri, filePathColumn, null, null, null)
            try {
                cursor?.moveToFirst()
                val columnIndex = cursor?.getColumnIndex(filePathColumn[0]) ?: 0
                picturePath = cursor?.getString(columnIndex) ?: ""

                savedImagePath = saveImage(picturePath)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()

            }

        }

        // Only a successfully saved image becomes the background, so failed picks leave the
        // current one unchanged.
        if (!savedImagePath.isNullOrEmpty()) {
            changeBackground(savedImagePath)
        }
        // Rebuilds the grid so the newly written custom thumbnail appears as the first tile.
        backgroundVersionOnReceivers()
    }

    @SuppressLint(value = ["RestrictedApi"])
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_choose_background)
        // Registered before loadCheckingFile, so the version and download callbacks reach this
        // activity.
        this.mZangiBackgroundService.setDelegate(this)
        val mediaStorageDir = File(PathManager.THUMB_BACKGROUNDS_DIR)
        val customThumbDir = File(PathManager.CUSTOM_THUMB_DIR)

        // Moves custom thumbnails out of the default thumbnail folder into their own folder
        if (!customThumbDir.exists() && mediaStorageDir.exists()) {
            // Runs only while the custom folder does not exist yet, so the move happens once.
            // Files with names of nine characters or fewer stay (for example "a007.jpg" is 8), and
            // longer names are moved.
            if (mediaStorageDir.listFiles().isNotEmpty()) {
                customThumbDir.mkdirs()
                for (f in mediaStorageDir.listFiles()) {
                    if (f.isDirectory || !f.absolutePath.lowercase(Locale.ENGLISH).endsWith(".jpg")) continue
                    //copy files
                    if (f.name.length <= 9) continue

                    val fout = File(customThumbDir.absolutePath + "/" + f.name)
                    fout.createNewFile()
                    ZangiFileUtils.copyFile(f, fout)
                    f.delete()
                }
            }
        }

        hideShadowAfterLollipop()
        setSupportActionBar(findViewById<Toolbar?>(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(R.string.chat_bg)
        findViewById<FrameLayout?>(R.id.progressLayout)?.visibility = View.VISIBLE

        // The stored setting wins; the configuration value is only its fallback, and "a007.jpg" is
        // the last resort.
        val defaultPath = Engine.getInstance().configurationService.getString(
            "DEFAULT_BACKGROUND_PATH",
            "a007.jpg"
        )
        backgroundImagePath = Engine.getInstance().storageService.getStringSetting(
            "DEFAULT_BACKGROUND_PATH",
            defaultPath
        )
        // Ids without "gid" are treated as individual numbers and normalized to E.164 without the
        // plus sign before the conversation lookup.
        userJid = intent?.extras?.getString(Constants.USER_INDIVIDUAL_BACKGROUND)
        if (!TextUtils.isEmpty(userJid)) {
            val isGroup = userJid?.contains("gid") == true
            if (!isGroup) {
                userJid = ZangiEngineUtils.getE164WithoutPlus(userJid, ZangiEngineUtils.getZipCode(), false)
            }
            conversation = storageService.getConversationItemByChat(userJid)
            // The conversation's own background overrides the default only when it is non-empty.
            if (conversation != null && conversation?.backgroundPath?.isNotEmpty() ?: false) {
                backgroundImagePath = conversation!!.backgroundPath ?: ""
            }
        }

        if (backgroundImagePath == "def") {
            findViewById<ImageView?>(R.id.noneBackCheck)?.visibility = View.VISIBLE
        }
        val mLayoutManager = GridLayoutManager(this, 3)
        val dividerGrid = GridSpacingItemDecoration(
            3,
            MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.photo_spacing) ?: 0,
            false
        )

        // Marks the initial selection by file name, as changeBackground does later.
        val selectedImageFile = File(backgroundImagePath!!)
        gridAdapter.setSelectedItemPath(selectedImageFile.name)
        gridAdapter.setUserJid(userJid)
        // Applies the tapped tile's path; any exception is logged and the selection stays
        // unchanged.
        gridAdapter.setOnItemClickListener(object : ChooseBackgroundImageListAdapter.onListItemClickListener {
            override fun onListItemClick(position: Int) {
                findViewById<ImageView?>(R.id.noneBackCheck)?.visibility = View.GONE

                try {
                    val backgroundPath = gridArray[position].path ?: ""
                    changeBackground(gridArray[position].path)
                } catch (e: Exception) {
                    Log.e(CLASS_NAME, e.message)
                }

            }
        })

        findViewById<RecyclerView>(R.id.chooseBgGridView).setLayoutManager(mLayoutManager)
        findViewById<RecyclerView>(R.id.chooseBgGridView).adapter = gridAdapter
        findViewById<RecyclerView>(R.id.chooseBgGridView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.chooseBgGridView).addItemDecoration(dividerGrid)

        findViewById<TextView>(R.id.openGalleryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                galleryButtonHandler()
            }

        })

        // "None" deletes the custom image files, stores "def", and rebuilds the grid so the custom
        // tile is gone.
        findViewById<FrameLayout>(R.id.noneButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ImageView>(R.id.noneBackCheck)?.visibility = View.VISIBLE

                deleteCustomBg()
                changeBackground("def")
                backgroundVersionOnReceivers()
            }
        })

        // Online, the backgrounds' version is fetched; versionCheckFinished then downloads them when it is new.
        if (Engine.getInstance().networkService.isOnline) mZangiBackgroundService.loadCheckingFile()
        // First fill uses the id from the intent, which may still be empty here.
        gridArray.clear()
        val defaultThumbs = getDefaultThumbs()
        getCustomThumbForUser(userJid)?.let { gridArray.add(it) }
        gridArray.addAll(defaultThumbs)
        gridAdapter.setData(gridArray)
        findViewById<FrameLayout?>(R.id.progressLayout)?.visibility = View.GONE

        // Debug builds get an extra button that applies "a007.jpg" directly.
        if (Constants.IS_DEBUG) {
            findViewById<TextView?>(R.id.setAppDefaultButton)?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.setAppDefaultButton)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    findViewById<ImageView>(R.id.noneBackCheck)?.visibility = View.GONE
                    try {
                        changeBackground("a007.jpg")
                    } catch (e: Exception) {
                        Log.e(CLASS_NAME, e.message)
                    }

                }
            })
        }

        // With no conversation, the registered user's id stands in for userJid. changeBackground
        // then writes the app default, and saved images are named after that id. The
        // refreshBackgrounds call below repeats the grid fill with this id.
        if (conversation == null) {
            if (TextUtils.isEmpty(userJid)) {
                userJid = ZangiEngineUtils.getCurrentRegisteredUserId("customBackground")
            }
        }
        refreshBackgrounds()
    }

    /**
     * The toolbar's up arrow closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The service may report from another thread, so the version comparison and view updates run
     * on the UI thread.
     */
    override fun versionCheckFinished(version: String?) {
        runOnUiThread {
            backgroundVersionOnReceivers(version)
        }
    }
}
