/*
 * Shows market stickers carried by chat messages, downloading them when they are not yet on disk.
 * Each load method turns the message info into sticker market data and looks up the sticker file.
 * It then stops while a download is queued, requests a download when the file is missing or empty,
 * or else shows the memory-cached bitmap or starts a BitmapWorkerTask whose data goes back through
 * processBitmap. Sizes come from file or resource headers read with inJustDecodeBounds, so no
 * pixels are decoded for them. The variants differ in whether they set the view height, drive a
 * progress bar, check in-process state or accept ReplyImageView.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.widget.ReplyImageView;

import java.io.File;

/**
 * Reuses ImageLoader's memory cache, loading bitmap, resources and worker tasks; every cache and
 * task key here is the sticker's getStickName(true).
 */
public class StickerMarketLoader extends ImageLoader {

    public StickerMarketLoader(Context context) {
        super(context, true, false);
        setImageFadeIn(true);
    }

    @Override
    public void loadImage(ProgressBar progerss, Object data, ImageView imageView, int defResId) {
        Bitmap bitmap;
        // With no message there is nothing to resolve, so the loading bitmap (or the default
        // resource if none) is shown and the progress bar is left untouched.
        if (data == null) {
            if (mLoadingBitmap != null) {
                imageView.setImageBitmap(mLoadingBitmap);
            } else {
                imageView.setImageResource(defResId);
            }
            return;
        } else {
            // The bar is hidden again only on the on-disk path below, so after the queued,
            // in-process and download returns it stays visible.
            if (progerss != null)
                progerss.setVisibility(View.VISIBLE);
        }

        // The row first takes the default resource's height, then is resized to the sticker file's
        // height once the file is found on disk.
        imageView.getLayoutParams().height = getResourceHeight(defResId);
        imageView.setImageResource(defResId);

        // Data must be a ZangiMessage; any other non-null type throws ClassCastException here.
        ZangiMessage m = (ZangiMessage) data;

        String info = m.getMsgInfo();

        ZangiStickerServiceImpl.StickerMarketData stickerMarketData = getZangiStickerService().getStickerDataFromInfo(info);
        File stick = getZangiStickerService().searchSingleSticker(stickerMarketData.getStickName(true), mContext);
        boolean downloading = false;

        // An existing but zero-length file counts as missing, so it also leads to a download.
        if (!stick.exists() || stick.length() == 0) {
            downloading = true;
        }

        // A sticker already in the download queue gets no new request, and the view keeps its
        // placeholder.
        boolean isDownQueue = getZangiStickerService().IsStickerInDownQueue(stickerMarketData.getStickName(true));
        if (isDownQueue) {
            return;
        }

        // The in-process key is the bucket name joined with the screen density name, the same key
        // the download request below uses.
        if (getZangiStickerService().isSticlerInProcess(stickerMarketData.getBuckName() + ZangiFileUtils.getDensityName(mContext), stickerMarketData.getStickName(true))) {
            return;
        }

        if (downloading) {

            // The request carries the message id, and this method does not touch the view after
            // asking.
            getZangiStickerService().downloadSingleSticker(stickerMarketData.getBuckName() + ZangiFileUtils.getDensityName(mContext), stickerMarketData.getStickName(true), m.getMsgId());

        } else {
            bitmap = null;
            if (mImageCache != null) {
                bitmap = mImageCache.getBitmapFromMemCache(stickerMarketData.getStickName(true));
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (cancelPotentialWork(stickerMarketData.getStickName(true), imageView, defResId)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defResId);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(mResources, mLoadingBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerMarketData.getStickName(true));
            }
            if (progerss != null) {
                progerss.setVisibility(View.GONE);
            }
            // Unlike the View overload, the header height is applied without a positivity check.
            imageView.getLayoutParams().height = getFileStickerHeight(stick);
        }
    }

