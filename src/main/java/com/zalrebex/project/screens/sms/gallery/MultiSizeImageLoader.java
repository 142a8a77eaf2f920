/*
 * An ImageLoader subclass whose processBitmap turns a MultySizeImageObj request into a bitmap
 * scaled from the file path. Any other input, or a failed read, gives null.
 */
package com.zalrebex.project.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.sms.gallery.model.MultySizeImageObj;
import com.zalrebex.project.screens.utils.ImageLoader;

import java.io.IOException;

public class MultiSizeImageLoader extends ImageLoader {

    public MultiSizeImageLoader(Context context, boolean cacheable) {
        super(context, cacheable);
    }

    public MultiSizeImageLoader(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object _data) {
        Bitmap image = null;

        if (_data instanceof MultySizeImageObj) {
            MultySizeImageObj obj = (MultySizeImageObj)_data;
            if (null != obj) {
                try {
                    // The larger of width and height is the scale target, so a 200 by 150 request
                    // scales to 200. An IOException leaves the image null.
                    image = ZangiFileUtils.scaleImage(obj.getImagePath(), Math.max(obj.getWidth(), obj.getHeight()));
                } catch (IOException e) {

                }
            }
        }

        return image;
    }
}
