/*
 * Shows a chat message's sticker in an ImageView or a ReplyImageView, taking the PNG named by the
 * message info from local storage and asking for a download when it is not there yet. Every entry
 * point runs the same steps in order: a placeholder for null data, then the drawable placeholder,
 * then the download-queue check, then the file check (which requests a download and returns), then
 * the memory cache, and last a BitmapWorkerTask whose background work calls processBitmap with the
 * sticker name. The size helpers decode only image bounds. The loadImage variants use them to size
 * the view, first to the placeholder and then to the sticker file. The loadSticker variants hand
 * the bounds back to the caller.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.screens.widget.ReplyImageView;

import java.io.File;

public class StickerDefaultAmazonLoader extends ImageLoader {

    /**
     * Prefix of the download location; every download call appends the density name from
     * ZangiFileUtils, so the request targets a density-specific bucket.
     */
    private final String DEFAULT_STICKER_BUCKET_NAME = "missdefaultstickers";

    public StickerDefaultAmazonLoader(Context context) {
        super(context, true);
    }

    /**
     * With inJustDecodeBounds set, no pixel memory is allocated; only the header is read, so this
     * is cheap enough to call on the UI path.
     */
    public int getFileStickerHeight(File filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath.getPath(), options);
        return options.outHeight;
    }

    /**
     * Returns the whole Options rather than one number, so callers get outWidth and outHeight from
     * a single bounds decode.
     */
    BitmapFactory.Options getFileStickerSize(File filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath.getPath(), options);
        return options;
    }

    /**
     * Height of the placeholder drawable, used to reserve room in the layout before the sticker
     * file is known.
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
     * The data must be a ZangiMessage; any view that is not an ImageView is cast to
     * ReplyImageView.
     */
    @Override
    public void loadImage(Object data, View imageView, int drRes) {
        // Null data shows the inherited loading bitmap if there is one, otherwise the placeholder,
        // and skips all file and download work.
        if (data == null) {
            if (mLoadingBitmap != null) {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(mLoadingBitmap);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(mLoadingBitmap);
                }
            } else {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageResource(drRes);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            return;
        }

        // Reserves the placeholder's height while the sticker may still be downloading; for
        // example, a 120px-tall drawable gives a 120px row.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = getResourceHeight(drRes);

        if (imageView instanceof ImageView) {
            ((ImageView) imageView).setImageResource(drRes);
        } else {
            ((ReplyImageView) imageView).setBitmapToView(null);
        }

        ZangiMessage msg = (ZangiMessage) data;
        String stickerName = msg.getMsgInfo();
        Bitmap bitmap = null;

        // The lookup name is the message info plus ".png", so info "abc" is searched as "abc.png";
        // the same string is used for the queue check.
        File file = getZangiStickerService().searchDefaultSingleSticker(msg.getMsgInfo() + ".png", mContext);

        // A sticker already queued for download is left on the placeholder, so a rebinding view
        // does not request the same file twice.
        if (getZangiStickerService().IsStickerInDownQueue(msg.getMsgInfo() + ".png")) {
            return;
        }

        // A zero-length file counts as missing, just like an absent one; the download is keyed
        // with the message id and the placeholder stays.
        if (!file.exists() || file.length() == 0) {
            getZangiStickerService().downloadSingleSticker(DEFAULT_STICKER_BUCKET_NAME + ZangiFileUtils.getDensityName(mContext),
                    stickerName.toString() + ".png", msg.getMsgId());
            return;
        }

        // The cache key is the bare sticker name without ".png", matching the value passed to the
        // worker task.
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(stickerName);
        }

        if (bitmap != null) {
            if (imageView instanceof ImageView) {
                ((ImageView) imageView).setImageBitmap(bitmap);
            } else {
                ((ReplyImageView) imageView).setBitmapToView(bitmap);
            }
        } else {

            // cancelPotentialWork returns true when this view has no load already running for the
            // same name. Only an ImageView gets a background task; a ReplyImageView on a cache
            // miss keeps the null bitmap set above.
            if (cancelPotentialWork(stickerName, imageView, drRes)) {
                if (imageView instanceof ImageView) {
                    final BitmapWorkerTask task = new BitmapWorkerTask((ImageView) imageView, drRes);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
                    ((ImageView) imageView).setImageDrawable(asyncDrawable);
                    // The sticker name passed here becomes the data argument of processBitmap on
                    // the worker thread.
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerName);
                }
            }
        }

        // Once the file exists, the view height switches from the placeholder's to the file's; a
        // non-positive bounds result keeps the placeholder height.
        ViewGroup.LayoutParams viewGroup = imageView.getLayoutParams();
        int fileHeight = getFileStickerHeight(file);
        if (fileHeight > 0) {
            viewGroup.height = fileHeight;
        }
    }

    /**
     * Follows the View loadImage flow but leaves layout params alone and returns the file's
     * bounds. It returns null whenever no file is ready: null data, already queued, or a missing
     * or empty file.
     */
    public BitmapFactory.Options loadSticker(Object data, View imageView, int drRes) {
        if (data == null) {
            if (mLoadingBitmap != null) {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(mLoadingBitmap);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(mLoadingBitmap);
                }
            } else {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageResource(drRes);
                } else {
                    ((ReplyImageView) imageView).setBitmapToView(null);
                }
            }
            return null;
        }

        if (imageView instanceof ImageView) {
            ((ImageView) imageView).setImageResource(drRes);
        } else {
            ((ReplyImageView) imageView).setBitmapToView(null);
        }

        ZangiMessage msg = (ZangiMessage) data;
        String stickerName = msg.getMsgInfo();
        Bitmap bitmap = null;

        File file = getZangiStickerService().searchDefaultSingleSticker(msg.getMsgInfo() + ".png", mContext);

        if (getZangiStickerService().IsStickerInDownQueue(msg.getMsgInfo() + ".png")) {
            return null;
        }

        if (!file.exists() || file.length() == 0) {
            getZangiStickerService().downloadSingleSticker(DEFAULT_STICKER_BUCKET_NAME + ZangiFileUtils.getDensityName(mContext),
                    stickerName.toString() + ".png", msg.getMsgId());
            return null;
        }

        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(stickerName);
        }

        if (bitmap != null) {
            if (imageView instanceof ImageView) {
                ((ImageView) imageView).setImageBitmap(bitmap);
            } else {
                ((ReplyImageView) imageView).setBitmapToView(bitmap);
            }
        } else {

            if (cancelPotentialWork(stickerName, imageView, drRes)) {
                if (imageView instanceof ImageView) {
                    final BitmapWorkerTask task = new BitmapWorkerTask((ImageView) imageView, drRes);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
                    ((ImageView) imageView).setImageDrawable(asyncDrawable);
                    task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerName);
                }
            }
        }
        // Bounds come straight from the file, so they are available even while the bitmap decode
        // is still pending on the executor.
        return getFileStickerSize(file);
    }

    /**
     * Runs off the UI thread with the plain sticker name; it returns null when the lookup gives no
     * file, and decodeFile also yields null for an unreadable image.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        File file = getZangiStickerService().searchDefaultSingleSticker(data.toString() + ".png", mContext);
        if (file == null) {
            return null;
        }
        String absoluteFile = file.getAbsolutePath();
        return BitmapFactory.decodeFile(absoluteFile);
    }

    /**
     * ImageView-only variant that also drives an optional progress bar and honours the message's
     * download flag.
     */
    public BitmapFactory.Options loadSticker(ProgressBar progressBar, Object data, ImageView imageView, int drRes) {
        if (data == null) {
            if (mLoadingBitmap != null) {
                imageView.setImageBitmap(mLoadingBitmap);
            } else {
                imageView.setImageResource(drRes);
            }
            return null;
        }

        // The bar stays visible on every early return, so it keeps showing while a download is
        // queued or requested.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        imageView.setImageResource(drRes);

        ZangiMessage msg = (ZangiMessage) data;
        String stickerName = msg.getMsgInfo();
        Bitmap bitmap = null;

        File file = getZangiStickerService().searchDefaultSingleSticker(msg.getMsgInfo() + ".png", mContext);

        if (getZangiStickerService().IsStickerInDownQueue(msg.getMsgInfo() + ".png")) {
            return null;
        }

        // The message flag forces a fresh download even when a local file is already present.
        if (msg.isNeedToDownload()) {
            getZangiStickerService().downloadSingleSticker(DEFAULT_STICKER_BUCKET_NAME + ZangiFileUtils.getDensityName(mContext),
                    stickerName.toString() + ".png", msg.getMsgId());
            return null;
        }

        // Only existence is checked here, so an empty file goes on to the cache and decode steps
        // instead of being downloaded again.
        if (!file.exists()) {
            getZangiStickerService().downloadSingleSticker(DEFAULT_STICKER_BUCKET_NAME + ZangiFileUtils.getDensityName(mContext),
                    stickerName.toString() + ".png", msg.getMsgId());
            return null;
        }

        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(stickerName);
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {

            if (cancelPotentialWork(stickerName, imageView, drRes)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, drRes);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerName);
            }
        }
        // Hidden once a cached bitmap is applied or a task is started, not when the background
        // decode finishes.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        return getFileStickerSize(file);
    }

    /**
     * Combines the progress-bar handling of the loadSticker variant above with the height
     * adjustment of the View loadImage.
     */
    @Override
    public void loadImage(ProgressBar progressBar, Object data, ImageView imageView, int drRes) {
        if (data == null) {
            if (mLoadingBitmap != null) {
                imageView.setImageBitmap(mLoadingBitmap);
            } else {
                imageView.setImageResource(drRes);
            }
            return;
        }

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        // Placeholder height first, as in the View overload, so the layout does not jump while the
        // file is fetched.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = getResourceHeight(drRes);

        imageView.setImageResource(drRes);
        ZangiMessage msg = (ZangiMessage) data;
        String stickerName = msg.getMsgInfo();
        Bitmap bitmap = null;

        File file = getZangiStickerService().searchDefaultSingleSticker(msg.getMsgInfo() + ".png", mContext);

        if (getZangiStickerService().IsStickerInDownQueue(msg.getMsgInfo() + ".png")) {
            return;
        }

        if (msg.isNeedToDownload()) {
            getZangiStickerService().downloadSingleSticker(DEFAULT_STICKER_BUCKET_NAME + ZangiFileUtils.getDensityName(mContext),
                    stickerName.toString() + ".png", msg.getMsgId());
            return;
        }

        if (!file.exists()) {
            getZangiStickerService().downloadSingleSticker(DEFAULT_STICKER_BUCKET_NAME + ZangiFileUtils.getDensityName(mContext),
                    stickerName.toString() + ".png", msg.getMsgId());
            return;
        }

        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(stickerName);
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {

            if (cancelPotentialWork(stickerName, imageView, drRes)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, drRes);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), stickerName);
            }
        }
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        ViewGroup.LayoutParams viewGroup = imageView.getLayoutParams();
        // The final height comes from the file bounds, assigned here without a positivity check.
        viewGroup.height = getFileStickerHeight(file);
    }
}
