/*
 * A key-value settings store with start and stop from IBaseService. Each typed put comes in a
 * plain form and a form with a commit flag, and each get takes the value to return when nothing is
 * kept under the key. commit() writes pending changes and clear() empties the store. It also
 * answers screen, display and sticker row sizes.
 */
package com.zalrebex.project.core.services;

/**
 * The app's settings: typed values kept by key, committed at once or later, and the screen sizes.
 */
public interface IZangiConfigurationService extends IBaseService {

    boolean clear();

    /**
     * This writes the changes that puts made with commit set to false.
     */
    boolean commit();

    boolean putString(String entry, String value);

    /**
     * Passing commit as false lets several puts be written together by one later commit().
     */
    boolean putString(String entry, String value, boolean commit);

    boolean putInt(String entry, int value);

    boolean putInt(String entry, int value, boolean commit);

    boolean putBoolean(String entry, boolean value);

    boolean putBoolean(String entry, boolean value, boolean commit);

    boolean putFloat(String entry, float value);

    boolean putFloat(String entry, float value, boolean commit);

    boolean putLong(String entry, long value);

    boolean putLong(String entry, long value, boolean commit);

    boolean getBoolean(String entry, boolean defaultValue);

    String getString(String entry, String defaultValue);

    int getInt(String entry, int defaultValue);

    float getFloat(String entry, float defaultValue);

    long getLong(String entry, long defaultValue);

    int getScreenWidth();

    int getScreenHeight();

    /**
     * defValue is returned when no height is known.
     */
    int getScreenHeight(int defValue);

    int getScreenRealWidth();

    int getScreenRealHeight();

    /**
     * This follows the same pattern as getScreenHeight(int), for the real size.
     */
    int getScreenRealHeight(int defValue);

    int getStickerRowWidth();

    int getDisplayHeight();
}
