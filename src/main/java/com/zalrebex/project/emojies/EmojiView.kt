/*
 * Builds a paged emoji keyboard on a CoordinatorLayout: a ViewPager of emoji grids (recent emoji
 * first, then one page per EmojiData.dataColored group), a tab strip that collapses with scrolling
 * on Lollipop and newer, a long-press skin tone popup and a search panel built on first use. The
 * init block builds the icons, pager, tabs and picker in that order, because the tab strip reads
 * both the pager and the icons. Taps and popup choices go through ImageViewEmoji.sendEmoji, which
 * updates the recent list and hands the code to EmojiListener.onEmojiSelected. Saved tones live in
 * Emoji.emojiColor and are shared by the grid and search adapters, which add the modifier when
 * drawing.
 */
package com.zalrebex.project.emojies

import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.getDp
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

/**
 * mHeight is the exact height given to children; onMeasure replaces it with the incoming height
 * spec size.
 */
class EmojiView(context: Context, private var mHeight: Int, listener: EmojiListener) : CoordinatorLayout(context) {
    var emojiListener: EmojiListener? = null
    /**
     * True only on API 21 and newer; it picks an AppBarLayout with a collapsing toolbar and nested
     * scrolling, otherwise a fixed FrameLayout header with grids inset by 40 at top and bottom.
     */
    private var widthScrollingToolbar = false
    /**
     * adapters, views and emojiGrids are parallel lists indexed by page; index 0 is the recent
     * page (adapter page -1), which several methods refresh through adapters[0].
     */
    private val adapters = ArrayList<EmojiGridAdapter>()
    private val views = ArrayList<View>()
    private val emojiGrids = ArrayList<RecyclerView>()
    /**
     * One emoji cell width in the picker, used for both picker cell pitch and popup placement.
     */
    private var emojiSize = ProjectUtils.dpToPx(32)
    private var pager: ViewPager? = null
    private var pagerSlidingTabStrip: PagerSlidingTabStrip? = null
    private var icons: Array<Drawable?>? = null
    /**
     * Set for the span of onMeasure so requestLayout calls made while measuring are dropped.
     */
    private var isLayout = false
    private var lastNotifyWidth: Int = 0
    /**
     * Shared buffer for getLocationOnScreen; its contents are valid only right after each call,
     * since long press and move handling both overwrite it.
     */
    private val location = IntArray(2)

    private var popupWidth: Int = 0

    private var popupHeight: Int = 0

    /**
     * Created once in createPickerView and reused for every long press.
     */
    private var pickerViewPopup: EmojiPopupWindow? = null
    private var pickerView: EmojiColorPickerView? = null

    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var appBar: AppBarLayout? = null
    private var frameLayout: FrameLayout? = null

    /**
     * The search views stay null until the searchFrame getter first builds them, so code touching
     * them null-checks.
     */
    private var mSearchFrame: RelativeLayout? = null
    private var tvNotFound: TextView? = null
    var searchInput: PasteEditText? = null
    private var searchRecycler: RecyclerView? = null
    private var mEmojiSearchAdapter: EmojiSearchAdapter? = null

