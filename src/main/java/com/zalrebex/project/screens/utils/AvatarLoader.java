/*
 * Loads circular contact avatars keyed by contact id as the decode step of an ImageLoader
 * subclass. processBitmap first decodes the contact's looked-up display image URI, sampled to
 * mImageSize and masked to a circle through a bitmap shader. If that yields null, it reads the
 * contact's photo stream from the contacts provider and, as a last try, repeats the URI decode.
 * Either fallback result is then cropped to a circle with an SRC_IN transfer mode. A static
 * getInstance hands out one shared loader.
 */
package com.zalrebex.project.screens.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiContactUtils;

import java.io.IOException;
import java.io.InputStream;

public class AvatarLoader extends ImageLoader {

    private final Context mContext;

    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Shared instance created lazily by getInstance.
     */
    private static AvatarLoader sAvatarLoader;

    /**
     * Creates the loader on the first call only; later calls return that same instance and ignore
     * their arguments.
     */
    public static AvatarLoader getInstance(Context context, int imageSize, int imageResId) {
        if (sAvatarLoader == null) {
            sAvatarLoader = new AvatarLoader(context, imageSize, imageResId);
        }
        return sAvatarLoader;
    }

    public AvatarLoader(Context context, int imageSize, int imageResId) {
        super(context, true, true);
        mContext = context;
        setLoadingImage(imageResId);
    }

    /**
     * Opens the URI read-only, decodes it sampled toward width by height, and paints it through a
     * clamped shader into a same-size ARGB_8888 bitmap, so only the inscribed circle survives. For
     * a 96x96 decode the circle is centred at (48,48) with radius 48, half the width. Returns null
     * when the descriptor is null or any step throws, and the descriptor is closed in finally
     * either way.
     */
    protected Bitmap getContactBitmapImage(Uri displayImageUri, int height, int width) {
        AssetFileDescriptor afd = null;
        try {
            afd = MainApplication.Companion.getMainContext().getContentResolver().openAssetFileDescriptor(displayImageUri, "r");
            if (afd != null) {
                Bitmap bm = decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), width, height);
                Bitmap result = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

                BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setShader(shader);
                Canvas c = new Canvas(result);
                c.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, bm.getWidth() / 2, paint);
                return result;
            }
        } catch (Exception e) {
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Log.i(TAG, e.getMessage(), e);
                }
            }
        }
        return null;
    }

    @Override
    protected void setImageResource(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
    }

    @Override
    public Bitmap processBitmap(Object data) {
        // data must be a boxed Long contact id; any other type throws ClassCastException at this
        // unboxing cast.
        long contactId = (long) data;
        Uri displayImageUri = ZangiContactUtils.getContactLookedUpImageUri(contactId);
        int imageSize = mImageSize;
        Bitmap bitmap = getContactBitmapImage(displayImageUri, imageSize, imageSize);

        // Fallback order: the provider's photo stream first, then a second try of the same URI
        // decode.
        if (bitmap == null) {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(MainApplication.Companion.getMainContext().getContentResolver(),
                    ContentUris.withAppendedId(uri, contactId));
            if (photoDataStream != null) {
                // The stream is decoded at full size with no sampling and is closed right after.
                bitmap = BitmapFactory.decodeStream(photoDataStream);
                try {
                    photoDataStream.close();
                } catch (IOException e) {
                    Log.i(TAG, e.getMessage(), e);
                }
            } else {
                int imageSize1 = mImageSize;
                bitmap = getContactBitmapImage(displayImageUri, imageSize1, imageSize1);
            }
            // Only fallback results reach this crop, because the first URI decode is already
            // circular. An opaque circle is drawn on a transparent canvas, and SRC_IN then keeps
            // only the photo pixels inside it.
            if (bitmap != null) {
                // Crop the photo to a circle
                Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(0xff424242);
                canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);
                bitmap = output;
            }
        }
        return bitmap;
    }
}
