/*
 * Holds decoded bitmaps in an in-memory LRU cache sized as a share of the app's heap. getInstance
 * keeps one ImageCache inside a retained, UI-less fragment, so the same object is returned after
 * the activity is recreated. Sizes throughout are counted in kilobytes, both the cache limit and
 * each bitmap's weight.
 */
package com.zalrebex.project.screens.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrebex.project.Engine;
import com.zalrebex.project.core.utils.Log;

public class ImageCache {

	private static final String TAG = "ImageCache";

	/**
	 * Heap limit in kilobytes, matching the unit used by the LRU cache.
	 */
	static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	static final int CURRENT_CACHE_SIZE = maxMemory / 10;

	/**
	 * Static, so every instance shares it; building a new ImageCache replaces the map and drops
	 * its entries.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Retains its instance across configuration changes, so the object it holds outlives the
	 * activity.
	 */
	public static class RetainFragment extends Fragment {
		private Object mObject;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public void setObject(Object object) {
			mObject = object;
		}

		public Object getObject() {
			return mObject;
		}
	}

	private int memCacheSize;

	private ImageCache(float memCacheSizePercent) {
		init(memCacheSizePercent);
	}

	/**
	 * Returns kilobytes; for percent 0.25 and a 256 MB heap (262144 KB), this is 65536. Values
	 * outside 0.05 to 0.8 throw.
	 */
	public static int calculateMemCacheSize(float percent) {
		if (percent < 0.05f || percent > 0.8f) {
			throw new IllegalArgumentException(
					"setMemCacheSizePercent - percent must be "
							+ "between 0.05 and 0.8 (inclusive)");
		}
		return Math
				.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}

	public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
		RetainFragment mRetainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
		if (mRetainFragment == null) {
			mRetainFragment = new RetainFragment();
			// Allows the commit after state saving, so a lookup during teardown still gets a
			// fragment instead of an exception.
			fm.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
		}
		return mRetainFragment;
	}

	/**
	 * Bytes per row times rows, which counts any row padding.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
        return  bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * The percent only matters on first creation; later calls return the stored cache unchanged.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, float percent) {
		final RetainFragment mRetainFragment = findOrCreateRetainFragment(fragmentManager);
		ImageCache mImageCache = (ImageCache) mRetainFragment.getObject();
		if (mImageCache == null) {
			mImageCache = new ImageCache(percent);
			mRetainFragment.setObject(mImageCache);
		}
		return mImageCache;
	}

	private void init(float percent) {
		memCacheSize = calculateMemCacheSize(percent);
		// Records the computed size in configuration before building the cache.
		Engine.getInstance().getConfigurationService().putInt("IMAGE_CACHE_SIZE", memCacheSize);
		Log.i(TAG, "Image cache size=" + memCacheSize);

        mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size in kilobytes, at least 1
				final int bitmapSize = getBitmapSize(bitmap) / 1024;
				return bitmapSize == 0 ? 1 : bitmapSize;
			}
		};
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if ((data == null) || (bitmap == null)) {
			return;
		}
		// An existing entry for the key is kept, not replaced.
		if ((mMemoryCache != null) && (mMemoryCache.get(data) == null)) {
			mMemoryCache.put(data, bitmap);
			Log.i(TAG, "!!!!!addBitmapToCache mMemoryCache.size =" + mMemoryCache.size());
		}
	}

	public void clearCache() {
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
			Log.i(TAG, "!!!!!Clear Cache, end size=" + mMemoryCache.size());
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		Bitmap memBitmap = null;
		if (mMemoryCache != null) {
			memBitmap = mMemoryCache.get(data);
			if (memBitmap != null) {
				return memBitmap;
			}
		}
		return null;
	}

	public int getMemCacheSize() {
		return memCacheSize;
	}
	
	/**
	 * Does nothing when the cache has not been built yet.
	 */
	public void removeFromCache(String chatId) {
		if (mMemoryCache != null) {
			mMemoryCache.remove(chatId);
		}
	}

}
