/*
 * Loads a shared-media thumbnail for the ImageLoader, using the request data's string form as a
 * message id.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.project.Engine;

public class SharedMediaThumbnailLoader extends ImageLoader {
    public SharedMediaThumbnailLoader(Context context) {
        super(context, true, false);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        try {
            // Any exception during the lookup or the thumbnail build yields null instead of
            // propagating.
            return Engine.getInstance().getStorageService().getMessageById(data.toString()).getThumbnail(mContext);
        } catch (Exception e) {
            return null;
        }
    }
}
