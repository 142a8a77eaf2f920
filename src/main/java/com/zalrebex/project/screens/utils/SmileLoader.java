/*
 * Image loader for smiley images. processBitmap decodes a drawable resource id.
 * getContactBitmapImage decodes the image behind a content Uri and crops it to a circle.
 * setImageResource puts a resource id straight onto the view.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.widget.ImageView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.utils.Log;

public class SmileLoader extends ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();
    private static SmileLoader sAvatarLoader;
    private final Context mContext;

    public SmileLoader(Context context) {
        super(context, true, true);
        mContext = context;
    }

    /**
     * Decodes a sampled bitmap from the Uri through the app's content resolver, then paints it
     * through a shader into a new ARGB_8888 bitmap of the same size. Pixels outside the circle
     * therefore stay transparent. Any exception or a null descriptor yields null.
     */
    protected Bitmap getContactBitmapImage(Uri uri, int reusedWidth, int reusedHeight) {
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = MainApplication.Companion.getMainContext().getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fileDescriptor != null) {
                Bitmap bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor.getFileDescriptor(), reusedHeight, reusedWidth);
                final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
                BitmapShader shader;
                shader = new BitmapShader(bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setShader(shader);
                Canvas c = new Canvas(output);
                // Radius is half the shorter side. A 120x80 bitmap gets a circle of radius 40 centred at
                // (60, 40), so the circle fits inside the bitmap.
                c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2, paint);
                return output;
            }
        } catch (Exception e) {

        } finally {
            // Runs on every path, including after a successful return, and close errors are
            // ignored.
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    @Override
    public Bitmap processBitmap(Object data) {
        Bitmap bm = null;
        try {
            // data must be an Integer resource id. Any other type throws ClassCastException, which
            // is logged and gives null; a resource that cannot be decoded also gives null.
            bm = BitmapFactory.decodeResource(mContext.getResources(), (Integer) data);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return bm;
    }

    @Override
    protected void setImageResource(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
    }
}
