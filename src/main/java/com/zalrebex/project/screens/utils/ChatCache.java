/*
 * Keeps chat views in a map keyed by string, each held through a SoftReference so the runtime may
 * reclaim a view under memory pressure. get then returns null for a cleared entry just as for a
 * missing key.
 */
package com.zalrebex.project.screens.utils;

import android.view.View;

import com.zalrebex.project.core.utils.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ChatCache {
	private final static String TAG = ChatCache.class.getCanonicalName();
	/**
	 * Starts with capacity 500; nothing bounds its size, and entries leave only through remove or
	 * evictAll.
	 */
	private HashMap<String, SoftReference<View>> mCache = new HashMap<String, SoftReference<View>>(500) {
    };
    
    public View get(String key) {
        // Entries whose view was collected stay in the map and keep returning null until removed.
        if (mCache.get(key) != null) {
        	Log.i(TAG, "!!!!!ChatCache get from cache=" + key);
            return mCache.get(key).get();
        }
        return null;
    }

    public void put(String key, View bitmap) {
    	mCache.put(key, new SoftReference<View>(bitmap));
    }
    
    public void remove(String key) {
    	mCache.remove(key);
    }
    
    public void evictAll() {
    	mCache.clear();
    }

    private int calculateCacheSize() {
        Log.i(TAG, "Runtime.getRuntime().freeMemory()=" + Runtime.getRuntime().freeMemory());
        Log.i(TAG, "Runtime.getRuntime().totalMemory()=" + Runtime.getRuntime().totalMemory());
        Log.i(TAG, "Runtime.getRuntime().maxMemory()=" + Runtime.getRuntime().maxMemory());
        Log.i(TAG, "CacheSize=" + Math.round(Runtime.getRuntime().maxMemory() / 48576));
        return Math.round(Runtime.getRuntime().maxMemory() / 48576);
    }
}