    /**
     * Returns the on-disk file's bounds (outWidth, outHeight) so the caller can size the view. It
     * gives null for null data, a queued or in-process sticker, or a started download, and it
     * never sets the height itself.
     */
    public BitmapFactory.Options loadSticker(ProgressBar progerss, Object data, ImageView imageView, int defResId) {
        Bitmap bitmap;
        if (data == null) {
            if (mLoadingBitmap != null) {
                imageView.setImageBitmap(mLoadingBitmap);
            } else {
                imageView.setImageResource(defResId);
            }
            return null;
        } else {
            if (progerss != null)
                progerss.setVisibility(View.VISIBLE);
        }

        imageView.setImageResource(defResId);

        ZangiMessage m = (ZangiMessage) data;

        String info = m.getMsgInfo();

        ZangiStickerServiceImpl.StickerMarketData stickerMarketData = getZangiStickerService().getStickerDataFromInfo(info);
        File stick = getZangiStickerService().searchSingleSticker(stickerMarketData.getStickName(true), mContext);
        boolean downloading = false;

        if (!stick.exists() || stick.length() == 0) {
            downloading = true;
        }

        boolean isDownQueue = getZangiStickerService().IsStickerInDownQueue(stickerMarketData.getStickName(true));
        if (isDownQueue) {
            return null;
        }

        if (getZangiStickerService().isSticlerInProcess(stickerMarketData.getBuckName() + ZangiFileUtils.getDensityName(mContext), stickerMarketData.getStickName(true))) {
            return null;
        }

        if (downloading) {

            getZangiStickerService().downloadSingleSticker(stickerMarketData.getBuckName() + ZangiFileUtils.getDensityName(mContext), stickerMarketData.getStickName(true), m.getMsgId());

        } else {
            bitmap = null;
            if (mImageCache != null) {
                bitmap = mImageCache.getBitmapFromMemCache(stickerMarketData.getStickName(true));
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (cancelPotentialWork(stickerMarketData.getStickName(true), imageView, defResId)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, defResId);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(mResources, mLoadingBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerMarketData.getStickName(true));
            }
            if (progerss != null) {
                progerss.setVisibility(View.GONE);
            }
            // The size is returned even while the bitmap is still being decoded by the task.
            return getFileStickerSize(stick);
        }

        // Reached only after a download has been requested.
        return null;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // Data is the stick name passed to task execution. A null file yields a null bitmap.
        File f = getZangiStickerService().searchSingleSticker(data.toString(), mContext);
        if (f == null) {
            return null;
        }
        // The whole file is decoded at full size, with no sampling options.
        Bitmap decodeFile = BitmapFactory.decodeFile(f.getAbsolutePath());
        return decodeFile;
    }

    /**
     * inJustDecodeBounds reads only the image header, so no bitmap is allocated and only outHeight
     * is filled.
     */
    public int getFileStickerHeight(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outHeight;
    }

