/*
 * Decode step of a loader that scales the image at a String file path to the shared thumbnail
 * size, returning null when scaling throws IOException.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.IOException;

public class BackgroundLoader extends ImageLoader {

    public BackgroundLoader(Context context) {
        super(context, true, true);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        try {
            // data must be a String path.
            return ZangiFileUtils.scaleImage((String) data, ZangiFileUtils.getThumbnailSize());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
