package com.zalrebex.project.core.utils.contactutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zalrebex.project.core.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Screen-size, file and text helpers.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /** The app's display size in pixels: width, height. */
    public static int[] getSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** The whole screen's size in pixels (system bars included): width, height. */
    public static int[] getRealSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getHeight(Context context) {
        return getSize(context)[1];
    }

    public static int statusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** Width of an alert dialog: nine tenths of the screen's shorter side. */
    public static int getAlertSize(Activity activity) {
        int[] size = getSize(activity);
        return Math.min(size[0], size[1]) * 9 / 10;
    }

    /** True for a non-empty text of digits only. */
    public static boolean isNumber(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    /** The file's bytes, or null when it cannot be read. */
    public static byte[] getByte(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    public static void saveByteesToPath(String path, byte[] bytes) {
        if (path == null || bytes == null) return;
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /** The web links in the text, or null when there are none. */
    public static URLSpan[] getLinks(String text) {
        if (text == null) return null;
        SpannableString spannable = new SpannableString(text);
        if (!Linkify.addLinks(spannable, Linkify.WEB_URLS)) return null;
        return spannable.getSpans(0, spannable.length(), URLSpan.class);
    }
}
