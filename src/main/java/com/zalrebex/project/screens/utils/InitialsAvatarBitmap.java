/*
 * Draws square avatar tiles with initials. Each public draw method binds one shared Canvas to a
 * new RGB_565 bitmap and fills it with a theme background from getColor. It then centres one or
 * two characters with a shared TextPaint, whose colour usually comes from pickColor. The
 * constructor loads the colour list, picks the font and tile sizes for the favourites or thumbnail
 * variant, and stores the colour count in a static field that pickColor and the random-colour path
 * read. The canvas, paint, bounds rect and char buffer are fields reused by every call, so state
 * such as the paint colour or the second char slot carries over from one call into the next.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;
import com.zalrebex.project.managers.DrawableManager;

public class InitialsAvatarBitmap {

    /**
     * Shared by all draw methods. Because the constructor sets CENTER alignment, the x passed to
     * drawText is the horizontal centre of the text.
     */
    private final TextPaint mPaint = new TextPaint();
    private final Rect mBounds = new Rect();
    private final Canvas mCanvas = new Canvas();
    /**
     * Reused buffer for the one or two initials. Slot 1 keeps whatever an earlier call stored
     * until it is overwritten.
     */
    private final char[] mFirstChar = new char[2];
    private final TypedArray mColors;
    private final int mTileLetterFontSize;
    private final int mTileSize;
    private final Bitmap mDefaultBitmap;
    /**
     * Static, so every instance sees the colour count of the most recently constructed instance.
     * pickColor divides by it and the -1 random-id path scales by it.
     */
    private static int numOfTitleColors;

    private final int backGroundColor;

    public InitialsAvatarBitmap(Context context,boolean isFavorites) {
        Resources res = context.getResources();
        mPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        backGroundColor = res.getColor(R.color.avatar_icon_background_color);

        mColors = res.obtainTypedArray(R.array.letter_tile_colors);
        numOfTitleColors = mColors.length();
        // Favourites use the full tile and font dimensions, anything else uses the thumbnail ones.
        // mTileSize only sizes the bitmap of getLetterTile(String, String, long), while
        // mTileLetterFontSize is the text size everywhere except getLetterBitmap.
        if(isFavorites) {
            mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
            mTileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        }else {
            mTileLetterFontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size_tumb);
            mTileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size_tumb);
        }
        mDefaultBitmap = DrawableManager.INSTANCE.getBitmapFromVectorDrawable(context, R.drawable.ic_default_contact_avatar);
    }

    /**
     * Picks the tile background from configuration. While SYSTEM_COLOR_ENABLE is on (default
     * true), the stored SYSTEM_COLOR_MODE decides, but it is read only on Android 9 and later, so
     * older devices get the light colour in that branch. Otherwise DARK_MODE_ENABLE (default
     * false) chooses between dark and light. Colours are resolved through the application's main
     * context on each call.
     */
    private int getColor() {
        if(ZangiConfigurationService.getInstance().getBoolean("SYSTEM_COLOR_ENABLE", true)) {
            int mode = Configuration.UI_MODE_NIGHT_NO;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mode = ZangiConfigurationService.getInstance().getInt("SYSTEM_COLOR_MODE", Configuration.UI_MODE_NIGHT_NO);
            }
            int color = ContextCompat.getColor(MainApplication.Companion.getMainContext(), R.color.avatar_icon_background_color);
            // Only the exact UI_MODE_NIGHT_YES value switches to the dark colour; any other stored
            // value keeps the light one.
            if(mode == Configuration.UI_MODE_NIGHT_YES) {
                color = ContextCompat.getColor(MainApplication.Companion.getMainContext(), R.color.avatar_icon_background_color_with_dark);
            }
            return color;
        }
        boolean isDark = ZangiConfigurationService.getInstance().getBoolean("DARK_MODE_ENABLE", false);
        if(isDark) {
            return ContextCompat.getColor(MainApplication.Companion.getMainContext(), R.color.avatar_icon_background_color_with_dark);
        }
        return ContextCompat.getColor(MainApplication.Companion.getMainContext(), R.color.avatar_icon_background_color);
    }

    /**
     * Works like getLetterTile(String, long, int), with two differences: the bitmap is bitmapSize
     * square while tileSize sets the text size in pixels, and the letters keep their original
     * case. Returns null for an empty name, after the background has already been drawn into the
     * unused bitmap; a null name throws.
     */
    public Bitmap getLetterBitmap(String displayName, long extId, int tileSize, int bitmapSize) {
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.RGB_565);
        String letters = "";
        // Takes up to the first two chars: "Anna" gives "An", "A" gives "A", and "" leaves letters
        // empty so the method returns null.
        if (displayName.length() > 1) {
            letters = displayName.substring(0, 2);
        } else if (displayName.length() == 1) {
            letters = displayName.substring(0, 1);
        }

        final Canvas c = mCanvas;
        // The canvas is shared, so its filter and target bitmap are set again on every call before
        // drawing.
        c.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        c.setBitmap(bitmap);
        //Draw background color
        if (extId == -1)
            extId = Double.valueOf(Math.random() * numOfTitleColors).longValue();
        // Math.random() is scaled by the colour count, so the line above turns -1 into a random
        // tile colour index.
        int color = getColor();
        c.drawColor(color);
        mPaint.setColor(pickColor(extId));

        if (!TextUtils.isEmpty(letters)) {
            mPaint.setTextSize(tileSize);
            mPaint.setAntiAlias(true);
            // Only the first character is measured, so vertical placement follows its height even
            // when two characters are drawn.
            mPaint.getTextBounds(letters, 0, 1, mBounds);

            // The baseline is the centre plus half the measured glyph height. With bitmapSize 100
            // and bounds top -30, bottom 0, the text sits on y = 50 + 15 = 65, so a glyph rising
            // 30 pixels spans 35 to 65 and is centred at 50.
            c.drawText(letters, 0, letters.length(), bitmapSize / 2, bitmapSize / 2 + (mBounds.bottom - mBounds.top) / 2, mPaint);
            return bitmap;
        }
        return null;
    }

    /**
     * Parses the identifier as a number (0 if it is not one) and draws the letter tile with it.
     */
    public Bitmap getLetterTile( String contactName, String letter, String avatarId) {
        // Long.parseLong also throws for a null id, so null ends up as 0 too, which pickColor maps
        // to the first colour.
        long idAsLong = 0;
        try {
            idAsLong = Long.parseLong(avatarId);
        } catch(Exception e){

        }

        return getLetterTile(contactName, letter,idAsLong);
    }

    /**
     * Maps an id onto the colour list. With 10 colours, id 23 gives index 3. A negative id wraps
     * to a valid index, and zero colours throws ArithmeticException.
     */
    public int pickColor(long extId) {
        int color = (int) (((extId % numOfTitleColors) + numOfTitleColors) % numOfTitleColors);
        return mColors.getColor(color, Color.BLACK);
    }

    /**
     * Draws on an mTileSize square. It draws the first char of contactName (a space if empty),
     * then the first char of letter when letter is non-empty, both uppercased, in the
     * constructor's font size and the pickColor colour for id. Here -1 gets a fixed colour too:
     * with 10 colours it gives index 9. A null contactName or letter throws.
     */
    public Bitmap getLetterTile( String contactName, String letter, long id) {
        // Create a new bitmap
        Bitmap bitmap = Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.RGB_565);

        // An empty name becomes a space so charAt(0) cannot fail. A space draws nothing visible,
        // so with an empty letter too the tile is plain colour.
        contactName = (contactName.isEmpty()) ? " " : contactName;
        char firstChar = contactName.charAt(0);
        // '\0' marks an absent second initial. The secondChar > 0 checks below depend on this,
        // since char is unsigned and every other char is greater than 0.
        char secondChar = (letter.length() > 0) ? letter.charAt(0) : '\0';

        final Canvas c = mCanvas;
        c.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        c.setBitmap(bitmap);
        //Draw background color
        int color = getColor();
        c.drawColor(color);
        mPaint.setColor(pickColor(id));

        // Both branches uppercase, measure and draw in the same way. isEnglishLetterOrDigit only
        // separates ASCII letters and digits from other first chars.
        if (isEnglishLetterOrDigit(firstChar)) {
            mFirstChar[0] = Character.toUpperCase(firstChar);
            // When letter is empty, slot 1 is left untouched and is not drawn, because drawText
            // below then uses only the first character.
            if (secondChar > 0) mFirstChar[1] = Character.toUpperCase(secondChar);
            //Draw the letter in the canvas
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(mTileLetterFontSize);
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);
            // Draws two chars when a second initial exists, else one. The baseline comes from the
            // first char's height, as in getLetterBitmap.
            c.drawText(mFirstChar, 0, secondChar > 0 ? 2 : 1, mTileSize / 2, mTileSize / 2 + (mBounds.bottom - mBounds.top) / 2, mPaint);
        } else {
            mFirstChar[0] = Character.toUpperCase(firstChar);
            if (secondChar > 0) mFirstChar[1] = Character.toUpperCase(secondChar);
            //Draw the letter in the canvas
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(mTileLetterFontSize);
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);

            c.drawText(mFirstChar, 0, secondChar > 0 ? 2 : 1, mTileSize / 2, mTileSize / 2 + (mBounds.bottom - mBounds.top) / 2, mPaint);
        }

        return bitmap;
    }

    /**
     * Draws the first one or two chars of displayName, uppercased, on a tileSize square in the
     * constructor's font size. An extId of -1 picks a random colour, so such a tile can differ
     * between calls; any other id maps through pickColor. Returns null for an empty name.
     */
    public Bitmap getLetterTile( String displayName, long extId, int tileSize) {
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
        String letters = "";
        if (displayName.length() > 1) {
            letters = displayName.substring(0, 2).toUpperCase();
        } else if (displayName.length() == 1) {
            letters = displayName.substring(0, 1).toUpperCase();
        }

        final Canvas c = mCanvas;
        c.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        c.setBitmap(bitmap);
        //Draw background color
        if (extId == -1)
            extId = Double.valueOf(Math.random() * numOfTitleColors).longValue();
        int color = getColor();
        c.drawColor(color);
        mPaint.setColor(pickColor(extId));

        if (!TextUtils.isEmpty(letters)) {
            mPaint.setTextSize(mTileLetterFontSize);
            mPaint.setAntiAlias(true);
            mPaint.getTextBounds(letters, 0, 1, mBounds);

            c.drawText(letters, 0, letters.length(), tileSize / 2, tileSize / 2 + (mBounds.bottom - mBounds.top) / 2, mPaint);
            return bitmap;
        }
        return null;
    }


    /**
     *
     * @param displayName first letter of this name will be used to generate letter tile
     * @param color to set tile color
     * @return bitmap
     */
    public Bitmap getLetterTile( String displayName, int color, int tileSize) {
        // Create a new bitmap
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
        // Here color is the background, not the text colour. An empty or null name becomes a
        // space, and only the first char is ever drawn.
        displayName = (TextUtils.isEmpty(displayName)) ? " " : displayName;
        char firstChar = displayName.charAt(0);

        Canvas c = mCanvas;
        c.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        c.setBitmap(bitmap);

        c.drawColor(color);
        // This method never sets mPaint's colour. The letter therefore uses the colour left by the
        // last pickColor-based call on the shared paint, or the paint's default black if none has
        // run yet.
        mPaint.setAntiAlias(true);
        if (isEnglishLetterOrDigit(firstChar)) {
            mFirstChar[0] = Character.toUpperCase(firstChar);
            mPaint.setTextSize(mTileLetterFontSize);
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);
            c.drawText(mFirstChar, 0, 1, tileSize / 2, tileSize / 2 + (mBounds.bottom - mBounds.top) / 2, mPaint);
        } else {
            mFirstChar[0] = Character.toUpperCase(firstChar);
            mPaint.setTextSize(mTileLetterFontSize);
            mPaint.getTextBounds(mFirstChar, 0, 1, mBounds);
            c.drawText(mFirstChar, 0, 1, tileSize / 2, tileSize / 2 + (mBounds.bottom - mBounds.top) / 2, mPaint);
        }

        return bitmap;
    }

    /**
     * ASCII only: accented or non-Latin letters such as 'É' return false.
     */
    private static boolean isEnglishLetterOrDigit(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');
    }

    private static boolean isNumber(char c) {
        return ('0' <= c && c <= '9');
    }
}
