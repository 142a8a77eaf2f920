/*
 * Produces square gallery thumbnails for PhotoEntry items as the decode step of an ImageLoader
 * subclass. processBitmap first decodes the whole file and centre-crops it to the gallery item
 * size. If that yields nothing, it falls back to a scaled image of photoSize. When the entry
 * reports a nonzero orientation, the result is then rotated by getOrientation, which reads the
 * EXIF orientation of the MediaStore image with the entry's id. Every decode runs under one
 * per-instance lock, so a loader decodes one photo at a time.
 */
package com.zalrebex.project.screens.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zalrebex.project.bottomPanel.GalleryImageLoader;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;

import java.io.File;
import java.io.IOException;

public class AlbumsThumbnailsLoader extends ImageLoader {
    /**
     * Target size passed to the scaleImage fallback; each constructor sets it once.
     */
    private int photoSize;
    private String TAG = AlbumsThumbnailsLoader.class.getSimpleName();
    /**
     * Monitor that serialises processBitmap calls on this instance.
     */
    private final Object lock = new Object();

    /**
     * Takes photoSize from the shared thumbnail size in ZangiFileUtils.
     */
    public AlbumsThumbnailsLoader(Context context) {
        super(context, true, false);
        this.photoSize = ZangiFileUtils.getThumbnailSize();
        setImageFadeIn(true);
    }

    /**
     * Same as the other constructor, but the fallback size is chosen by the caller.
     */
    public AlbumsThumbnailsLoader(Context context, int thumbnailSize) {
        super(context, true, false);
        this.photoSize = thumbnailSize;
        setImageFadeIn(true);
    }

    /**
     * Returns a copy of the bitmap rotated by 90, 180 or 270 degrees, following the EXIF
     * orientation tag of the file whose MediaStore _ID equals image_id. No matching row gives an
     * unrotated copy, and so does any other tag value. Throws IOException when the EXIF data
     * cannot be read.
     */
    public static Bitmap getOrientation(Context context, Bitmap rotatedBmap, int image_id) throws IOException {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA},
                MediaStore.Images.Media._ID + "=?",
                new String[]{"" + image_id}, null);

        int rotation = 0;

        // The cursor is closed on both branches before the DATA path is handed to ExifInterface.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String path = cursor.getString(0);
            cursor.close();
            ExifInterface ei = new ExifInterface(path);
            rotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } else if (cursor != null) {
            cursor.close();
        }

        Matrix matrix = new Matrix();
        // Only the three pure rotations are handled; mirrored or transposed tags leave the
        // identity matrix.
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }

        // With a 90 or 270 matrix, width and height swap, so a 300x200 input comes back as
        // 200x300; filtering is on.
        Bitmap bmap = Bitmap.createBitmap(rotatedBmap, 0, 0, rotatedBmap.getWidth(), rotatedBmap.getHeight(), matrix, true);
        return bmap;
    }

    @Override
    protected Bitmap processBitmap(Object pathObj) {
        synchronized (lock) {
            PhotoEntry photoEntry = (PhotoEntry) pathObj;
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.outHeight = GalleryImageLoader.Companion.getItemSize(mContext);
                op.outWidth = op.outHeight;
                op.inSampleSize = 1;
                op.inPreferredConfig = Bitmap.Config.RGB_565;
                if (Build.VERSION.SDK_INT < 21) {
                    op.inPurgeable = true;
                    op.inInputShareable = true;
                }
                op.inDither = false;

                Bitmap bm = BitmapFactory.decodeFile(photoEntry.path);
                // extractThumbnail scales and centre-crops the full decode to the square, so a
                // 4000x3000 photo with an item size of 200 becomes a 200x200 crop of its middle.
                bitmap = ThumbnailUtils.extractThumbnail(bm, op.outWidth, op.outHeight);
            } catch (Exception e) {
                // Any failure leaves bitmap null so that the file-based fallback below runs.
                Log.e(TAG + "", "Crashh.....................");
                bitmap = null;
            }

            if (bitmap == null) {
                // The fallback is tried only while the file still exists; an IOException is logged
                // and leaves null.
                File file = new File(photoEntry.path);
                if (file.exists()) {
                    try {
                        bitmap = ZangiFileUtils.scaleImage(photoEntry.path, photoSize);
                    } catch (IOException ex) {
                        Log.e("AlbumsThumbnailsLoader", "Ex = " + ex.toString());
                    }
                }
            }

            // The nonzero orientation only triggers the step, and the angle itself comes from
            // EXIF. If the EXIF read fails, the unrotated bitmap is kept.
            if (bitmap != null && photoEntry.orientation != 0) {
                try {
                    bitmap = getOrientation(mContext, bitmap, photoEntry.imageId);
                } catch (IOException e) {
                    Log.e("AlbumsThumbnailsLoader", "Ex = " + e.toString());
                }
            }

            return bitmap;
        }
    }

}
