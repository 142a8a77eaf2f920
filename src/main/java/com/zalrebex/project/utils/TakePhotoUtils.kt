/*
 * Starts the system camera to save a photo into a named PNG file, and starts a square crop of an
 * image through the Crop library. The photo's absolute path is kept in the companion's
 * mCurrentPhotoPath, shared by all instances and overwritten on each capture, so the code handling
 * the activity result can find the file.
 */
package com.zalrebex.project.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.soundcloud.android.crop.Crop

import java.io.File

class TakePhotoUtils(var activity: Activity) {

    companion object {
        var mCurrentPhotoPath: String? = null

        /**
         * Creates the temp directory if needed; every crop writes to the same file, replacing the
         * previous one.
         */
        private fun getCroppedFile(): File {
            val dir = File(PathManager.TEMP_DIR)

            if (!dir.exists()) {
                dir.mkdirs()
            }
            return File(dir.path + "/" + "cropped")
        }

        fun beginCrop(source: Uri, result: Int, activity: Activity) {
            // Unsupported image types return without starting the crop, so no result arrives for
            // that request code.
            if (!ZangiFileUtils.isSupportedImageType(source.path)) {
                return
            }
            var crop : Crop = Crop.of(source, Uri.fromFile(getCroppedFile()))
            crop = crop.asSquare()
            crop.start(activity, result)

        }
    }

    private fun dispatchTakePictureIntent(takeImg: Int, path: String, name: String) {
        // If the folder check fails, no intent is sent and mCurrentPhotoPath keeps its old value.
        if (ZangiFileUtils.checkFoldersExisting()) {
            val fileUri: Uri
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            val folder = File(path)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            val image = File(folder.path + "/" + name + ".png");
            mCurrentPhotoPath = image.absolutePath
            // Up to API 23 a file URI is passed; later versions use a FileProvider content URI
            // under the given authority.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                fileUri = Uri.fromFile(image)
            } else {
                fileUri = FileProvider.getUriForFile(MainApplication.mainContext, "com.example.app.provider", image)
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Asks the camera app to write the image to fileUri, with a size limit on the output.
            takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
            takePictureIntent.putExtra("return-data", true);
            activity?.startActivityForResult(takePictureIntent, takeImg);
        }
    }

    fun openCamera(takeImg: Int, path: String, name: String) {
        dispatchTakePictureIntent(takeImg, path, name)
    }
}
