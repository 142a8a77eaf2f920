package com.zalrebex.project.screens.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.services.ZangiStickerService;
import com.zalrebex.project.core.utils.CacheManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.interfaces.ImageLoaderCallback;
import com.zalrebex.project.managers.DrawableManager;
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.project.screens.widget.ReplyImageView;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

public abstract class ImageLoader {
	private static final String TAG = "ImageLoader";

	/**
	 * The ImageCache object used to cache and store the images in the UI
	 */
	protected static ImageCache mImageCache;
	
	private static final int FADE_IN_TIME = 100;

	private boolean mFadeInBitmap = true;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected Resources mResources;

	private boolean mCache = true;

	protected Bitmap mLoadingBitmap;

	protected int mImageSize;

	protected final Context mContext;

	protected ImageLoader(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
		mContext = context;
	}
	
	/**
	 * Adds the shared {@link ImageCache} used by all loaders to handle bitmap caching,
	 * if none has been added yet.
	 *
	 * @param fragmentManager The fragment manager to use when dealing with the retained fragment.
	 * @param memCacheSizePercent The cache size as a percent of available memory.
	 */
	public static void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		// The cache is static and shared by all loaders; only the first call's memCacheSizePercent
		// takes effect.
		if (mImageCache == null) {
			mImageCache = ImageCache.getInstance(fragmentManager, memCacheSizePercent);
		}
	}
	
	/**
	 * Calculate an inSampleSize for use in a {@link android.graphics.BitmapFactory.Options} object when decoding
	 * bitmaps using the decode* methods from {@link android.graphics.BitmapFactory}. This implementation starts from
	 * the smaller of the height and width ratios and increases it while the decoded bitmap would still have more
	 * than twice the requested number of pixels.
	 * @param options   An options object with out* params already populated (run through a decode*
	 *                  method with inJustDecodeBounds==true
	 * @param reqWidth  The requested width of the resulting bitmap
	 * @param reqHeight The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		
		// If neither dimension exceeds the request, the image is decoded at full size
		// (inSampleSize 1).
		if(height > reqHeight || width > reqWidth) {
			
			// Calculate ratios of height and width to requested height and width
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);
			
			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			
			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should be more
			// aggressive with sample down the image (=larger inSampleSize)
			
			final float totalPixels = width * height;
			
			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			
			// Grows the sample size until the decoded pixel count is at most twice the requested
			// count. For a 4000x1000 image and a 200x200 request, the ratios are 5 and 20, so the
			// loop starts at 5 and stops at 8, since 4,000,000 / 64 = 62,500 is within the cap of
			// 80,000.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Decode and sample down a bitmap from a file input stream to the requested width and height.
	 * @param fileDescriptor    The file descriptor to read from
	 * @param reqWidth  The requested width of the resulting bitmap
	 * @param reqHeight The requested height of the resulting bitmap
	 * @return A bitmap sampled down from the original with the same aspect ratio
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		
		// First decode with inJustDecodeBounds = true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass only fills outWidth and outHeight and returns no bitmap. The second decode
		// reads the same descriptor with the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}
	
	/**
	 * If the work attached to the ImageView is for different data, it is
	 * canceled and true is returned. If the same data is already being
	 * loaded, false is returned.
	 * @param data
	 * @param imageView
	 * @param resid
	 * @return
	 */
	public static boolean cancelPotentialWork(Object data, View imageView, int resid) {
		
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		
		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			// If bitmapData has not been set
			// or is different from the provided data, or the task was cancelled
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			}
			else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Cancels whatever task is pending on the view, regardless of its data.
	 */
	public static void cancelWork(ImageView imageView, int resid) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}
	
	private static BitmapWorkerTask getBitmapWorkerTask(View imageView) {
		if (imageView != null) {
			// Only an ImageView can carry an AsyncDrawable, so other views never report a pending
			// task.
			if (imageView instanceof ImageView) {
				final Drawable drawable = ((ImageView) imageView).getDrawable();
				if (drawable instanceof AsyncDrawable) {
					final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
					return asyncDrawable.getBitmapWorkerTask();
				}
			}
		}
		return null;
	}

	public static ImageCache getImageCache() {
		return mImageCache;
	}
	
	/**
	 * Get Sticker Service util
	 * 
	 * @return ZangiStickerService
	 */
	protected static ZangiStickerService getZangiStickerService() {
		return Engine.getInstance().getZangiStickerService();
	}
	
	/**
	 * Called when the processing is complete and the final bitmap should be set
	 * on the ImageView.
	 * @param imageView
	 * @param bitmap
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			// Cross-fades from the current drawable, normally the loading placeholder, to the
			// result.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] { imageView.getDrawable(), new BitmapDrawable(mResources, bitmap) });
			td.setCrossFadeEnabled(true);
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		}
		else {
			imageView.setImageBitmap(bitmap);
		}
	}

	public Bitmap getBitmapFormChache(Object data) {
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		
		return bitmap;
	}
	
	public int getImageSize() {
		return mImageSize;
	}
	
	protected abstract Bitmap processBitmap(Object data);
	
	public void loadImage(Object data, View imageView, int drRes, ImageLoaderCallback _callback) {
		if (data == null) {
			if (mLoadingBitmap != null) {
				// Any view here that is not an ImageView is cast to ReplyImageView; other view
				// types throw ClassCastException.
				if (imageView instanceof ImageView) {
					((ImageView) imageView).setImageBitmap(mLoadingBitmap);
				}
				else {
					((ReplyImageView) imageView).setBitmapToView(mLoadingBitmap);
				}
			}
			else {
				if (imageView instanceof ImageView) {
					((ImageView) imageView).setImageResource(drRes);
				}
				else {
					((ReplyImageView) imageView).setBitmapToView(null);
				}
			}
			return;
		}

		Bitmap bitmap = null;
		if (mImageCache != null) {
			// Photo and video entries are keyed by their id in CacheManager, and everything else
			// by String.valueOf(data) in the shared cache. This must match the keys used when
			// storing in doInBackground, or cached bitmaps are never found.
			if (data instanceof PhotoEntry) {
				long id = ((PhotoEntry) data).imageId;
				bitmap = CacheManager.INSTANCE.getBitmapFromMemCache(String.valueOf(id));
			} else if (data instanceof VideoEntry) {
				long id = ((VideoEntry) data).videoId;
				bitmap = CacheManager.INSTANCE.getBitmapFromMemCache(String.valueOf(id));
			} else {
				bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
			}
		}

		if (bitmap != null) {
			if (imageView instanceof ImageView) {
				((ImageView) imageView).setImageBitmap(bitmap);
			}
			else {
				((ReplyImageView) imageView).setBitmapToView(bitmap);
			}
		}
		else if (cancelPotentialWork(data, imageView, drRes)) {
			if (imageView instanceof ImageView) {
				final BitmapWorkerTask task = new BitmapWorkerTask((ImageView) imageView, drRes, _callback);
				// Setting data before execution lets cancelPotentialWork recognise a repeat
				// request for the same data and keep the running task.
				task.data = data;
				// The placeholder drawable is what links the view to its task. getBitmapWorkerTask
				// finds the task through it.
				final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
				((ImageView) imageView).setImageDrawable(asyncDrawable);

				task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), data);
			}
			else {
				((ReplyImageView) imageView).setBitmapToView(null);
			}
		}
	}
	
	public void loadImage(Object data, View imageView, int drRes) {
		loadImage(data, imageView, drRes, null);
	}

	public void loadImage(Object data, ImageView imageView, int drRes, boolean updateCache) {
		if (data == null) {
			if (mLoadingBitmap != null) {
				imageView.setImageBitmap(mLoadingBitmap);
			}
			else {
				imageView.setImageResource(drRes);
			}
			return;
		}

		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}

		// updateCache evicts the entry and discards the hit, forcing a fresh load.
		if (mImageCache != null && updateCache) {
			mImageCache.removeFromCache(String.valueOf(data));
			bitmap = null;
		}
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else if (cancelPotentialWork(data, imageView, drRes)) {
			// This task's data stays null until doInBackground runs, so a repeat request before
			// then cancels it and starts a new one.
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, drRes);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			
			task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), data);
		}
	}
	
	public void loadImage(ProgressBar progressBar, Object data, ImageView imageView, int drRes) {
		if (data == null) {
			if (mLoadingBitmap != null) {
				imageView.setImageBitmap(mLoadingBitmap);
			}
			else {
				imageView.setImageResource(drRes);
			}
			return;
		}

		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else if (cancelPotentialWork(data, imageView, drRes)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, drRes);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
		
			task.executeOnExecutor(MainApplication.Companion.getMainExecutor(), data);
		}
	}
	
	/**
	 * Removes bitmap from cache with specific key
	 *
	 * @param data
	 */
	public void removeFromImageCache(Object data) {
		mImageCache.removeFromCache(String.valueOf(data));
	}

	/**
	 * Sets whether or not to fade in bitmaps when they are loaded.
	 * @param fadeIn
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}
	
	protected void setImageResource(ImageView imageView, int resid) {
		imageView.setImageResource(resid);
	}
	
	public void setLoadingImage(int resId) {
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inTargetDensity = 160;
		mLoadingBitmap = DrawableManager.INSTANCE.getBitmapFromVectorDrawable(mContext, resId);
	}
	
	/**
	 * Pause any ongoing background work. This can be used as a temporary
	 * measure to improve performance, for example while a list is being
	 * scrolled.
	 * <p>
	 * If work is paused, be sure setPauseWork(false) is called again
	 * before your fragment or activity is destroyed, or there is a risk the
	 * background thread will never finish.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Waiting tasks are woken only when work resumes; pausing leaves them blocked in
				// doInBackground.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	protected ImageLoader(Context context, boolean useConfigureSize) {
		this(context, useConfigureSize, true);
	}

	protected ImageLoader(Context context, boolean useConfigureSize, boolean appContext) {
		// A null context falls back to the application's main context.
		if (context == null) {
			this.mContext = MainApplication.Companion.getMainContext();
		} else {
			this.mContext = context;
		}
		mResources = mContext.getResources();
		mCache = useConfigureSize;
	}

	/**
	 * The actual AsyncTask that will asynchronously process the image.
	 */
	class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Object data;
		/**
		 * Weak references keep a pending task from holding the view or callback alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<Integer> imageResid;
		private final Integer imageResidValue;
		private final WeakReference<ImageLoaderCallback> callbackWeakRef;

		public BitmapWorkerTask(ImageView imageView, int resid) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageResidValue = resid;
			imageResid = new WeakReference<Integer>(imageResidValue);
			callbackWeakRef = null;
		}

		public BitmapWorkerTask(ImageView imageView, int resid, ImageLoaderCallback callback) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageResidValue = resid;
			imageResid = new WeakReference<Integer>(imageResidValue);
			callbackWeakRef = new WeakReference<ImageLoaderCallback>(callback);
		}

		/**
		 * Returns the callback only while this task is still the one bound to the view.
		 */
		private ImageLoaderCallback getAttachedCallback() {
			if (callbackWeakRef != null && callbackWeakRef.get() != null) {
				ImageLoaderCallback callback = callbackWeakRef.get();
				
				final BitmapWorkerTask callbackTask = getBitmapWorkerTask(imageViewReference.get());
				if (this == callbackTask) {
					return callback;
				}
			}
			return null;
		}
		
		/**
		 * Returns 0 when no resource is held or the task is no longer bound. 0 means no fallback
		 * image is set.
		 */
		private int getAttachedImageResId() {
			int resId = 0;
			if (imageResid.get() != null) {
				resId = imageResid.get();
				
				final BitmapWorkerTask imageResIdTask = getBitmapWorkerTask(imageViewReference.get());
				if (this == imageResIdTask) {
					return resId;
				}
			}
			return 0;
		}

		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			
			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts the worker thread. The swallowed InterruptedException
				// returns here, and isCancelled() then ends the wait.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					}
					catch (InterruptedException e) {
					}
				}
			}
			
			// If this task has not been cancelled and is still attached to its view,
			// process the bitmap
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(params[0]);
			}
			
			// Loaders built with useConfigureSize false never cache their results.
			if (bitmap != null && mImageCache != null && mCache) {
				Log.i(TAG, "Bitmap added to cache with key = " + dataString);
				if (data instanceof PhotoEntry) {
					long id = ((PhotoEntry) data).imageId;
					CacheManager.INSTANCE.addBitmapToMemoryCache(String.valueOf(id), bitmap);
				} else if (data instanceof VideoEntry) {
					long id = ((VideoEntry) data).videoId;
					CacheManager.INSTANCE.addBitmapToMemoryCache(String.valueOf(id), bitmap);
				} else {
					mImageCache.addBitmapToCache(dataString, bitmap);
				}
			}

			return bitmap;
		}
		
		@Override
		@TargetApi(11)
		protected void onCancelled(Bitmap value) {
			super.onCancelled(value);
			
			synchronized (mPauseWorkLock) {
				// Wakes any task still waiting on the pause lock so it rechecks its cancelled and
				// paused state.
				mPauseWorkLock.notifyAll();
			}
		}
			
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				// A cancelled task never binds its bitmap.
				bitmap = null;
			}
			
			// Null when the view is gone or another task has replaced this one, so stale results
			// are dropped.
			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
			else {
				// A callback, when present and still attached, takes precedence over the fallback
				// resource.
				ImageLoaderCallback callback = getAttachedCallback();
				if (callback != null) {
					callback.onImageNotFound(data);
				}
				else {
					int resId = getAttachedImageResId();
					if (imageView != null && 
							resId != 0 && 
							imageResid.get() != null) {
						setImageResource(imageView, resId);
					}
				}
			}
			
		}
	}
	
	/**
	 * A custom Drawable that will be attached to the imageView while the work is in progress.
	 * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
	 * required, and makes sure that only the last started worker task can bind its result.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The drawable holds the task only weakly, so it does not keep a finished task reachable.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
		
		public AsyncDrawable(Resources res , Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}
		
		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
