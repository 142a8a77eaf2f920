/*
 * Renders one row of a paid-call or credit history list as a view group whose children are created
 * in code and placed by its own measure and layout passes, not by RelativeLayout rules. The init
 * block creates and adds every child. One of the two configuration methods then fills in texts,
 * visibilities and the flag image. After that, onMeasure sizes each child and onLayout places
 * them. onLayout calls isLeft when isRtl is true and isRight otherwise; both use the same three
 * rows (a top row, a second row, and a flag row with a divider under it). Non-empty search text is
 * highlighted inside the callee, method or country-name text.
 */
package com.zalrebex.project.screens

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.model.country.CountryCodes
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.CreditListInoItem
import com.zalrebex.project.core.utils.PaidListInfoItem
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.ProjectUtils
import java.sql.Date
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * isRtl must be non-null before the first layout pass, because onLayout unwraps it with !!; true
 * selects the mirrored placement in isLeft.
 */
@SuppressLint("ViewConstructor")
class PaidAndCreditListItemView(context: Context, var isRtl: Boolean?) : RelativeLayout(context) {

    var PARENT_VIEW_HEIGHT = getDp(82)
    /**
     * IMAGE_SIZE bounds the flag in onMeasure and offsets the country name in both layouts. The
     * flag's layout height and the measured row height use a literal 36 dp, so changing one means
     * changing the others.
     */
    var IMAGE_SIZE = getDp(36)

    /**
     * Each child is created once in init, so it exists before any configuration, measure or layout
     * call reaches it.
     */
    lateinit var countryFlag: ImageView
    lateinit var tvCountryName: TextView
    lateinit var tvBalance: TextView
    lateinit var tvAmount: TextView
    lateinit var devider: View
    lateinit var tvduration: TextView
    lateinit var tvEventDate: TextView
    lateinit var tvCallee: TextView
    /**
     * Every createLayout call overwrites this shared layout, so its height is valid only for the
     * text view measured right after that call.
     */
    private lateinit var staticLayout: StaticLayout

    /**
     * The order of addView calls sets the drawing order of the children, not their positions,
     * which onLayout assigns explicitly.
     */
    init {
        creatvCallee()
        createTvEventDate()
        createtvAmount()
        createTvDuration()
        createCountryFlug()
        createTvCountryName()
        createTvBalance()
        createDevider()
    }

    private fun createCountryFlug() {
        countryFlag = ImageView(context)
        addView(countryFlag)
    }

    /**
     * Lays out the text view's current text at textWidth with its paint, so that onMeasure can use
     * the resulting height as that child's height cap. It must run after the text is set and
     * before the matching measure call, and it always returns true. Below API 23 the older
     * constructor is used with normal alignment, no extra line spacing and no font padding.
     */
    private fun createLayout(textWidth: Int, textView: TextView): Boolean {
        staticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(textView.text, 0, textView.text.length, textView.paint, textWidth)
                    .build()
        } else {
            StaticLayout(textView.text, 0, textView.text.length, textView.paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
        }
        return true
    }

    private fun createTvBalance() {
        tvBalance = TextView(context)
        tvBalance.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvBalance.setTextSize(12f)
        tvBalance.setEllipsize(TextUtils.TruncateAt.END)
        tvBalance.setMaxLines(1)
        addView(tvBalance)
    }

    private fun createTvDuration() {
        tvduration = TextView(context)
        tvduration.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvduration.setTextSize(12f)
        tvduration.setEllipsize(TextUtils.TruncateAt.END)
        tvduration.setMaxLines(1)
        addView(tvduration)
    }

    private fun createTvEventDate() {
        tvEventDate = TextView(context)
        tvEventDate.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvEventDate.setTextSize(12f)
        addView(tvEventDate)
    }

    private fun createtvAmount() {
        tvAmount = TextView(context)
        tvAmount.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvAmount.setTextSize(16f)
        tvAmount.setIncludeFontPadding(false)
        tvAmount.setEllipsize(TextUtils.TruncateAt.END)
        tvAmount.setMaxLines(1)
        addView(tvAmount)
    }

