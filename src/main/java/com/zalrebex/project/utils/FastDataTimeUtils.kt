/*
 * Turns a millisecond timestamp into a short label relative to the current time: time of day for
 * today, weekday for the past week, day and month for other dates in the last year, and
 * day.month.year beyond 365 days. resetFastDate builds the four formatters from a locale and the
 * 12/24 hour setting, and stores the language code that the pattern getters read. init calls it
 * with the default locale, so the formatters exist before the first call. Calling it again
 * replaces both.
 */
package com.zalrebex.project.utils

import android.content.res.Resources
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.sms.gallery.FastDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object FastDataTimeUtils {
    private val TAG = FastDataTimeUtils::class.java.canonicalName ?: "FastDataTimeUtils"
    private var DATE_FORMAT_1 = "MM/dd/yyyy"
    private var DATE_FORMAT_2 = "dd/MM/yyyy"
    private var DATE_FORMAT_3 = "dd.MM.yyyy"
    private var DATE_FORMAT_ONLY_YEAR = "dd/MM/yyyy"
    private var DATE_FORMAT_MOUNTH_1 = "MMM dd"
    private var DATE_FORMAT_MOUNTH_2 = "dd MMM"
    /**
     * Replaced by resetFastDate with the configured language code, or with the system language
     * when that code is "default".
     */
    private var language = "en"

    /**
     * Assigned only in resetFastDate, which init runs before any getter or format call.
     */
    private lateinit var fDay: FastDateFormat
    private lateinit var fWeek: FastDateFormat
    private lateinit var fMonth: FastDateFormat
    private lateinit var fYear: FastDateFormat

    init {
        val locale = Locale.getDefault()
        resetFastDate(locale)
    }

    fun getFastDate(date: Long): String {
        var dateText = ""
        try {
            val now = Calendar.getInstance()
            val todayDayOfYear = now[Calendar.DAY_OF_YEAR]
            val todayYear = now[Calendar.YEAR]
            // Today's day and year are read first because setting the time overwrites them in this
            // same calendar.
            now.timeInMillis = date
            val thatDayOfYear = now[Calendar.DAY_OF_YEAR]

            // 31536000000 ms = 365 days, 28800000 ms = 8 hours
            dateText = if (abs(System.currentTimeMillis() - date) >= 31536000000L) {
                fYear.format(Date(date))
            } else {
                // The day of year is compared, counting back across the year boundary. For example,
                // day 40 against today's day 45 gives -5, which shows the weekday name.
                var diff = thatDayOfYear - todayDayOfYear
                // For a date in an earlier year, that year's length is subtracted. For example,
                // day 364 of a 365-day year seen on day 3 gives 361 - 365 = -4, a weekday label.
                if (now[Calendar.YEAR] < todayYear) {
                    diff -= now.getActualMaximum(Calendar.DAY_OF_YEAR)
                }
                // Yesterday within the last 8 hours still shows only the time, e.g. 23:30 seen at
                // 02:00 next day.
                if (diff == 0 || (diff == -1 && System.currentTimeMillis() - date < 28800000)) {
                    fDay.format(Date(date))
                } else if (diff > -7 && diff <= -1) {
                    fWeek.format(Date(date))
                } else {
                    fMonth.format(Date(date))
                }
            }
            return dateText
        } catch (e: Exception) {
            // On any exception the label stays empty after logging.
            Log.e(TAG, e.message)
        }
        return dateText
    }

    private fun create(locale: Locale, pattern: String): FastDateFormat {
        return FastDateFormat.getInstance(pattern, locale)
    }

    val conversationTitleViewDateFormatByYear: String
        get() = DATE_FORMAT_ONLY_YEAR

    val conversationTitleViewDateFormatByMount: String
        get() = if (language.startsWith("en") || language.startsWith("hy") || language.startsWith("tl")) {
            DATE_FORMAT_MOUNTH_1
        } else {
            DATE_FORMAT_MOUNTH_2
        }

    /**
     * en and default give month/day/year. ru, hy and uk give day/month/year. Anything else,
     * including an empty code, gives day.month.year.
     */
    val formatByLang: String
        get() = if (language.startsWith("en")) { // en
            DATE_FORMAT_1
        } else if (language.startsWith("default")) {
            DATE_FORMAT_1
        } else if (language.startsWith("ru") || language.startsWith("hy") || language.startsWith("uk")) {
            DATE_FORMAT_2
        } else {
            DATE_FORMAT_3
        }

    fun getFastDate(date: Long, format: String): String {
        var dateText = ""
        try {
            val now = Calendar.getInstance()
            now.timeInMillis = date
            // Both branches use fDay, so the format argument does not change the output.
            dateText = when (format) {
                "h:mm a" -> {
                    fDay.format(Date(date))
                }
                else -> {
                    fDay.format(Date(date))
                }
            }
            return dateText
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }

        return dateText
    }

    fun resetFastDate(locale: Locale) {
        // The stored language only affects the pattern getters. The formatters below use the
        // locale argument.
        language = BaseScreen.getConfigurationService().getString(Constants.LANGUAGE_CODE, "")
        if (language == "default") {
            val locale = Resources.getSystem().configuration.locale
            language = locale.language
        }

        // The time-of-day pattern follows the device's 12 or 24 hour setting when this runs.
        fDay = if (DateTimeUtils.is12hoursFormat()) {
            create(locale, "h:mm a")
        } else {
            create(locale, "HH:mm")
        }
        fWeek = create(locale,"EEE")
        fMonth =  create(locale,"dd MMM")
        fYear = create(locale,"dd.MM.yy")
    }
}
