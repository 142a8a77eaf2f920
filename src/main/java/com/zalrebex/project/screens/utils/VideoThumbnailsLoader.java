/*
 * Supplies thumbnails for gallery video entries by overriding the ImageLoader decode step with a
 * MediaStore MINI_KIND thumbnail lookup.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;

public class VideoThumbnailsLoader extends ImageLoader {


	public VideoThumbnailsLoader(Context context) {
        super(context, true, false);
        setImageFadeIn(true);
    }

	@Override
	protected Bitmap processBitmap(Object data) {
		// Data must be a VideoEntry; its videoId is the MediaStore video id, and no decode options
		// are passed.
		VideoEntry videoEntry = (VideoEntry) data;
		return MediaStore.Video.Thumbnails.getThumbnail(mContext
				.getContentResolver(), videoEntry.videoId,
				MediaStore.Video.Thumbnails.MINI_KIND, null);
	}

	

}
