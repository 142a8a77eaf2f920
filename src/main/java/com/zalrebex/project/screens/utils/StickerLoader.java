/*
 * Loads bundled sticker PNGs from the app assets, picking a folder by screen density, so name "ok"
 * becomes "<density folder>/ok.png". getStickerChanges builds a fixed name-to-identifier map on
 * its first call and returns the same instance afterwards. The bounds helpers and processBitmap
 * all open the same asset path, and each closes its stream through closeStream, which accepts
 * null.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

public class StickerLoader extends ImageLoader {

    /**
     * Stays null until getStickerChanges first runs.
     */
    private TreeMap<String, String> stickerChanges = null;

    public StickerLoader(Context context) {
        super(context, true, false);
        // Enables the inherited fade-in when a decoded sticker replaces the placeholder.
        setImageFadeIn(true);
    }

    /**
     * TreeMap keys are case-sensitive, so "callme" and "callMe" are separate entries that point to
     * the same value.
     */
    public TreeMap<String, String> getStickerChanges() {
        if (stickerChanges == null) {
            stickerChanges = new TreeMap<>();

            stickerChanges.put("yes", "1000_1002");
            stickerChanges.put("zangi", "1000_1004");
            stickerChanges.put("no", "1000_1003");
            stickerChanges.put("sheep", "1000_1036");
            stickerChanges.put("worm_apple", "1000_1011");
            stickerChanges.put("scul", "1000_1013");
            stickerChanges.put("cat", "1000_1042");
            stickerChanges.put("cactoos", "1000_1005");
            stickerChanges.put("iceman", "1000_1037");
            stickerChanges.put("ok", "1000_1000");
            stickerChanges.put("hahaha", "1000_1030");
            stickerChanges.put("wtf", "1000_1024");
            stickerChanges.put("wow", "1000_1001");
            stickerChanges.put("great", "1000_1023");
            stickerChanges.put("of", "1000_1010");
            stickerChanges.put("crash", "1000_1031");
            stickerChanges.put("hello", "1000_1014");
            stickerChanges.put("bye", "1000_1015");
            stickerChanges.put("thanku", "1000_1007");
            stickerChanges.put("callme", "1000_1012");
            stickerChanges.put("callMe", "1000_1012");
            stickerChanges.put("beer", "1000_1039");
            stickerChanges.put("lips", "1000_1018");
            stickerChanges.put("hearts", "1000_1008");
            stickerChanges.put("box", "1000_1026");
            stickerChanges.put("flower_stik", "1000_1044");
            stickerChanges.put("clock", "1000_1029");
            stickerChanges.put("cup", "1000_1028");
        }
        return stickerChanges;
    }

    /**
     * Bounds-only decode of the asset, so only the header is read; returns outHeight.
     */
    public int getStickerHeight(Object data) {
        InputStream istr = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path = ZangiFileUtils.getAssetsDensityName(mContext) + "/" + data.toString() + ".png";
        try {
            istr = MainApplication.Companion.getMainContext().getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(istr, null, options);
        closeStream(istr);
        return options.outHeight;
    }

    /**
     * Same decode as getStickerHeight but returns the Options, giving both width and height from
     * one read.
     */
    public BitmapFactory.Options getStickerSize(Object data) {
        InputStream istr = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path = ZangiFileUtils.getAssetsDensityName(mContext) + "/" + data.toString() + ".png";
        try {
            istr = MainApplication.Companion.getMainContext().getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(istr, null, options);
        closeStream(istr);
        return options;
    }

    /**
     * Full decode on the worker thread; data's toString is the bare sticker name, and ".png" is
     * appended here.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        InputStream istr = null;
        String path = ZangiFileUtils.getAssetsDensityName(mContext) + "/" + data.toString() + ".png";
        try {
            istr = MainApplication.Companion.getMainContext().getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        closeStream(istr);
        return bitmap;
    }

    /**
     * The null guard lets callers close unconditionally even when opening the asset failed; close
     * errors are printed, not thrown.
     */
    private static void closeStream(InputStream istr) {
        if (istr == null) {
            return;
        }
        try {
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
