// Stand-in for android-crop (com.soundcloud.android:android-crop): the served 1.0.1 takes the
// pre-androidx Fragment and needs an unserved support library. This one opens no crop screen: it
// crops the middle of the image (a square with asSquare) into the output file and hands the
// usual result (REQUEST_CROP, RESULT_OK or RESULT_ERROR) back to the caller on the main thread.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Crop {
    public static final int REQUEST_CROP = 6709;
    public static final int RESULT_ERROR = 404;

    private final Uri source, output;
    private boolean square;

    private Crop(Uri source, Uri output) { this.source = source; this.output = output; }

    public static Crop of(Uri source, Uri output) { return new Crop(source, output); }

    public Crop asSquare() { square = true; return this; }

    public static Uri getOutput(Intent result) { return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT); }

    public void start(Context context, Fragment fragment) {
        int code = crop(context);
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(REQUEST_CROP, code, result()));
    }

    public void start(Activity activity, int requestCode) {
        int code = crop(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            try { // Activity.onActivityResult is protected, as the crop screen's result would reach it.
                java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, code, result());
            } catch (ReflectiveOperationException ignored) {
            }
        });
    }

    private Intent result() { return new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output); }

    private int crop(Context context) {
        // a file uri is read and written as a file (the host's content resolver cannot close file descriptors)
        try (InputStream in = "file".equals(source.getScheme()) ? new FileInputStream(source.getPath()) : context.getContentResolver().openInputStream(source)) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) return RESULT_ERROR;
            if (square) {
                int s = Math.min(b.getWidth(), b.getHeight());
                b = Bitmap.createBitmap(b, (b.getWidth() - s) / 2, (b.getHeight() - s) / 2, s, s);
            }
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath()) : context.getContentResolver().openOutputStream(output)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return Activity.RESULT_OK;
        } catch (Exception e) {
            return RESULT_ERROR;
        }
    }
}