    /**
     * Fades the tab strip as the app bar moves up: distanceUp is the bar's y over the total scroll
     * range, negative when scrolled, so y = -10 with range 40 gives -0.25 and alpha 1 - 0.75 =
     * 0.25; alpha reaches 0 at a third of the range.
     */
    private val appBarOffsetChangedListener = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            val distanceUp = appBarLayout.getY() / (if (appBar != null) appBar!!.getTotalScrollRange() else 0)
            collapsingToolbarLayout?.setAlpha(1 - -3f * distanceUp)
        }
    }

    /**
     * One listener instance is shared by every grid, so the callback counter y runs across all
     * pages.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        var y = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // y counts scroll callbacks, not pixels; an upward move faster than 6 px per callback
            // after more than 15 callbacks since the last reset expands the bar, and resetting
            // stops it from firing again at once.
            y++
            emojiListener?.checkBottomTabScroll(dy.toFloat())
            // scrolling back up expands the tab bar again
            if (dy < -6 && y > 15) {
                setExpanded()
                y = 0
            }
        }
    }

    /**
     * Order matters: createTopTabs dereferences pager and icons, and adapters[0] must exist before
     * loadRecentEmoji's data is shown.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        emojiListener = listener

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            widthScrollingToolbar = true
        }
        initTopTabsIcons()
        createPager(context)
        createTopTabs(context)
        createPickerView(context)
        Emoji.loadRecentEmoji()
        adapters[0].notifyDataSetChanged()
    }

    /**
     * Clears stored recent emoji and redraws the recent page, which is adapters[0].
     */
    fun clearRecentEmoji() {
        Emoji.clearRecentEmoji()
        adapters[0].notifyDataSetChanged()
    }

    // inserts the skin tone modifier before a trailing zero-width-joiner sequence
    private fun addColorToCode(code: String, color: String): String {
        // Only a joiner at the second- or third-last char counts, so the moved suffix is 2 or 3
        // UTF-16 units (joiner plus a one- or two-unit char). For code "AB" + ZWJ + "C", end is
        // ZWJ + "C" and the result is "AB" + color + ZWJ + "C"; with no such joiner the color is
        // simply appended.
        var code = code
        var end: String? = null
        if (code.length > 2 && code[code.length - 2].toInt() == 0x200D) {
            end = code.substring(code.length - 2)
            code = code.substring(0, code.length - 2)
        } else if (code.length > 3 && code[code.length - 3].toInt() == 0x200D) {
            end = code.substring(code.length - 3)
            code = code.substring(0, code.length - 3)
        }
        code += color
        if (end != null) {
            code += end
        }
        return code
    }

    /**
     * One grid cell; its tag holds the base code without a tone, touched marks an open picker, and
     * lastX/lastY remember the latest touch so a long press knows where the finger is.
     */
    private inner class ImageViewEmoji(context: Context) : ImageView(context) {
        var touchedX = 0f
        var touchedY = 0f
        var touched: Boolean = false
        var lastX = 0f
        var lastY = 0f

        init {
            setOnClickListener { sendEmoji(null) }

            // Long press opens the picker only for codes in emojiColoredMap and returns true to
            // consume it; other codes return false and, on the recent page, ask the listener to
            // offer clearing recent emoji.
            setOnLongClickListener(OnLongClickListener { v ->
                val code = v.getTag() as String
                if (EmojiData.emojiColoredMap.containsKey(code)) {
                    touched = true
                    touchedX = lastX
                    touchedY = lastY
                    // Preselects the saved tone: the five modifier strings map in order to picker
                    // indexes 1 to 5, and no saved tone means 0, the plain option.
                    val baseColor = Emoji.emojiColor[code]
                    if (baseColor != null) {
                        when (baseColor) {
                            "\uD83C\uDFFB" -> pickerView?.setSelection(1)
                            "\uD83C\uDFFC" -> pickerView?.setSelection(2)
                            "\uD83C\uDFFD" -> pickerView?.setSelection(3)
                            "\uD83C\uDFFE" -> pickerView?.setSelection(4)
                            "\uD83C\uDFFF" -> pickerView?.setSelection(5)
                        }
                    } else {
                        pickerView?.selection = 0
                    }
                    v.getLocationOnScreen(location)

                    // keep the picker popup inside the screen bounds
                    var pad = emojiSize * pickerView!!.selection + ProjectUtils.dpToPx(pickerView!!.selection * 4 - 1)
                    if (location[0] - pad < ProjectUtils.dpToPx(10)) {
                        pad += location[0] - pad - ProjectUtils.dpToPx(10)
                    } else if (location[0] - pad + popupWidth > ProjectUtils.getDisplaySize().x - ProjectUtils.dpToPx(5)) {
                        pad += location[0] - pad + popupWidth - (ProjectUtils.getDisplaySize().x - ProjectUtils.dpToPx(5))
                    }
                    val x = -pad
                    // showAsDropDown anchors below the view, so y is negative to lift the popup
                    // above the cell; a cell partly scrolled past the top (negative getTop) moves
                    // the popup down by that amount.
                    var y = -v.getMeasuredHeight() - popupHeight + (v.getMeasuredHeight() - emojiSize * 4) / 2
                    if (v.getTop() < 0) {
                        y -= v.getTop()
                    }
                    pickerView?.setEmoji(code, ProjectUtils.dpToPx(20) - x + 1)
                    // Focusable lets the popup's key listener receive the menu key.
                    pickerViewPopup?.setFocusable(true)
                    pickerViewPopup?.showAsDropDown(v, x, y)
                    // Keeps the grid and pager from taking the following move and up events, which
                    // onTouchEvent uses to choose the tone.
                    v.getParent().requestDisallowInterceptTouchEvent(true)
                    true
                } else {
                    if (pager != null && pager!!.getCurrentItem() == 0) {
                        emojiListener?.onClearEmojiRecent()
                    }
                    false
                }
            })
            setBackground(null)
            setScaleType(ScaleType.CENTER)
        }
        /**
         * A null code means a plain tap: the tag is used, the saved tone is added except on the
         * recent page (whose entries already hold their tone), and the result is added to recent
         * before sending. A non-null code, from the recent-page picker, is sent as is and not
         * added to recent.
         */
        fun sendEmoji(code: String?) {

            var lastColoredCode = code ?: getTag() as String
            val span = SpannableStringBuilder()
            span.append(lastColoredCode)

            if (code == null) {
                if (pager == null || pager!!.getCurrentItem() != 0) {
                    val color = Emoji.emojiColor[lastColoredCode]
                    if (color != null) {
                        lastColoredCode = addColorToCode(lastColoredCode, color)
                    }
                }
                addEmojiToRecent(lastColoredCode)

                if (emojiListener != null) {
                    emojiListener?.onEmojiSelected(Emoji.fixEmoji(lastColoredCode))
                }
            } else {
                if (emojiListener != null) {
                    emojiListener?.onEmojiSelected(Emoji.fixEmoji(code))
                }
            }
        }
        /**
         * Redraws the cell when NotificationCenter reports EMOJI_LOADED; this pairs with
         * removeObserver on detach.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            addObservers()
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            NotificationCenter.removeObserver(this)
        }

        private fun addObservers() {
            NotificationCenter.addObserver(this, NotificationCenter.NotificationType.EMOJI_LOADED) {
                invalidate()
            }
        }

        /**
         * Forces square cells by using the width spec size for both dimensions.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec))
        }

        /**
         * Acts only while touched, that is after a long press opened the picker; every other event
         * just updates lastX/lastY and goes to the base class.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            var dx: Int
            if (touched) {
                when {
                    // On release, selection 1 to 5 picks a modifier and 0 picks none. On the
                    // recent page the colored code is sent once without being saved; elsewhere the
                    // tone is stored or cleared, the cell redrawn, sendEmoji(null) reapplies it
                    // and colors are saved.
                    event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ->     {
                        if (pickerViewPopup != null && pickerViewPopup!!.isShowing) {
                            pickerViewPopup!!.dismiss()
                            val selector = if (pickerView != null) pickerView!!.selection else -1
                            var color: String? = null
                            when (selector) {
                                1 -> color = "\uD83C\uDFFB"
                                2 -> color = "\uD83C\uDFFC"
                                3 -> color = "\uD83C\uDFFD"
                                4 -> color = "\uD83C\uDFFE"
                                5 -> color = "\uD83C\uDFFF"
                            }
                            val code = getTag() as String
                            if (pager != null && pager!!.getCurrentItem() == 0) {
                                if (color != null) {
                                    sendEmoji(addColorToCode(code, color))
                                } else {
                                    sendEmoji(code)
                                }
                            } else {
                                var coloredCode = code
                                if (color != null) {
                                    Emoji.emojiColor[code] = color
                                    coloredCode = addColorToCode(code, color)
                                } else {
                                    Emoji.emojiColor.remove(code)
                                }
                                setImageDrawable(Emoji.getEmojiBigDrawable(coloredCode))
                                sendEmoji(null)
                                Emoji.saveEmojiColors()
                            }
                        }
                        touched = false
                        // -10000 marks the long-press origin as spent, so later moves always track
                        // the finger.
                        touchedX = -10000f
                        touchedY = -10000f
                    }
                    event.getAction() == MotionEvent.ACTION_MOVE    -> {
                        var ok = true
                        // The selection stays put while the finger is within 0.2 cm of where the
                        // long press began; once it leaves, the origin is cleared for good.
                        if (touchedX != -10000f) {
                            if (Math.abs(touchedX - event.getX()) > ProjectUtils.getPixelsInCM(0.2f, true) || Math.abs(touchedY - event.getY()) > ProjectUtils.getPixelsInCM(0.2f, false)) {
                                touchedX = -10000f
                                touchedY = -10000f
                                ok = false
                            }
                        } else {
                            ok = false
                        }
                        if (!ok) {
                            // pick the skin tone under the finger
                            this.getLocationOnScreen(location)
                            // Finger screen x minus the picker's left edge plus 3dp, divided by
                            // the cell pitch: 80dp over a 36dp pitch gives 2, and the result is
                            // clamped to 0 through 5.
                            var x = location[0] + event.getX()
                            pickerView?.getLocationOnScreen(location)

                            val xOnCanvas = x - (location[0] + ProjectUtils.dpToPx(3))
                            val pos = (xOnCanvas / (emojiSize + ProjectUtils.dpToPx(4))).toInt()
                            if (pos < 0) {
                                dx = 0
                            } else if (pos > 5) {
                                dx = 5
                            } else {
                                dx = pos
                            }
                            pickerView?.selection = dx
                        }
                    }
                }
            }
            lastX = event.getX()
            lastY = event.getY()
            // The base class still handles click and long-press detection, so this must run for
            // every event.
            return super.onTouchEvent(event)
        }
    }

    /**
     * Sorting is skipped while the recent page is on screen, so the grid the user is looking at
     * keeps its order; the list is saved and both the recent page and search results redraw.
     */
    fun addEmojiToRecent(code: String) {
        Emoji.addRecentEmoji(code)
        val p = pager
        if (visibility != View.VISIBLE || p == null || p.getCurrentItem() != 0) {
            Emoji.sortEmoji()
        }
        Emoji.saveRecentEmoji()
        adapters[0].notifyDataSetChanged()
        mEmojiSearchAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs once, from the searchFrame getter; the panel starts GONE and holds a not-found label, a
     * one-row results strip at the top, and a back button and input 44dp down.
     */
    private fun createSearchState(context: Context) {
        mSearchFrame = RelativeLayout(context)
        mSearchFrame!!.setLayoutParams(CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mSearchFrame!!.setVisibility(View.GONE)

        tvNotFound = TextView(context)
        val plcp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(48))
        tvNotFound!!.setLayoutParams(plcp)
        tvNotFound!!.setTextColor(ContextCompat.getColor(context, R.color.recent_stick_text_color))
        tvNotFound!!.text = context.getString(R.string.no_found_results)
        tvNotFound!!.textSize = 17f
        tvNotFound!!.gravity = Gravity.CENTER
        tvNotFound!!.visibility = View.GONE
        mSearchFrame!!.addView(tvNotFound)


        searchRecycler = RecyclerView(context)
        val lcp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getDp(48))
        lcp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        // One span in the horizontal direction makes a single row that scrolls sideways.
        val searchLayoutManager = GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false)

        searchRecycler!!.setLayoutManager(searchLayoutManager)
        searchRecycler!!.setLayoutParams(lcp)
        searchRecycler!!.minimumHeight = getDp(48)

        mSearchFrame!!.addView(searchRecycler)
        searchRecycler!!.setAdapter(getEmojiSearchAdapter())
        // tvNotFound and searchRecycler are assigned before this call, so the empty query's
        // visibility toggles reach them; an empty query shows recent emoji.
        getEmojiSearchAdapter().search("")

        val backImg = ImageView(context)
        val clp = RelativeLayout.LayoutParams(getDp(48), getDp(48))
        clp.topMargin = getDp(44)
        clp.leftMargin = getDp(2)
        backImg.setLayoutParams(clp)
        backImg.setImageResource(R.drawable.ic_back_darck)
        backImg.setScaleType(ImageView.ScaleType.CENTER)
        backImg.setOnClickListener { emojiListener?.backFromSearch()
        }

        mSearchFrame!!.addView(backImg)

        searchInput = PasteEditText(context)
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(48))
        lp.topMargin = getDp(44)
        lp.leftMargin = getDp(60)
        searchInput!!.setLayoutParams(lp)
        searchInput!!.setBackgroundColor(Color.TRANSPARENT)
        searchInput!!.isCursorVisible = true
        searchInput!!.hint = context.getString(R.string.search_emoji)
        searchInput!!.imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_ENTER_ACTION
        searchInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        searchInput!!.maxLines = 1
        searchInput!!.ellipsize = TextUtils.TruncateAt.END
        searchInput!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        searchInput!!.setHintTextColor(ContextCompat.getColor(context, R.color.message_input_hint_color))
        searchInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        // Every text change reruns the search with the current text.
        searchInput!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                getEmojiSearchAdapter().search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                getEmojiSearchAdapter().search(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
                getEmojiSearchAdapter().search(s.toString())
            }
        })

        mSearchFrame!!.addView(searchInput)
        addView(mSearchFrame)
    }

    /**
     * Showing goes through the searchFrame getter, which builds the panel if needed, and hides the
     * pager and app bar; hiding uses mSearchFrame directly so it never builds the panel.
     */
    fun searchStateVisibility(searchState: Boolean) {
        if (searchState) {
            searchFrame.visibility = View.VISIBLE
            pager?.setVisibility(View.GONE)
            appBar?.setVisibility(View.GONE)
        } else {
            mSearchFrame?.setVisibility(View.GONE)
            pager?.setVisibility(View.VISIBLE)
            appBar?.setVisibility(View.VISIBLE)
        }
    }

    private val searchFrame: RelativeLayout
        get() {
            if (mSearchFrame == null) {
                createSearchState(context)
            }
            return mSearchFrame!!
        }

    /**
     * Created on first use and shared by the search strip and addEmojiToRecent.
     */
    fun getEmojiSearchAdapter(): EmojiSearchAdapter {
        if (mEmojiSearchAdapter == null) {
            mEmojiSearchAdapter = EmojiSearchAdapter()
        }
        return mEmojiSearchAdapter!!
    }

    /**
     * emojiPage -1 binds the recent list, other values index EmojiData.dataColored. Category
     * entries are drawn with their saved tone, while the tag keeps the base code so emojiColor
     * lookups and the picker use the base key.
     */
    private inner class EmojiGridAdapter(private val emojiPage: Int) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Ids are positions, so an item's id changes when the list changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemCount(): Int {
            return if (emojiPage == -1) {
                Emoji.recentEmoji.size
            } else EmojiData.dataColored[emojiPage].size

        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val imageView = holder.itemView as ImageViewEmoji
            val code: String
            val coloredCode: String
            if (emojiPage == -1) {
                code = Emoji.recentEmoji[position]
                coloredCode = code
            } else {
                code = EmojiData.dataColored[emojiPage][position]
                val color = Emoji.emojiColor[code]
                coloredCode = if (color != null) {
                    addColorToCode(code, color)
                } else {
                    code
                }
            }
            imageView.setImageDrawable(Emoji.getEmojiBigDrawable(coloredCode))
            imageView.setTag(code)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val imageView = ImageViewEmoji(context)
            return ViewHolder(imageView)
        }
    }
    /**
     * Pages are the prebuilt frames in views: instantiateItem attaches one and destroyItem
     * detaches it. Icons are read by page index, so the page count, dataColored.size + 1, must not
     * exceed the nine icons.
     */
    private inner class EmojiPagesAdapter : PagerAdapter(), PagerSlidingTabStrip.IconTabProvider {

        override fun getCount(): Int {
            return views.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(views[position])
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = views[position]
            container.addView(view)
            return view
        }

        override fun canScrollToTab(position: Int): Boolean {
            return true
        }

        override fun getPageIconDrawable(position: Int): Drawable? {
            return icons!![position]
        }
    }
    /**
     * Needs the pager from createPager. Scroll and snap flags let the header scroll away with the
     * grid and settle fully shown or fully hidden; without them the header stays fixed.
     */
    private fun createTopTabs(context: Context) {
        if (widthScrollingToolbar) {
            appBar = AppBarLayout(context)
            appBar!!.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            appBar!!.setFitsSystemWindows(true)
            appBar!!.setTargetElevation(0f)
            appBar!!.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.drawable.appbar_always_elevated))
            appBar!!.addOnOffsetChangedListener(appBarOffsetChangedListener)
            addView(appBar, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 40))
        } else {
            frameLayout = FrameLayout(context)
            frameLayout!!.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            frameLayout!!.setFitsSystemWindows(true)
            addView(frameLayout, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 40))
        }
        if (widthScrollingToolbar) {
            val p = AppBarLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            p.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)
            collapsingToolbarLayout!!.setLayoutParams(p)
            appBar?.addView(collapsingToolbarLayout)
        } else {
            val p = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            collapsingToolbarLayout!!.setLayoutParams(p)
            frameLayout?.addView(collapsingToolbarLayout)
        }
        pagerSlidingTabStrip = PagerSlidingTabStrip(context, this)
        pagerSlidingTabStrip!!.setViewPager(pager!!)
        collapsingToolbarLayout?.addView(pagerSlidingTabStrip)
    }

    /**
     * Any change away from GONE resorts recent emoji and redraws the recent page.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility != View.GONE) {
            Emoji.sortEmoji()
            adapters[0].notifyDataSetChanged()
        }
    }

    /**
     * Slot 0 is the recent tab and slots 1 to 8 the category tabs; the !! calls throw if
     * DrawableManager has not set a drawable.
     */
    private fun initTopTabsIcons() {
        val icons = arrayOfNulls<Drawable>(9)
        icons[0] = DrawableManager.emijiTabRecentDrawable!!
        icons[1] = DrawableManager.emijiTab1Drawable!!
        icons[2] = DrawableManager.emijiTab2Drawable!!
        icons[3] = DrawableManager.emijiTab3Drawable!!
        icons[4] = DrawableManager.emijiTab4Drawable!!
        icons[5] = DrawableManager.emijiTab5Drawable!!
        icons[6] = DrawableManager.emijiTab6Drawable!!
        icons[7] = DrawableManager.emijiTab7Drawable!!
        icons[8] = DrawableManager.emijiTab8Drawable!!
        this.icons = icons
    }

    /**
     * Page a uses adapter a - 1, so page 0 is recent. Cells aim for 44dp width; with nested
     * scrolling the grid drives the app bar collapse, and without it the grid is inset 40 at top
     * and bottom instead.
     */
    private fun createPager(context: Context) {

        for (a in 0 until EmojiData.dataColored.size + 1) {
            val emojiGridView = RecyclerView(context)
            emojiGridView.layoutManager = GridAutofitLayoutManager(context, ProjectUtils.dpToPx(44), 1, false)
            val adapter = EmojiGridAdapter(a - 1)
            emojiGridView.addOnScrollListener(onScrollListener)
            emojiGridView.adapter = adapter
            adapters.add(adapter)
            emojiGrids.add(emojiGridView)

            val frameLayout = FrameLayout(context)

            if (widthScrollingToolbar) {
                emojiGridView.setNestedScrollingEnabled(true)
                frameLayout.addView(emojiGridView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP or Gravity.START))
            } else {
                frameLayout.addView(emojiGridView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP or Gravity.START, 0f, 40f, 0f, 40f))
            }

            views.add(frameLayout)

        }

        pager = ViewPager(context)
        // Keeps one page on each side of the current one attached.
        pager!!.setOffscreenPageLimit(1)
        pager!!.setAdapter(EmojiPagesAdapter())

        if (widthScrollingToolbar) {
            pager!!.setNestedScrollingEnabled(true)
        }
        val layoutParams = CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        if (widthScrollingToolbar) {
            // ScrollingViewBehavior places the pager below the app bar and links their scrolling.
            layoutParams.setBehavior(AppBarLayout.ScrollingViewBehavior())
        }
        pager!!.setLayoutParams(layoutParams)

        addView(pager)

    }

    private fun createPickerView(context: Context) {

        pickerView = EmojiColorPickerView(context, emojiSize)
        // The popup is 222 by 56 dp and does not ask for the keyboard. A menu key release that is
        // not a repeat closes it while shown.
        pickerViewPopup = EmojiPopupWindow(pickerView!!, ProjectUtils.dpToPx(222), ProjectUtils.dpToPx(56))
        pickerViewPopup!!.setOutsideTouchable(true)
        pickerViewPopup!!.setClippingEnabled(true)

        pickerViewPopup!!.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED)
        pickerViewPopup!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
        pickerViewPopup!!.contentView?.setFocusableInTouchMode(true)
        pickerViewPopup!!.contentView?.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_MENU && event.repeatCount == 0 && event.action == KeyEvent.ACTION_UP && pickerViewPopup != null && pickerViewPopup!!.isShowing) {
                pickerViewPopup!!.dismiss()
                return@OnKeyListener true
            }
            false
        })
    }

    /**
     * Suppresses layout requests raised while onMeasure sets isLayout.
     */
    override fun requestLayout() {
        if (isLayout) {
            return
        }
        super.requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (lastNotifyWidth != r - l) {
            lastNotifyWidth = r - l

        }
        super.onLayout(changed, l, t, r, b)
    }

    /**
     * The header's width is set to the measured width and the children are measured at that width
     * and mHeight, both exact; isLayout blocks the layout requests this triggers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        isLayout = true
        val layoutParams = (if (widthScrollingToolbar) appBar?.getLayoutParams() else frameLayout?.getLayoutParams()) as CoordinatorLayout.LayoutParams
        layoutParams.width = MeasureSpec.getSize(widthMeasureSpec)
        if (heightMeasureSpec > 0) {
            mHeight = MeasureSpec.getSize(heightMeasureSpec)
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMeasureSpec, mHeight)
        isLayout = false
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The EMOJI_LOADED payload is a page index, so it must be an Int within the adapters
        // range.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.EMOJI_LOADED) { o -> adapters[o as Int].notifyDataSetChanged() }
    }

    /**
     * Also closes an open picker so it does not remain shown after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
        if (pickerViewPopup != null && pickerViewPopup!!.isShowing) {
            pickerViewPopup?.dismiss()
        }
    }

    /**
     * Expands the bar, animated, only when its bottom differs from its height, meaning it is
     * partly scrolled away; with no app bar both read 0 and nothing happens.
     */
    internal fun setExpanded() {
        val top = appBar?.getHeight() ?: 0
        val bottom = appBar?.getBottom() ?: 0

        if (top - bottom != 0) {
            if (widthScrollingToolbar) {
                appBar?.setExpanded(true, true)
            }
        }
    }

    /**
     * The recent grid drives the app bar collapse only while it has entries.
     */
    fun setScrollEnable() {
        if (widthScrollingToolbar) {
            emojiGrids[0].setNestedScrollingEnabled(!Emoji.recentEmoji.isEmpty())
        }
    }

    /**
     * The view calls back through this for emoji choices, clearing recent emoji, scroll deltas and
     * leaving search.
     */
    interface EmojiListener {
        fun onEmojiSelected(symbol: String)

        fun onClearEmojiRecent()

        fun showBottomTab(show: Boolean, animation: Boolean)

        fun checkBottomTabScroll(dy: Float)

        fun backFromSearch()

        fun getScreenWidth(): Int?
    }

    /**
     * Results for the search strip. An empty query shows recent emoji and any other query asks the
     * storage service. A query starting with a space, or an empty result, shows the not-found
     * label and hides the strip; only non-empty results trigger notifyDataSetChanged.
     */
    inner class EmojiSearchAdapter : RecyclerView.Adapter<ViewHolder>() {
        var result: ArrayList<String> = ArrayList<String>()

        override fun getItemCount(): Int {
            return result.size
        }

        fun search(q: String) {
            result = if (TextUtils.isEmpty(q)) {
                Emoji.recentEmoji
            } else {
                ZangiEngine.getInstance().getStorageService().getEmojis(q) as ArrayList<String>
            }
            if (q.length > 0 && q[0] == ' ') {
                if (tvNotFound != null) {
                    tvNotFound!!.visibility = View.VISIBLE
                }
                if (searchRecycler != null) {
                    searchRecycler!!.visibility = View.GONE
                }
                return
            }
            if (result.isEmpty()) {
                if (tvNotFound != null) {
                    tvNotFound!!.visibility = View.VISIBLE
                }
                if (searchRecycler != null) {
                    searchRecycler!!.visibility = View.GONE
                }
            } else {
                if (tvNotFound != null) {
                    tvNotFound!!.visibility = View.GONE
                }
                if (searchRecycler != null) {
                    searchRecycler!!.visibility = View.VISIBLE
                }
                notifyDataSetChanged()
            }
        }

        /**
         * Draws with the saved tone but tags the base code, like the category grids.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val imageView = holder.itemView as ImageViewEmoji
            val code = result[position]
            val color = Emoji.emojiColor[code]
            imageView.setImageDrawable(Emoji.getEmojiBigDrawable(if (color != null) addColorToCode(code, color) else code))
            imageView.setTag(code)
        }

        /**
         * Search cells are a fixed 45dp square, unlike the grid cells sized by their layout
         * manager.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val imageView = ImageViewEmoji(context)
            imageView.setLayoutParams(CoordinatorLayout.LayoutParams(getDp(45), getDp(45)))
            return ViewHolder(imageView)
        }
    }
}