    /**
     * Same header read as getFileStickerHeight, but returns the Options so both outWidth and
     * outHeight are available.
     */
    public BitmapFactory.Options getFileStickerSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * Header-only read of a drawable resource, used for the placeholder height.
     */
    public int getResourceHeight(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resId, options);
        return options.outHeight;
    }

    public BitmapFactory.Options getResourceSize(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(), resId, options);
        return options;
    }


    /**
     * Accepts an ImageView or a ReplyImageView; any other View is cast to ReplyImageView and
     * throws. With null data a ReplyImageView gets the loading bitmap or null.
     */
    public BitmapFactory.Options loadSticker(Object data, View imageView, int defResId) {
        Bitmap bitmap;
        if (data == null) {
            if (mLoadingBitmap != null) {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(mLoadingBitmap);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(mLoadingBitmap);
                }
            } else {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageResource(defResId);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            return null;
        }

        // Tested once so the branches below do not repeat the instanceof check.
        boolean isImageView = imageView instanceof ImageView;

        if (isImageView) {
            ((ImageView) imageView).setImageResource(defResId);
        } else {
            ((ReplyImageView) imageView).setBitmapToView(null);
        }

        ZangiMessage m = (ZangiMessage) data;

        String info = m.getMsgInfo();

        ZangiStickerServiceImpl.StickerMarketData stickerMarketData = getZangiStickerService().getStickerDataFromInfo(info);
        File stick = getZangiStickerService().searchSingleSticker(stickerMarketData.getStickName(true), mContext);

        boolean isDownQueue = getZangiStickerService().IsStickerInDownQueue(stickerMarketData.getStickName(true));
        if (isDownQueue) {
            return null;
        }

        // Here an absent or empty file starts a download. There is no in-process check,
        // unlike the ProgressBar variants.
        if (!stick.exists() || stick.length() == 0) {
            getZangiStickerService().downloadSingleSticker(stickerMarketData.getBuckName() + ZangiFileUtils.getDensityName(mContext), stickerMarketData.getStickName(true), m.getMsgId());
        } else {
            bitmap = null;
            if (mImageCache != null) {
                bitmap = mImageCache.getBitmapFromMemCache(stickerMarketData.getStickName(true));
            }
            if (bitmap != null) {
                if (isImageView) {
                    ((ImageView) imageView).setImageBitmap(bitmap);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(bitmap);
                }
            } else if (cancelPotentialWork(stickerMarketData.getStickName(true), imageView, defResId)) {
                // Only an ImageView gets an asynchronous decode; a ReplyImageView is cleared
                // instead, so it shows the sticker only when the bitmap is already in the memory
                // cache.
                if (isImageView) {
                    BitmapWorkerTask task = new BitmapWorkerTask((ImageView) imageView, defResId);
                    AsyncDrawable asyncDrawable =
                            new AsyncDrawable(mResources, mLoadingBitmap, task);
                    ((ImageView) imageView).setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerMarketData.getStickName(true));
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            // As in the ProgressBar overload, the size is returned while any decode may still be
            // running.
            return getFileStickerSize(stick);
        }

        return null;
    }

    /**
     * View counterpart of the ProgressBar loadImage without a progress bar or in-process check; it
     * sets the placeholder height for both view types.
     */
    @Override
    public void loadImage(Object data, View imageView, int defResId) {
        Bitmap bitmap;
        if (data == null) {
            if (mLoadingBitmap != null) {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(mLoadingBitmap);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(mLoadingBitmap);
                }
            } else {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageResource(defResId);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            return;
        }
        // Assumes the view already has layout params; it is given the default resource height
        // until the file height is known.
        imageView.getLayoutParams().height = getResourceHeight(defResId);

        boolean isImageView = imageView instanceof ImageView;

        if (isImageView) {
            ((ImageView) imageView).setImageResource(defResId);
        } else {
            ((ReplyImageView) imageView).setBitmapToView(null);
        }

        ZangiMessage m = (ZangiMessage) data;

        String info = m.getMsgInfo();

        ZangiStickerServiceImpl.StickerMarketData stickerMarketData = getZangiStickerService().getStickerDataFromInfo(info);
        File stick = getZangiStickerService().searchSingleSticker(stickerMarketData.getStickName(true), mContext);

        boolean isDownQueue = getZangiStickerService().IsStickerInDownQueue(stickerMarketData.getStickName(true));
        if (isDownQueue) {
            return;
        }

        // A missing or empty file leads straight to a download request, with no in-process check.
        if (!stick.exists() || stick.length() == 0) {
            getZangiStickerService().downloadSingleSticker(stickerMarketData.getBuckName() + ZangiFileUtils.getDensityName(mContext), stickerMarketData.getStickName(true), m.getMsgId());
        } else {
            bitmap = null;
            if (mImageCache != null) {
                bitmap = mImageCache.getBitmapFromMemCache(stickerMarketData.getStickName(true));
            }
            if (bitmap != null) {
                if (isImageView) {
                    ((ImageView) imageView).setImageBitmap(bitmap);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(bitmap);
                }
            } else if (cancelPotentialWork(stickerMarketData.getStickName(true), imageView, defResId)) {
                if (isImageView) {
                    BitmapWorkerTask task = new BitmapWorkerTask((ImageView) imageView, defResId);
                    AsyncDrawable asyncDrawable =
                            new AsyncDrawable(mResources, mLoadingBitmap, task);
                    ((ImageView) imageView).setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerMarketData.getStickName(true));
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            int fileHeight = getFileStickerHeight(stick);
            // A header that cannot be read yields a non-positive height, so in that case the
            // placeholder height from the default resource is kept.
            if (fileHeight > 0) {
                imageView.getLayoutParams().height = fileHeight;
            }
        }

    }

}
