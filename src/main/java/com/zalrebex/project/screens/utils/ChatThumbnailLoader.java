/*
 * Produces chat image thumbnails for a message id. processBitmap prefers a JPEG named after the id
 * in the temp directory, and otherwise asks the storage service for the message's thumbnail. Above
 * API 19 the bitmap is returned as decoded. On older levels it goes through getRoundedBitmap with
 * the landscape and portrait frame sizes from the constructor and the corner radius. The latest
 * result is also kept in a field read by getBitmap.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.PathManager;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.utils.ProjectUtils;

import java.io.File;

public class ChatThumbnailLoader extends ImageLoader {

    private final int horizontaImageWidth;
    private final int horizontaImageHeight;
    private final int verticalImageWidth;
    private final int verticalImageHeight;

    private int roundPx;
    /**
     * Latest processBitmap result, overwritten on every call and exposed by getBitmap.
     */
    private Bitmap bitmap;

    public ChatThumbnailLoader(Context context) {
        super(context, true, true);
        int[] dimension = ProjectUtils.getScreenWithAndHeigth();
        // Frames come from the shorter screen side: landscape is 75% wide with an 11/16 height,
        // portrait 56% wide with a 16/12 height. Integer division runs first, so a 1080 side gives
        // a landscape 810 by 50*11=550 and a portrait 604 by 50*16=800.
        horizontaImageWidth = 75 * Math.min(dimension[0], dimension[1]) / 100;
        horizontaImageHeight = horizontaImageWidth / 16 * 11;
        verticalImageWidth = 56 * Math.min(dimension[0], dimension[1]) / 100;
        verticalImageHeight = verticalImageWidth / 12 * 16;
        roundPx = context.getResources().getDimensionPixelOffset(R.dimen.corner_radius);

    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected Bitmap processBitmap(Object data) {

        String id = (String) data;

        // The path is the temp directory string joined directly with the id and ".jpg".
        File file = new File(PathManager.INSTANCE.getTEMP_DIR() + id + ".jpg");
        if (Build.VERSION.SDK_INT > 19) {
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes bounds only, so checkFileSizeAndHeap can judge the dimensions before a
                // full decode; if it refuses, null is returned.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (ZangiFileUtils.checkFileSizeAndHeap(options)) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                } else {
                    bitmap = null;
                }
                return bitmap;
            } else {
                // Without a temp file the thumbnail comes from the stored message, and an unknown
                // id yields null.
                ZangiMessage msg = ZangiEngine.getInstance().getStorageService().getMessageById(id);
                if (msg != null) {
                    bitmap = msg.getThumbnail(mContext);
                } else {
                    bitmap = null;
                }

                return bitmap;
            }

        } else {
            // The older path decodes without the heap check and rounds the result to the computed
            // frames.
            if (file.exists()) {
                Bitmap tmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                bitmap = ZangiFileUtils.getRoundedBitmap(tmp, horizontaImageWidth, horizontaImageHeight, verticalImageWidth, verticalImageHeight, roundPx);
                return bitmap;
            } else {
                ZangiMessage msg = ZangiEngine.getInstance().getStorageService().getMessageById(id);
                if (msg != null) {
                    bitmap = ZangiFileUtils.getRoundedBitmap(msg.getThumbnail(mContext), horizontaImageWidth, horizontaImageHeight, verticalImageWidth, verticalImageHeight, roundPx);
                } else {
                    bitmap = null;
                }

                return bitmap;
            }
        }
    }
}
