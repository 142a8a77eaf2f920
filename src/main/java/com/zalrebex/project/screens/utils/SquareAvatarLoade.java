/*
 * Avatar loader that decodes the image behind a content Uri into a sampled bitmap and returns it
 * uncropped, unlike the circular crop in SmileLoader.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zalrebex.project.MainApplication;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SquareAvatarLoade extends AvatarLoader {

    public SquareAvatarLoade(Context context, int imageSize, int defaultResource) {
        super(context, imageSize, defaultResource);
    }

    @Override
    public Bitmap getContactBitmapImage(Uri uri, int reusedWidth, int reusedHeight) {
        AssetFileDescriptor fileDescriptor = null;
        try {
            // A missing file is logged, and the descriptor stays null, which leads to a null
            // result below.
            fileDescriptor = MainApplication.Companion.getMainContext().getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileDescriptor == null) {
            return null;
        }
        Bitmap bitmap;
        // Decode errors propagate to the caller, but the finally block closes the descriptor first
        // on both success and failure.
        try {
            bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor.getFileDescriptor(), reusedHeight, reusedWidth);
        } finally {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
}
