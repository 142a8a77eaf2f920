/*
 * Turns epoch milliseconds and Calendar values into display strings for call durations,
 * conversation titles, recent lists, presence text and message times, and all members are static.
 * Most time-of-day methods choose between an "h:mm a" and an "HH:mm" pattern from the system
 * TIME_12_24 setting, where only the value "12" selects the 12-hour form. Date parts come from
 * language-specific patterns supplied by FastDataTimeUtils. The relative-day methods test for
 * today and for the day 24 hours back, then pick a format by elapsed milliseconds. Static
 * calendars, shared formatters and the cached osFormat carry state across calls:
 * getDateForRecentHistory writes to them, and updateCalendars refreshes them.
 */
package com.zalrebex.project.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.ZangiDateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils extends ZangiDateTimeUtils {
    /**
     * Reference "today" for getDateForRecentHistory. It is set when the class loads and refreshed
     * only by updateCalendars, so it keeps the old day after midnight until that call.
     */
    private static Calendar calend = Calendar.getInstance();
    /**
     * Reused by getDateForRecentHistory, which resets it to now minus 24 hours on every call.
     */
    private static Calendar yesterday = new GregorianCalendar();
    private static final Calendar CachedCalendar = new GregorianCalendar();
    /**
     * Yields the hour of day, 00 to 23, in the default time zone; used to pick an AM or PM suffix
     * separately from the display pattern.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH");
    /**
     * These shared formatters hold mutable internal state, and their locale is fixed when the
     * class loads; use them from one thread at a time.
     */
    private static SimpleDateFormat aDataFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static SimpleDateFormat normalDataFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Cache of the TIME_12_24 setting for is12hoursFormat, where an empty string means not read
     * yet; updateCalendars resets it. Several methods declare a local osFormat that hides this
     * field.
     */
    private static String osFormat = "";
    private static final String EMPTY_SPACE = " ";

    public static String getCallDuration(long lStartSecond) {
        // Milliseconds are truncated to whole seconds, then split. For example, 3,725,000 ms gives
        // 3725 s, which is 1 h, 2 min and 5 s, returned as "01:02:05". 65,000 ms gives "01:05",
        // because the hour part is dropped when it is zero.
        lStartSecond = lStartSecond / 1000;
        int seconds = (int) (lStartSecond % 60);
        int minutes = (int) ((lStartSecond % 3600) / 60);
        int hours = (int) (lStartSecond / 3600);
        String secString = Integer.toString(seconds);
        String minuteString = Integer.toString(minutes);
        String hourString = Integer.toString(hours);
        // Each part is padded to at least two digits; hours of 100 or more keep all their digits.
        for (int i = 0; i < 2; i++) {
            if (secString.length() < 2) {
                secString = "0" + secString;
            }
            if (minuteString.length() < 2) {
                minuteString = "0" + minuteString;
            }
            if (hourString.length() < 2) {
                hourString = "0" + hourString;
            }
        }
        if (hours > 0) {
            minuteString += ":";
            hourString += ":";
            return hourString + minuteString + secString;
        } else {
            minuteString += ":";
            return minuteString + secString;
        }
    }

    public static String getConversationTitleDateString(Context mContext, final Calendar date) {
        if (mContext == null) {
            mContext = MainApplication.Companion.getMainContext();
        }

        final Calendar today = Calendar.getInstance();

        // The 12/24-hour choice reads the setting through the application context even when a
        // context was passed in. A null setting, or any value other than "12", gives the 24-hour
        // pattern.
        String osFormat = Settings.System.getString(MainApplication.Companion.getMainContext().getContentResolver(), android.provider.Settings.System.TIME_12_24);

        DateFormat mDataFormater;
        if  (osFormat == null) {
            mDataFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else if (osFormat.equals("12")) {
            mDataFormater = new SimpleDateFormat("h:mm a", Locale.getDefault());
        } else {
            mDataFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        Calendar yesterday = new GregorianCalendar();
        // Yesterday is taken as exactly 24 hours (86,400,000 ms) before now, then compared by day
        // with the target.
        yesterday.setTime(new Date(today.getTimeInMillis() - 86400000L));
        if (ZangiDateTimeUtils.isSameDay(date, today)) {
            // For example, a time today at 14:05 in 24-hour mode gives the lowercased today
            // string, the "at" string and "14:05".
            return String.format("%s %s %s", getToDayName(mContext).toLowerCase(), mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
        } else if (ZangiDateTimeUtils.isSameDay(date, yesterday)) {
            return String.format("%s %s %s", getYesterdayName(mContext).toLowerCase(), mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
        } else {
            // Beyond today and yesterday, the branch depends on elapsed milliseconds. Over 48
            // hours (172,800,000) up to and including 30 days (2,592,000,000) shows a month-style
            // date with the time. Over 30 days and under 364 days (31,449,600,000) shows the
            // last_online_today and "on" strings with a dd/MM/yyyy date. Everything else uses the
            // year-style pattern, including future times and times 24 to 48 hours back that are
            // not yesterday by calendar.
            long diff = today.getTime().getTime() - date.getTime().getTime();
            if (diff <= 2592000000L && diff > 172800000L) {
                SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getConversationTitleViewDateFormatByMount(), Locale.getDefault());
                return String.format("%s %s %s", format.format(date.getTime()), mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
            } else if (diff > 2592000000L && diff < 31449600000L) {
                SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getConversationTitleViewDateFormatByMount(), Locale.getDefault());
                String stringToday = mContext.getResources().getString(R.string.last_online_today).toLowerCase();
                String on = mContext.getResources().getString(R.string.on).toLowerCase();
                return String.format("%s %s %s", stringToday, on, getDateWithOnlySlashes(date.getTimeInMillis()));
            } else {
                SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getConversationTitleViewDateFormatByYear(), Locale.getDefault());
                return String.format("%s", format.format(date.getTime()));
            }
        }
    }

    /**
     * Uses the same day tests and thresholds as getConversationTitleDateString, except that the
     * range from 30 to 364 days returns only the month-style date, with no time.
     */
    public static String getConversationTitleFriendlyOnlineDateString(Context mContext, final Calendar date) {
        if (mContext == null) {
            mContext = MainApplication.Companion.getMainContext();
        }

        final Calendar today = Calendar.getInstance();

        String osFormat = Settings.System.getString(MainApplication.Companion.getMainContext().getContentResolver(), android.provider.Settings.System.TIME_12_24);

        DateFormat mDataFormater;
        if  (osFormat == null) {
            mDataFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else if (osFormat.equals("12")) {
            mDataFormater = new SimpleDateFormat("h:mm a", Locale.getDefault());
        } else {
            mDataFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        Calendar yesterday = new GregorianCalendar();
        yesterday.setTime(new Date(today.getTimeInMillis() - 86400000L));
        if (ZangiDateTimeUtils.isSameDay(date, today)) {
            return String.format("%s %s %s", getToDayName(mContext).toLowerCase(), mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
        } else if (ZangiDateTimeUtils.isSameDay(date, yesterday)) {
            return String.format("%s %s %s", getYesterdayName(mContext).toLowerCase(), mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
        } else {
            long diff = today.getTime().getTime() - date.getTime().getTime();
            if (diff <= 2592000000L && diff > 172800000L) {
                SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getConversationTitleViewDateFormatByMount(), Locale.getDefault());
                return String.format("%s %s %s", format.format(date.getTime()),
                        mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
            } else if (diff > 2592000000L && diff < 31449600000L) {
                SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getConversationTitleViewDateFormatByMount(), Locale.getDefault());
                return String.format("%s", format.format(date.getTime()));
            } else {
                SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getConversationTitleViewDateFormatByYear(), Locale.getDefault());
                return String.format("%s", format.format(date.getTime()));
            }
        }
    }

    public static String getDateForRecentHistory(Context mContext, long _date) {
        if (mContext == null) {
            mContext = MainApplication.Companion.getMainContext();
        }

        long today = System.currentTimeMillis();
        Calendar date = new GregorianCalendar();
        date.setTime(new Date(_date));
        // Dates within six days (518,400,000 ms) either side of now get a day word; others fall
        // back to the language date pattern.
        if (Math.abs(today - _date) < 518400000L) {
            // The inherited sCalendar is overwritten here and read below for the weekday, so
            // concurrent calls can see each other's value.
            sCalendar.setTimeInMillis(_date);
            // This compares against the cached calend, while the yesterday test below uses the
            // current clock. After the date changes, updateCalendars must run first; otherwise
            // today's items get a weekday name and yesterday's get the today string.
            if (ZangiDateTimeUtils.isSameDay(date, calend)) {
                return mContext.getResources().getString(R.string.day_today);
            }

            yesterday.setTime(new Date(today - 86400000L));
            if (ZangiDateTimeUtils.isSameDay(date, yesterday)) {
                return mContext.getResources().getString(R.string.day_yesterday);
            }
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), matching the cases in
            // getDayOfWeekRecent.
            int dayWeek = sCalendar.get(Calendar.DAY_OF_WEEK);
            return getDayOfWeekRecent(mContext, sCalendar, dayWeek);
        } else {
           SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getFormatByLang(), Locale.getDefault());
            return format.format(date.getTime());
        }
    }

    public static String getDateForRecentInfo(long _date) {
        Date dt = new Date(_date);
        SimpleDateFormat jdf = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getFormatByLang(), Locale.getDefault());
        return jdf.format(dt);
    }

    public static String getDateWithMonthNameForRecentInfo(long _date) {
        Date dt = new Date(_date);
        // With no locale given, the default formatting locale supplies the month name; output is
        // the full month, a two-digit day and a four-digit year.
        SimpleDateFormat jdf = new SimpleDateFormat("MMMM dd, yyyy");
        return jdf.format(dt);
    }
    public static String getDateWithOnlySlashes(long _date) {
        Date dt = new Date(_date);
        SimpleDateFormat jdf = new SimpleDateFormat("dd/MM/yyyy");
        return jdf.format(dt);
    }

    public static String getDateWithoutTime(long time) {
        SimpleDateFormat jdf = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getFormatByLang(), Locale.getDefault());
        // DateFormat.format accepts the long as a Number of epoch milliseconds; a trailing space
        // is appended, as in the other time helpers.
        return jdf.format(time) + EMPTY_SPACE;
    }

    /**
     * Each Calendar day constant maps to its string resource; any other value gives an empty
     * string.
     */
    public static String getDayOfWeekRecent(Context mContext, Calendar sCalendar, int dayWeek) {
        String result = "";
        switch (dayWeek) {
        case Calendar.SUNDAY:
            result = mContext.getResources().getString(R.string.day_sunday);
            break;
        case Calendar.MONDAY:
            result = mContext.getResources().getString(R.string.day_monday);
            break;
        case Calendar.TUESDAY:
            result = mContext.getResources().getString(R.string.day_tuesday);
            break;
        case Calendar.WEDNESDAY:
            result = mContext.getResources().getString(R.string.day_wednesday);
            break;
        case Calendar.THURSDAY:
            result = mContext.getResources().getString(R.string.day_thursday);
            break;
        case Calendar.FRIDAY:
            result = mContext.getResources().getString(R.string.day_friday);
            break;
        case Calendar.SATURDAY:
            result = mContext.getResources().getString(R.string.day_saturday);
            break;
        default:
            result = "";
        }
        return result;
    }

    public static String getDuration(long lStartSecond) {
        // Same splitting and padding as getCallDuration, but hours are always shown, so 65,000 ms
        // gives "00:01:05".
        lStartSecond = lStartSecond / 1000;
        int seconds = (int) (lStartSecond % 60);
        int minutes = (int) ((lStartSecond % 3600) / 60);
        int hours = (int) (lStartSecond / 3600);
        String secString = Integer.toString(seconds);
        String minuteString = Integer.toString(minutes);
        String hourString = Integer.toString(hours);
        for (int i = 0; i < 2; i++) {
            if (secString.length() < 2) {
                secString = "0" + secString;
            }
            if (minuteString.length() < 2) {
                minuteString = "0" + minuteString;
            }
            if (hourString.length() < 2) {
                hourString = "0" + hourString;
            }
        }
        minuteString += ":";
        hourString += ":";
        return hourString + minuteString + secString;
    }

    public static String getFriendlyOnlineDateString(Context mContext, final Calendar date, boolean isShort) {
        if (mContext == null) {
            mContext = MainApplication.Companion.getMainContext();
        }

        final Calendar today = Calendar.getInstance();

        // This language-specific date pattern is used for anything older than yesterday;
        // mDataFormater below supplies the clock time.
        SimpleDateFormat format = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getFormatByLang(), Locale.getDefault());
        String osFormat = Settings.System.getString(MainApplication.Companion.getMainContext().getContentResolver(), android.provider.Settings.System.TIME_12_24);
        DateFormat mDataFormater;
        if  (osFormat == null) {
            mDataFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else if (osFormat.equals("12")) {
            mDataFormater = new SimpleDateFormat("h:mm a", Locale.getDefault());
        } else {
            mDataFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

            Calendar yesterday = new GregorianCalendar();
            yesterday.setTime(new Date(today.getTimeInMillis() - 86400000L));
            // Each branch returns a bare value when isShort is set, and otherwise prefixes the
            // last_online_today string. Today gives either the time alone or that prefix, the at_
            // string and the time.
            if (ZangiDateTimeUtils.isSameDay(date, today)) {
                if (isShort) {
                    return String.format("%s", mDataFormater.format(date.getTime()));
                }
                else {
                    return String.format("%s %s %s", mContext.getResources().getString(R.string.last_online_today), (mContext.getResources().getString(R.string.at_)), mDataFormater.format(date.getTime()));
                }
            } else if (ZangiDateTimeUtils.isSameDay(date, yesterday)) {
                if (isShort) {
                    return getYesterdayName(mContext).toLowerCase();
                }
                else {
                    return String.format("%s %s %s %s", mContext.getResources().getString(R.string.last_online_today), getYesterdayName(mContext).toLowerCase(), mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
                }
            } else if (today.getTime().getTime() - date.getTime().getTime() >= 2592000000L) {
                if (isShort) {
                    return String.format("%s", format.format(date.getTime()));
                }
                else {
                    return String.format("%s %s %s", mContext.getResources().getString(R.string.last_online_today), (mContext.getResources().getString(R.string.at_)), format.format(date.getTime()));
                }
            } else {
                if (isShort) {
                    return String.format("%s", format.format(date.getTime()));
                }
                else {
                    return String.format("%s %s %s %s", mContext.getResources().getString(R.string.last_online_today), format.format(date.getTime()), mContext.getResources().getString(R.string.at), mDataFormater.format(date.getTime()));
                }
            }
    }

    /**
     * Positive for past times, negative when pastTime is ahead of the clock.
     */
    public static long getPastTime(long pastTime) {
        long currentDate = System.currentTimeMillis();
        return currentDate - pastTime;
    }


    public static String getTimeForConversation(long _date, Context mContext) {
        Date date = new Date(_date);
        DateFormat mDataFormater = null;
        String osFormat = Settings.System.getString(mContext.getContentResolver(), android.provider.Settings.System.TIME_12_24);
        boolean isPM = false;
        int hours = 0;
        // The hour comes from the separate "HH" formatter, so the suffix can be chosen without
        // relying on the locale's marker.
        hours = Integer.valueOf(simpleDateFormat.format(_date));
        if (hours > 12) {
            isPM = true;
        }
        if (osFormat != null && osFormat.equals("12")) {
            mDataFormater = aDataFormatter;
        } else {
            mDataFormater = normalDataFormatter;

        }
        String time = mDataFormater.format(date);
        time += EMPTY_SPACE;
        String[] timeArray;
        // Only a result longer than 10 characters is rebuilt, such as "h:mm a" output with a long
        // locale marker. It becomes the text before the first space plus an English AM or PM
        // suffix. Shorter results are returned as formatted, with a trailing space.
        if (time.length() > 10) {
            timeArray = time.split(" ");
            if (isPM) {
                return timeArray[0] + " PM" + EMPTY_SPACE;
            }
            return timeArray[0] + " AM" + EMPTY_SPACE;
        }
        return time;
    }

    public static String getTimeForGroupMsgInfo(long _date, Context mContext) {
        String osFormat = Settings.System.getString(mContext.getContentResolver(), android.provider.Settings.System.TIME_12_24);
        DateFormat mDataFormater;
        if (osFormat != null && osFormat.equals("12")) {
            // The language date pattern and the time pattern are joined into one formatter, so the
            // output is the date, a space, the time and a trailing space.
            mDataFormater = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getFormatByLang() + " " + "h:mm a", Locale.getDefault());
        } else {
            mDataFormater = new SimpleDateFormat(FastDataTimeUtils.INSTANCE.getFormatByLang() + " " + "HH:mm", Locale.getDefault());
        }

        String time = mDataFormater.format(_date);
        time += EMPTY_SPACE;
        return time;
    }

    public static String getTimeForRecentInfo(long _date, Context mContext) {
        Date dt = new Date(_date);
        DateFormat mDataFormater = null;
        String osFormat = Settings.System.getString(mContext.getContentResolver(), android.provider.Settings.System.TIME_12_24);

        if (osFormat != null && osFormat.equals("12")) {
            mDataFormater = new SimpleDateFormat("h:mm a", Locale.getDefault());
        } else {
            // The 24-hour form includes seconds, unlike the 12-hour form.
            mDataFormater = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        }
        String time = mDataFormater.format(dt);
        time += EMPTY_SPACE;
        return time;
    }

    /**
     * Always 24-hour time with an AM/PM suffix, PM for hours 12 to 23; 09:30 gives "09:30 AM ".
     */
    public static String getTimeForSharedDocument(long _date, Context mContext) {
        Date date = new Date(_date);
        boolean isPM = false;
        int hours = 0;
        hours = Integer.valueOf(simpleDateFormat.format(_date));
        if (hours >= 12) {
            isPM = true;
        }

        DateFormat mDataFormater = normalDataFormatter;
        String time = mDataFormater.format(date);
        time += EMPTY_SPACE;
        String[] timeArray;
        // Splitting the "HH:mm " text on spaces leaves the time as the first element, so 15:45
        // becomes "15:45 PM ".
        timeArray = time.split(" ");
        if (isPM) {
            return timeArray[0] + " PM" + EMPTY_SPACE;
        } else {
            return timeArray[0] + " AM" + EMPTY_SPACE;
        }
    }

    public static String getToDayName(Context context) {
        String result = context.getResources().getString(R.string.day_today);
        return result;
    }

    public static String getYesterdayName(Context context) {
        String result = context.getResources().getString(R.string.day_yesterday);
        return result;
    }

    public static boolean is12hoursFormat() {
        // The setting is read only while the cache is empty. A missing setting leaves the cache
        // empty, so it is re-read on each call and false is returned.
        if (TextUtils.isEmpty(osFormat)) {
            osFormat = Settings.System.getString(MainApplication.Companion.getMainContext().getContentResolver(), android.provider.Settings.System.TIME_12_24);
        }
        if (!TextUtils.isEmpty(osFormat)) {
            return osFormat.equals("12");
        } else {
            return false;
        }
    }

    public static boolean isPast2Days(long pastTime) {
        boolean result;
        long elapsed = getPastTime(pastTime);
        // True for anything less than 48 hours old, and also for future times, whose elapsed value
        // is negative.
        long limit = TimeUnit.HOURS.toMillis(48);
        result = elapsed < limit;
        return result;
    }

    public static String millisToShortDHMS(long duration) {
        String res;
        // Each unit is the remainder after the larger units are removed. For example, 90,061,000
        // ms is 1 day, 1 h, 1 min and 1 s, giving "1d01:01:01"; 3,725,000 ms gives "01:02:05", and
        // 65,000 ms gives "01:05".
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        long hours = TimeUnit.MILLISECONDS.toHours(duration)
                - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        if (days > 0) {
            res = String.format(Locale.getDefault(), "%dd%02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours > 0) {
            res = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            res = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        return res;
    }

    public static void updateCalendars() {
        // Resets sCalendar and calend to now and clears the cached 12/24 setting. Call it after
        // the date or the system time format changes, so getDateForRecentHistory and
        // is12hoursFormat see current values.
        sCalendar = GregorianCalendar.getInstance();
        calend = Calendar.getInstance();
        osFormat = "";
    }

}
