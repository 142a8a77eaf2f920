/*
 * Launches the system camera for a photo or a video and passes the captured file to the gallery
 * screen so a description can be added. The choice comes from the "capture_from_camera" extra, or
 * from the static afterBackResult when an earlier capture succeeded. For a photo, a timestamped
 * file is created first and given to the camera as its output. For a video, the returned content
 * is copied into a new file afterwards. mCurrentPhotoPath links the steps: onActivityResult
 * registers that file with the media scanner, and sendFile forwards it and finishes.
 */
package com.zalrebex.project.screens.sms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.managers.OrientationManager;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType;
import com.zalrebex.project.screens.utils.ImageLoader;
import com.zalrebex.project.utils.AlertDialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoActivity extends AppModeNotifierActivity {

    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private static final String MOV_FILE_SUFFIX = ".mp4";
    private static final String MOV__FILE_PREFIX = "MOV_";

    /**
     * Directory where both photo and video files are created, read through getAlbumDir each time a
     * file is made.
     */
    private String mAlbumStorageDir = PathManager.INSTANCE.getINCOMING_DIR();

    private Uri mVideoUri;
    private Bitmap mImageBitmap;

    private static final String VIDEO_STORAGE_KEY = "viewvideo";
    private static final String PHOTO_PATH_STORAGE_KEY = "currentphotopath";
    private static final String IMAGEVIEW_VISIBILITY_STORAGE_KEY = "imageviewvisibility";
    private static final String VIDEOVIEW_VISIBILITY_STORAGE_KEY = "videoviewvisibility";
    private Uri photoURI;
    Uri videoURI;
    /**
     * Static weak reference so other code can reach the live activity through getInstance without
     * keeping it in memory; onCreate sets it and onDestroy clears it.
     */
    private static WeakReference<TakePhotoActivity> thisWeak = new WeakReference<>(null);
    private static final String BITMAP_STORAGE_KEY = "viewbitmap";
    private long videoId;
    private VideoView mVideoView;
    /**
     * Path of the file for the current capture, used for videos as well as photos; null means no
     * file was prepared, which onActivityResult treats as nothing to delete on cancel.
     */
    private String mCurrentPhotoPath;

    /**
     * Request codes echoed back to onActivityResult; ACTION_TAKE_PHOTO_B has an empty case there,
     * so it goes straight to sendFile.
     */
    private static final int ACTION_TAKE_PHOTO_B = 1;
    private static final int ACTION_TAKE_PHOTO_S = 2;
    private static final int ACTION_TAKE_VIDEO = 3;

    private final static String TAG = TakePhotoActivity.class.getCanonicalName();

    /**
     * The intent data is not read here; the video has already been copied to mCurrentPhotoPath, so
     * this only queues that file for media scanning.
     */
    private void cameraVideoHandle(Intent data) {
        if (mCurrentPhotoPath != null) {
            galleryAddPic();
        }
    }

    /**
     * Creates an empty file named MOV_ plus a yyyyMMdd_HHmmss stamp, an underscore, digits added
     * by createTempFile and .mp4, in the album directory; returns null when
     * ZangiFileUtils.checkFoldersExisting reports false.
     */
    private File creatMoveFile() throws IOException {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = MOV__FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        File imageF = File.createTempFile(imageFileName, MOV_FILE_SUFFIX, albumF);
        return imageF;
    }

    /**
     * Static so it outlives a single instance: set to "photo" or "video" after a successful
     * capture, and reset to "" by sendFile once the file has been handed off.
     */
    private static String afterBackResult = "";

    private void chooseAction() {
        // The length check separates the remembered "photo"/"video" values from the empty string;
        // a remembered value takes precedence over the launching intent's extra.
        if (afterBackResult.length() > 2) {
            if (afterBackResult.equals("photo")) {
                dispatchTakePictureIntent(ACTION_TAKE_PHOTO_S);
            } else if (afterBackResult.equals("video")) {
                dispatchTakeVideoIntent();
            }
        } else {
            // Assumes the launching intent carries extras; if the extra is neither "photo" nor
            // "video", no camera is started.
            Bundle bundle = getIntent().getExtras();
            String actionToPerform = bundle.getString("capture_from_camera");
            if ("photo".equals(actionToPerform)) {
                dispatchTakePictureIntent(ACTION_TAKE_PHOTO_S);
            } else if ("video".equals(actionToPerform)) {
                dispatchTakeVideoIntent();
            }
        }
        if (ImageLoader.getImageCache() != null) {
            ImageLoader.getImageCache().clearCache();
        }
    }

    /**
     * Same naming scheme as creatMoveFile, but with the IMG_ prefix and .jpg suffix; the empty
     * file is created before the camera runs so its path can be passed as the output target.
     */
    private File createImageFile() throws IOException {
        if (!ZangiFileUtils.checkFoldersExisting()) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
        return imageF;
    }

    // Back is ignored while the camera flow is running
    @Override
    public void onBackPressed() {
    }

    /**
     * The bitmap, the video URI and the photo path are read back in onRestoreInstanceState; the
     * two visibility flags are saved but not restored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(BITMAP_STORAGE_KEY, mImageBitmap);
        outState.putParcelable(VIDEO_STORAGE_KEY, mVideoUri);
        outState.putString(PHOTO_PATH_STORAGE_KEY, mCurrentPhotoPath);
        outState.putBoolean(IMAGEVIEW_VISIBILITY_STORAGE_KEY, (mImageBitmap != null));
        outState.putBoolean(VIDEOVIEW_VISIBILITY_STORAGE_KEY, (mVideoUri != null));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageBitmap = savedInstanceState.getParcelable(BITMAP_STORAGE_KEY);
        mVideoUri = savedInstanceState.getParcelable(VIDEO_STORAGE_KEY);
        // The default keeps the current value when the key is absent from the restored bundle.
        mCurrentPhotoPath = savedInstanceState.getString(PHOTO_PATH_STORAGE_KEY, mCurrentPhotoPath);
    }

    /**
     * Reads the newest row of the external image store, ordered by DATE_TAKEN descending, and
     * deletes both the file and its row only if the file exists and was taken less than 10000 ms
     * ago. For example, a photo taken 3 s earlier gives delta 3000 and is removed.
     */
    private void deleteLastPhotoTaken() {
        final String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE};

        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        if (cursor != null) {
            cursor.moveToFirst();
            int pathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int dateTakenColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            String picturePath = cursor.getString(pathColumnIndex);
            long timestampDB = cursor.getLong(dateTakenColumnIndex);
            long delta = System.currentTimeMillis() - timestampDB;
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            Log.i(TAG, "!!!!! Taken delta=" + delta);
            File picture = new File(picturePath);
            if (picture.exists() && delta < 10000) {
                picture.delete();
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, BaseColumns._ID + "=" + id, null);
            }
            cursor.close();
        }
    }

    /**
     * Prepares the output file, starts the camera with the given request code, and leaves
     * mCurrentPhotoPath pointing at the file the camera should fill.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File f = setUpPhotoFile();
            mCurrentPhotoPath = f.getAbsolutePath();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                photoURI = Uri.fromFile(f);
            } else {
                photoURI = FileProvider.getUriForFile(this, "com.voltamovement.org.voltasecurecommunications.provider", f);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        } catch (IOException e) {
            e.printStackTrace();
            mCurrentPhotoPath = null;
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L); // size limit in bytes
        takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        takePictureIntent.putExtra("return-data", true);
        startActivityForResult(takePictureIntent, actionCode);
    }

    /**
     * No output file is given here, so the camera app chooses where to store the video and returns
     * its content URI in the result data, which onActivityResult copies.
     */
    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra("android.intent.extra.videoQuality", 3000);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 131428800L); //video file size limit
        takeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        takeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
        // Disables the activity transition animation for the camera launch.
        overridePendingTransition(0, 0);
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void handleBigCameraPhoto() {

        if (mCurrentPhotoPath != null) {
            galleryAddPic();
        }

    }

    private File getAlbumDir() {
        return new File(mAlbumStorageDir);
    }


    /**
     * Turns a null from createImageFile into an IOException, so dispatchTakePictureIntent handles
     * an unavailable folder in its catch block.
     */
    private File setUpPhotoFile() throws IOException {
        File f = createImageFile();
        if (f == null) {
            throw new IOException("Album folder is not available");
        }
        mCurrentPhotoPath = f.getAbsolutePath();
        return f;
    }

    /**
     * Stores the path before the copy begins; any exception raised here, including from a null
     * file, ends in onActivityResult's catch block, which shows the camera error and finishes.
     */
    private File setUpVideoFile() throws IOException {
        File f = creatMoveFile();
        mCurrentPhotoPath = f.getAbsolutePath();
        return f;
    }

    /**
     * A successful video result is first copied into a local file; then any cancel finishes the
     * activity, and any success is scanned and passed to sendFile. Every exception shows the
     * camera error toast and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {

        try {
            if (requestCode == ACTION_TAKE_VIDEO && resultCode == RESULT_OK) {
                // Copy the recorded video into the album directory
                FileInputStream in = null;
                OutputStream out = null;
                try {
                    // Opens the content URI returned by the camera read-only; data must be
                    // non-null here.
                    AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                    in = videoAsset.createInputStream();
                    File file = setUpVideoFile();
                    out = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in chunks of 1024 bytes until read returns -1 at the end of the
                    // stream.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // Both streams are closed as soon as the copy completes; the finally block
                    // closes them again and ignores errors, which also covers an exception thrown
                    // mid-copy.
                    in.close();
                    out.close();
                    mCurrentPhotoPath = file.getAbsolutePath();

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            // Cancelled with no prepared file: nothing to clean up, so just finish.
            if (resultCode != RESULT_OK && mCurrentPhotoPath == null) {
                finish();
                return;
            }
            File f = new File(mCurrentPhotoPath);
            // Cancelled after a photo file was prepared: the empty file created before launch is
            // deleted so no zero-byte file is left in the directory.
            if (resultCode != RESULT_OK) {
                f.delete();
                mCurrentPhotoPath = null;
                finish();
                return;
            } else {
                Log.i(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath);
                Log.i(TAG, "!!!!!mCurrentPhotoFile length=" + f.length());

                switch (requestCode) {
                    case ACTION_TAKE_PHOTO_B: {
                        break;
                    } // ACTION_TAKE_PHOTO_B

                    case ACTION_TAKE_PHOTO_S: {
                        if (resultCode == RESULT_OK) {

                            // Remembering the kind of capture lets chooseAction start the same
                            // kind of capture again when the activity is created later.
                            afterBackResult = "photo";
                            handleBigCameraPhoto();
                        }
                        break;
                    } // ACTION_TAKE_PHOTO_S

                    case ACTION_TAKE_VIDEO: {
                        if (resultCode == RESULT_OK) {
                            afterBackResult = "video";
                            cameraVideoHandle(data);
                        }
                        break;
                    } // ACTION_TAKE_VIDEO

                    default:
                        break;
                } // switch
            }

            // Reached for every successful request code.
            sendFile(videoId);
        } catch (Exception e) {
            Log.e(TAG, "Error during capture from camera");
            // The application context is used for the toast because this activity finishes right
            // after.
            Toast.makeText(MainApplication.Companion.getMainContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Converts the size to KB by integer division, so 5,242,880 bytes gives 5120. At or below the
     * 4000200 limit, it opens the gallery screen and finishes; above it, an alert is shown and the
     * activity stays open.
     */
    private void sendFile(long videoId) {
        File mFile = new File(mCurrentPhotoPath);
        long fileSize = mFile.length() / 1024;
        if (fileSize <= 4000200L) {
            Bundle bundle = getIntent().getExtras();
            // The destination type comes from the launching intent's extra, not from
            // afterBackResult. A value other than "photo" or "video" opens nothing, but the
            // activity still finishes.
            String actionToPerform = bundle.getString("capture_from_camera");
            if ("photo".equals(actionToPerform)) {
                Bundle b = new Bundle();
                b.putString("TAKEN_MEDIA_PATH", mCurrentPhotoPath);
                // Conversation id and group flag are read from the messaging service's current
                // chat, which must be non-null when a capture completes.
                b.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().getMessagingService().getCurrChat().getConversationJid());
                b.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().getMessagingService().getCurrChat().isGroup());
                getScreenService().openZangiFileGalleryActivity(this, DestinationType.ADD_DESCRIPTION_TO_IMAGE, b);
            } else if ("video".equals(actionToPerform)) {
                Bundle b = new Bundle();
                b.putInt("videoId", (int) videoId);
                b.putString("TAKEN_MEDIA_PATH", mCurrentPhotoPath);
                b.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().getMessagingService().getCurrChat().getConversationJid());
                b.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().getMessagingService().getCurrChat().isGroup());
                getScreenService().openZangiFileGalleryActivity(this, DestinationType.ADD_DESCRIPTION_TO_VIDEO, b);
            }

            afterBackResult = "";
            finish();
        } else {
            AlertDialogUtils.showAlertWithMessage(this, R.string.file_size, false);
        }
    }

    /**
     * Synchronized together with getInstance, so a reader never sees a half-replaced reference.
     */
    public static synchronized void setInstance(TakePhotoActivity instance) {
        thisWeak = new WeakReference<>(instance);
    }

    public static synchronized TakePhotoActivity getInstance() {
        return thisWeak.get();
    }

    /**
     * True when at least one activity resolves the bare action with MATCH_DEFAULT_ONLY.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * The camera is launched at the end of every creation, including recreation from saved state,
     * after the layout is chosen by handedness and the toolbar is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance(this);

        if (OrientationManager.INSTANCE.isLeftHande()) {
            setContentView(R.layout.file_picker_activity_left);
        } else {
            setContentView(R.layout.file_picker_activity);
        }

        int SDK_INT = Build.VERSION.SDK_INT;
        // The toolbar shadow view is hidden only on API 21 and later, and only if the layout
        // contains it.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }

        Toolbar actionToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(actionToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.selected_files);

        mImageBitmap = null;
        mVideoUri = null;
        chooseAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setInstance(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go to the empty onBackPressed; returning false for every key reports them
        // all as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
