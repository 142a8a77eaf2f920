package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zalrebex.project.MainApplication;

import java.io.FileNotFoundException;

public class SquareAvatarLoade extends AvatarLoader {

    public SquareAvatarLoade(Context context, int imageSize, int defaultResource) {
        super(context, imageSize, defaultResource);
    }

    @Override
    public Bitmap getContactBitmapImage(Uri uri, int reusedWidth, int reusedHeight) {
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = MainApplication.Companion.getMainContext().getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor.getFileDescriptor(), reusedHeight, reusedWidth);
        return bitmap;
    }
}
