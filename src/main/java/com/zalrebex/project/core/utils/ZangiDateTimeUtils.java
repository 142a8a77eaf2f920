/*
 * Formats timestamps for conversation lists and recents, and prints or parses dates in the default
 * yyyy-MM-dd HH:mm:ss pattern. The formatting methods share the static Calendar and DateFormat
 * fields date, df, sCalendar and today, and rewrite them before using them. The locale follows the
 * configured language code, and the choice between 12- and 24-hour output follows the system
 * TIME_12_24 setting.
 */
package com.zalrebex.project.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.managers.SystemServiceManager;

import com.zalrebex.project.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ZangiDateTimeUtils {

    private static final String TAG = "ZangiDateTimeUtils";
    /**
     * Used by now() and by parseDate when no format is given.
     */
    static final DateFormat sDefaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    protected static Calendar sCalendar = GregorianCalendar.getInstance();
    static Calendar date = new GregorianCalendar();
    static final Calendar today = Calendar.getInstance();
    static final Calendar yesterday = new GregorianCalendar();
    static DateFormat df = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    /**
     * Chooses one of three forms by age. Within the last six days (0 to 518,400,000 ms ago), it
     * gives the time for a message from today and the weekday name otherwise. Older or future
     * timestamps give dd.MM.yy. For example, a message 30 hours old is in range and, since it is
     * not from today, returns its weekday.
     */
    public static String getDateForConversationHistory(long recentDate, Context mContext) {
        long currentTime = System.currentTimeMillis();
        String languageCode = ZangiEngine.getInstance().getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        Locale currentSysLocale = new Locale(languageCode);
        df = new SimpleDateFormat("dd.MM.yy", currentSysLocale);

        date.setTime(new Date(recentDate));
        yesterday.setTime(new Date(currentTime - 24 * 60 * 60 * 1000));
        long dif = currentTime - recentDate;
        if (dif >= 0 && dif < (60 * 60 * 1000 * 24 * 6)) {
            sCalendar.setTimeInMillis(recentDate);
            // DateUtils.isToday checks against the current clock. today is refreshed from the
            // current time here.
            today.setTimeInMillis(currentTime);
            // Either check is enough; isSameDay compares the day, month and year of date with the
            // refreshed today.
            if (DateUtils.isToday(recentDate) || isSameDay(date, today)) {

                DateFormat dateFormat;
                String timeFormat = android.provider.Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);

                // The system setting is "12" for 12-hour time; any other value, or no value, gives
                // 24-hour HH:mm.
                if (timeFormat != null && timeFormat.equals("12")) {

                    dateFormat = new SimpleDateFormat("h:mm a", currentSysLocale);
                } else {

                    dateFormat = new SimpleDateFormat("HH:mm", currentSysLocale);
                }
                return dateFormat.format(date.getTime());
            } else {

                // Calendar numbers the days from Sunday as 1 to Saturday as 7, and getDayOfWeek
                // uses the same numbering.
                int dow = sCalendar.get(Calendar.DAY_OF_WEEK);
                switch (dow) {
                    case Calendar.SUNDAY:
                        return getDayOfWeek(1);
                    case Calendar.MONDAY:
                        return getDayOfWeek(2);
                    case Calendar.TUESDAY:
                        return getDayOfWeek(3);
                    case Calendar.WEDNESDAY:
                        return getDayOfWeek(4);
                    case Calendar.THURSDAY:
                        return getDayOfWeek(5);
                    case Calendar.FRIDAY:
                        return getDayOfWeek(6);
                    case Calendar.SATURDAY:
                        return getDayOfWeek(7);
                }
            }
        } else {
            try {
                return df.format(date.getTime());
            } catch (Exception ex) {
                Log.e(TAG, "crash in Data formatter " + ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Returns the localized weekday name for 1 (Sunday) through 7 (Saturday), and an empty string
     * for any other value. The strings come from a context set to the configured language, or to
     * the system locale when the code is "default". If setLocale gives null, the application
     * context is used.
     */
    public static String getDayOfWeek(int i) {
        Context context = null;
        String languageCode = ZangiEngine.getInstance().getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        if (!languageCode.equals("default")) {
            context = SystemServiceManager.INSTANCE.setLocale(MainApplication.Companion.getMainContext(), languageCode, null);
        } else {
            context = SystemServiceManager.INSTANCE.setLocale(MainApplication.Companion.getMainContext(), Resources.getSystem().getConfiguration().locale.getLanguage(), Resources.getSystem().getConfiguration().locale);
        }

        if (context == null) {
            context = MainApplication.Companion.getMainContext();
        }
        switch (i) {
            case 1:
                return context.getResources().getString(R.string.day_sunday);
            case 2:
                return context.getString(R.string.day_monday);
            case 3:
                return context.getString(R.string.day_tuesday);
            case 4:
                return context.getString(R.string.day_wednesday);
            case 5:
                return context.getString(R.string.day_thursday);
            case 6:
                return context.getString(R.string.day_friday);
            case 7:
                return context.getString(R.string.day_saturday);
        }
        return "";
    }

    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH) && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) && date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
    }

    /**
     * Returns the date as dd/MM/yy, then a space, a comma and two spaces, then the time in 12- or
     * 24-hour form according to the system setting.
     */
    public static String getRecentInfoTDateAndTime(long recentDate, Context mContext) {
        String languageCode = ZangiEngine.getInstance().getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        Locale currentSysLocale = new Locale(languageCode);
        df = new SimpleDateFormat("dd/MM/yy", currentSysLocale);

        date.setTime(new Date(recentDate));
        DateFormat dateFormat;
        String timeFormat = android.provider.Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);

        if (timeFormat != null && timeFormat.equals("12")) {
            dateFormat = new SimpleDateFormat("h:mm a", currentSysLocale);
        } else {
            dateFormat = new SimpleDateFormat("HH:mm", currentSysLocale);
        }

        return String.format("%s %s  %s", df.format(date.getTime()), ",", dateFormat.format(date.getTime()));
    }

    public static String now(String dateFormat) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String now() {
        Calendar cal = Calendar.getInstance();
        return sDefaultDateFormat.format(cal.getTime());
    }

    public static Date parseDate(String dateStr) {
        return parseDate(dateStr, null);
    }

    /**
     * Never returns null: null or empty text, or text that fails to parse, gives the current time.
     */
    public static Date parseDate(String dateStr, DateFormat dateFormat) {
        if (!ZangiStringUtils.isNullOrEmpty(dateStr)) {
            try {
                if (dateFormat == null) {
                    dateFormat = sDefaultDateFormat;
                }
                return dateFormat.parse(dateStr);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return new Date();
    }
}