    private fun creatvCallee() {
        tvCallee = TextView(context)
        tvCallee.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvCallee.setTextSize(16f)
        tvCallee.setIncludeFontPadding(false)
        tvCallee.setEllipsize(TextUtils.TruncateAt.END)
        tvCallee.setMaxLines(1)
        addView(tvCallee)
    }

    /**
     * Sets sourceString on textView, wrapping it in a SpannableString with the span over the first
     * case-insensitive match of keyword. A null sourceString returns false and leaves the view
     * untouched. No match sets plain text and returns whether keyword is empty. A match returns
     * true. Callers here ignore the result.
     */
    private fun highlightText(textView: TextView, sourceString: CharSequence?, keyword: String, span: Any?, type: TextView.BufferType?): Boolean {
        if (sourceString == null) {
            return false
        }
        val indexes = indexOfSearchQuery(sourceString.toString(), keyword)
        return if (indexes[0] == -1) {
            textView.setText(sourceString, type)
            TextUtils.isEmpty(keyword)
        } else {
            // Example: sourceString "Mobile" with keyword "BIL" gives indexes [2, 3], so the span
            // covers characters 2 to 4, "bil".
            val span1 = SpannableString(sourceString)

            span1.setSpan(span, indexes[0], indexes[0] + indexes[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView.setText(span1, type)
            true
        }
    }

    // Returns the match start (or -1) and the match length of the query, ignoring case
    private fun indexOfSearchQuery(string: String, query: String): IntArray {
        val result = IntArray(2)
        if (!TextUtils.isEmpty(query)) {
            // startsWith yields 0, the same start indexOf would give. indexOf returns -1 when the
            // query is absent, which highlightText treats as no match.
            result[0] = if (string.lowercase(Locale.getDefault()).startsWith(query.lowercase(Locale.getDefault()))) {
                0
            } else {
                string.lowercase(Locale.getDefault()).indexOf(query.lowercase(Locale.getDefault()))
            }
            result[1] = query.lowercase(Locale.getDefault()).length
        } else {
            // An empty query leaves result[1] at 0 and reports no match.
            result[0] = -1
        }

        return result
    }

    /**
     * Credit rows hide the flag, country name and balance views and reuse tvduration for the
     * balance line, so the row falls back to two rows.
     */
    @SuppressLint("SetTextI18n")
    fun configurationCreditItem(item: CreditListInoItem?, balance: String?, searchText: String) {
        countryFlag.visibility = View.GONE
        tvCountryName.visibility = View.GONE
        tvBalance.visibility = View.GONE
        tvduration.visibility = View.VISIBLE

        // In credit rows, the search matches the payment method shown in the callee slot.
        if (searchText.isNotEmpty()) {
            val callee = item?.method
            val span = ProjectUtils.highlightTextSpankeyPad
            highlightText(tvCallee, callee, searchText, span, TextView.BufferType.SPANNABLE)
        } else {
            tvCallee.text = item?.method
        }

        // Both item and paymentDate must be non-null here or !! throws; the value is read as epoch
        // milliseconds. Day and month names follow the default locale.
        val netDate = Date(item?.paymentDate!!)
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm")
        val dateText = sdf.format(netDate)
        tvEventDate.text = dateText
        // An unparseable or null amount falls back to 0.0. "%.4f" prints four decimals with the
        // default locale's separator, so "12.5" becomes "12.5000".
        var amount = 0.0
        try {
            amount = item.amount?.toDouble() ?: 0.0
        } catch (e: Exception) {
        }
        val result = "${String.format(Locale.getDefault(), "%.4f", amount)} ${item?.currency}"
        val balance_lable = context.getString(R.string.balance)
        tvAmount.text = result
        tvduration.text = balance_lable + ": " + balance
    }

    /**
     * Paid rows show the flag and country name, keep tvBalance hidden, and take the currency from
     * the stored currency-code setting, which is empty when nothing is stored. tvduration's
     * visibility is not set here, so it keeps its last value.
     */
    @SuppressLint("SetTextI18n")
    fun configurationPaidItem(item: PaidListInfoItem?, balance: String?, searchText: String) {
        countryFlag.visibility = View.VISIBLE
        tvCountryName.visibility = View.VISIBLE
        tvBalance.visibility = View.GONE
        // The country name maps to the code that picks the flag asset at the end of this method.
        val code = CountryCodes.getInstance().getCode(item?.countryName)
        val currency = BaseScreen.getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, "")
        var amount = 0.0
        try {
            amount = item?.amount?.toDouble() ?: 0.0
        } catch (e: Exception) {
        }
        tvAmount.text = "${String.format(Locale.getDefault(), "%.4f", amount)} $currency"

        // The same precondition as in credit rows applies: item and eventDate must be non-null or
        // !! throws.
        val netDate = Date(item?.eventDate!!)
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm")
        val dateText = sdf.format(netDate)
        tvEventDate.text = dateText
        var duration = 0.0
        try {
            duration = item.duration?.toDouble() ?: 0.0
        } catch (e: Exception) {
        }
        // Slashes are stripped from the minute unit, which follows the duration printed with four
        // decimals.
        val minuteUnit = context.getString(R.string.value_minute).replace("/", "")
        tvduration.text = "${String.format(Locale.getDefault(), "%.4f", duration)} $minuteUnit"
        if (searchText.isNotEmpty()) {
            // The operator is appended in parentheses before highlighting, so a query can also
            // match the operator.
            val countryName = item!!.countryName + " (${item.operator})"
            var span = ProjectUtils.highlightTextSpankeyPad
            highlightText(tvCountryName, countryName, searchText, span, TextView.BufferType.SPANNABLE)
            val callee = item.callee
            span = ProjectUtils.highlightTextSpankeyPad
            highlightText(tvCallee, callee, searchText, span, TextView.BufferType.SPANNABLE)
        } else {
            tvCountryName.text = item!!.countryName + " (${item.operator})"
            tvCallee.text = item.callee
        }
        val balance_label = context.getString(R.string.balance)
        tvBalance.text = "${balance_label}: $balance"
        // When there is no flag asset for the code, the app's main color resource fills the flag
        // slot.
        val img = ProjectUtils.getFlagFromAssets(code)
        if (img != null) {
            countryFlag.setImageBitmap(img)
        } else {
            countryFlag.setImageResource(R.color.app_main_color)
        }
    }

    fun createDevider() {
        devider = View(context)
        devider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addView(devider)
    }

    fun createTvCountryName() {
        tvCountryName = TextView(context)
        tvCountryName.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvCountryName.setTextSize(12f)
        tvCountryName.setEllipsize(TextUtils.TruncateAt.END)
        tvCountryName.setMaxLines(1)
        tvCountryName.setIncludeFontPadding(false)
        addView(tvCountryName)
    }

    /**
     * Mirrored placement. The callee and date are right-aligned at an 18 dp margin, and the amount
     * and duration sit at the left margin. The flag hugs the right edge with the country name to
     * its left, and tvBalance shares that row at the left margin. Only r - l is used from the
     * bounds.
     */
    fun isLeft(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val margin = getDp(18)
        var left = w - margin - (tvCallee.measuredWidth)
        var top = getDp(5)
        var right = w - margin
        var bottom = getDp(5) + tvCallee.measuredHeight
        tvCallee.layout(left, top, right, bottom)

        left = w - margin - tvEventDate.measuredWidth
        // The second row starts 5 dp below the callee. For example, at 1 px per dp with a 20 px
        // callee and a 16 px date, it starts at 30, bottomLine is 51 and the flag spans 51 to 87.
        top = getDp(5) + tvCallee.measuredHeight + getDp(5)
        right = w - margin
        bottom = getDp(5) + tvCallee.measuredHeight + getDp(5)
        tvEventDate.layout(left, top, right, bottom + tvEventDate.measuredHeight)

        left = margin
        top = getDp(5)
        right = left + tvAmount.measuredWidth
        bottom = getDp(5) + tvAmount.measuredHeight
        tvAmount.layout(left, top, right, bottom)
        //secondRow
        top = getDp(5) + tvCallee.measuredHeight + getDp(5)
        right = margin + tvduration.measuredWidth
        bottom = getDp(5) + tvCallee.measuredHeight + getDp(5) + tvduration.measuredHeight
        left = margin
        tvduration.layout(left, top, right, bottom)
        // bottomLine is the top of the flag row, 5 dp below the date.
        val bottomLine = getDp(5) + tvCallee.measuredHeight + getDp(5) + tvEventDate.measuredHeight + getDp(5)
        //Thirdrow
        //flag
        right = w - margin
        val flagBottom = getDp(5) + tvCallee.measuredHeight + getDp(5) + tvEventDate.measuredHeight + getDp(5) + getDp(36)
        left = w - margin - getDp(36)
        countryFlag.layout(left, bottomLine, right, flagBottom)

        // 18 dp is half the 36 dp flag, so the country name and balance are centered on the flag's
        // middle. With bottomLine 51 and a 14 px name they span 62 to 76.
        val halfH = getDp(18) + bottomLine
        top = halfH - tvCountryName.measuredHeight / 2
        bottom = getDp(18) + bottomLine + tvCountryName.measuredHeight / 2
        right = w - IMAGE_SIZE - getDp(8) - margin
        left = right - tvCountryName.measuredWidth
        tvCountryName.layout(left, top, right, bottom)

        left = margin
        right = left + tvBalance.measuredWidth
        tvBalance.layout(left, top, right, bottom)

        // With the flag hidden, the divider starts at bottomLine and is 6 dp tall; otherwise it is
        // a 1 dp strip 5 dp below the flag. Here it runs from the left edge to the right margin.
        if (countryFlag.visibility == View.GONE) {
            top = bottomLine
            bottom = bottomLine + getDp(6)
        } else {
            top = flagBottom + getDp(5)
            bottom = flagBottom + getDp(6)
        }
        left = 0
        right = w - margin
        devider.layout(left, top, right, bottom)
    }

    /**
     * Default placement. The callee and date start at the left margin and end before the widths of
     * the amount and duration, which are right-aligned on the same rows. The flag sits at the left
     * margin with the country name after it, and tvBalance is right-aligned.
     */
    fun isRight(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val margin = getDp(18)
        //firstRow
        var left = margin
        var top = getDp(5)
        var right = w - margin - tvAmount.measuredWidth
        var bottom = getDp(5) + tvCallee.measuredHeight
        tvCallee.layout(left, top, right, bottom)
        //secondRow
        left = margin
        top = getDp(5) + tvCallee.measuredHeight + getDp(5)
        right = w - margin - tvduration.measuredWidth
        bottom = getDp(5) + tvCallee.measuredHeight + getDp(5)
        tvEventDate.layout(left, top, right, bottom + tvEventDate.measuredHeight)

        right = w - margin
        left = right - tvAmount.measuredWidth
        top = getDp(5)
        bottom = getDp(5) + tvAmount.measuredHeight
        tvAmount.layout(left, top, right, bottom)

        top = getDp(5) + tvCallee.measuredHeight + getDp(5)
        bottom = getDp(5) + tvCallee.measuredHeight + getDp(5)
        right = w - margin
        left = w - margin - tvduration.measuredWidth
        tvduration.layout(left, top, right, bottom + tvduration.measuredHeight)
        val bottomLine = getDp(5) + tvCallee.measuredHeight + getDp(5) + tvEventDate.measuredHeight + getDp(5)
        //Thirdrow
        //flag
        val flagBottom = getDp(5) + tvCallee.measuredHeight + getDp(5) + tvEventDate.measuredHeight + getDp(5) + getDp(36)
        left = margin
        countryFlag.layout(left, bottomLine, left + IMAGE_SIZE, flagBottom)
        val halfH = getDp(18) + bottomLine
        top = halfH - tvCountryName.measuredHeight / 2
        bottom = getDp(18) + bottomLine + tvCountryName.measuredHeight / 2
        left = margin + IMAGE_SIZE + getDp(8)
        // The country name is shortened to leave room for tvBalance only when tvBalance is
        // visible; otherwise it runs to the right margin.
        right = if (tvBalance.visibility == View.VISIBLE) {
            w - margin - tvBalance.measuredWidth
        } else {
            w - margin
        }
        tvCountryName.layout(left, top, right, bottom)

        right = w - margin
        left = w - margin - tvBalance.measuredWidth
        tvBalance.layout(left, top, right, bottom)
        //Line
        if (countryFlag.visibility == View.GONE) {
            top = bottomLine
            bottom = bottomLine + getDp(6)
        } else {
            top = flagBottom + getDp(5)
            bottom = flagBottom + getDp(6)
        }
        left = margin
        right = w
        devider.layout(left, top, right, bottom)
    }


    /**
     * Uses the view's own left, top, right and bottom, which equal l, t, r and b once the frame is
     * set.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (isRtl!!) isLeft(changed, left, top, right, bottom) else isRight(changed, left, top, right, bottom)
    }

    /**
     * Order matters: createLayout must run for each text view just before that view is measured,
     * because it replaces staticLayout, whose height caps the child's height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)
        createLayout(w, tvCallee)
        // 36 dp covers the two 18 dp side margins. The callee and date get two thirds of the
        // remaining width, and the amount and duration get the last third; 360 px remaining gives
        // 240 and 120.
        var tvNameWidth = w - getDp(36) - (w - getDp(36)) / 3
        tvCallee.measure(MeasureSpec.makeMeasureSpec(tvNameWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        createLayout(w, tvEventDate)
        tvEventDate.measure(MeasureSpec.makeMeasureSpec(tvNameWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        tvNameWidth = (w - getDp(36)) / 3
        createLayout(w, tvAmount)
        tvAmount.measure(MeasureSpec.makeMeasureSpec(tvNameWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))
        createLayout(w, tvduration)
        tvduration.measure(MeasureSpec.makeMeasureSpec(tvNameWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))
        //IMG
        countryFlag.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.AT_MOST))
        createLayout(w, tvCountryName)
        // With tvBalance visible, the country name gets the width left after the margins and the
        // flag, minus tvBalance's share (a third plus 18 dp, measured below) and 16 dp. For
        // example, 300 px remaining gives 118 for the balance and 166 for the name. With tvBalance
        // gone, only an 8 dp gap is subtracted.
        tvNameWidth = w - IMAGE_SIZE - getDp(36) - getDp(16) - (w - IMAGE_SIZE - getDp(36)) / 3 - getDp(18)
        if (View.GONE == tvBalance.visibility) {
            tvNameWidth = w - IMAGE_SIZE - getDp(36) - getDp(8)
        }
        tvCountryName.measure(MeasureSpec.makeMeasureSpec(tvNameWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))
        createLayout(w, tvBalance)
        tvNameWidth = (w - IMAGE_SIZE - getDp(36)) / 3 + getDp(18)

        tvBalance.measure(MeasureSpec.makeMeasureSpec(tvNameWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(staticLayout.height, MeasureSpec.AT_MOST))

        // The divider is measured full width and 1 dp tall, but onLayout sets its actual bounds.
        devider.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getDp(1), MeasureSpec.EXACTLY))

        // The height is 22 dp of spacing plus the 36 dp flag plus the callee and duration heights;
        // without the flag only 16 dp of spacing is added. At 1 px per dp, a 20 px callee and a 16
        // px duration give 94 or 52.
        h = getDp(22) + getDp(36) + tvCallee.measuredHeight + tvduration.measuredHeight


        if (countryFlag.visibility == View.GONE) {
            h = getDp(16) + tvCallee.measuredHeight + tvduration.measuredHeight
        }

        setMeasuredDimension(widthMeasureSpec, h)
    }

}
