/*
 * Keeps decoded bitmaps in one process-wide in-memory LRU cache keyed by string. The cache is
 * sized at startup from the heap limit, and callers add, read, remove one key or clear all
 * entries.
 */
package com.zalrebex.project.core.utils

import android.graphics.Bitmap

import androidx.collection.LruCache

object CacheManager {
    private val mMemoryCache: LruCache<String, Bitmap>
    private val cacheSize: Int

    init {
        // Sizes are in kilobytes; the cache uses a sixth of the available heap
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        // For example, a 192 MB heap gives 196608 KB and a cache of 32768 KB.
        cacheSize = maxMemory / 6
        mMemoryCache = object : LruCache<String, Bitmap>(cacheSize) {
            // Reports each bitmap in kilobytes so entries are counted in the same unit as
            // cacheSize.
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                return bitmap.byteCount / 1024
            }
        }
    }

    fun addBitmapToMemoryCache(key: String, bitmap: Bitmap) {
        // An existing key is never replaced; call removeFromCache first to store a new bitmap
        // under the same key.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap)
        }
    }

    fun getBitmapFromMemCache(key: String): Bitmap? {
        return mMemoryCache.get(key)
    }

    fun removeAllCache() {
        mMemoryCache.evictAll()
    }

    fun removeFromCache(key: String?) {
        if (key == null) return
        mMemoryCache.remove(key)
    }
}
