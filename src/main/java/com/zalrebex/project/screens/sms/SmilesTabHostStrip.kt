package com.zalrebex.project.screens.sms

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.StickerView
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.sms.smile.model.SmileItem
import com.zalrebex.project.screens.sms.smile.model.SmileType
import com.zalrebex.project.utils.ProjectUtils

/**
 * Strip of tabs of the sticker panel, one per page of the ViewPager, each showing the icon of its
 * SmileItem, between the market and settings tabs; a tap shows its page, and a page change expands the panel.
 */
class SmilesTabHostStrip(context: Context, private val stickerView: StickerView) : HorizontalScrollView(context) {
    private var pager: ViewPager? = null
    private val tabsContainer = LinearLayout(context)
    private val densityName = ZangiFileUtils.getDensityName(context)

    interface IconTabProvider {
        fun canScrollToTab(position: Int): Boolean
        fun getPageIconDrawable(position: Int): SmileItem
    }

    init {
        isFillViewport = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        tabsContainer.orientation = LinearLayout.HORIZONTAL
        addView(tabsContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(pager: ViewPager) {
        this.pager = pager
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
                stickerView.setExpanded()
            }
        })
        notifyDataSetChanged()
    }

    fun notifyDataSetChanged() {
        tabsContainer.removeAllViews()
        val adapter = pager?.adapter ?: return
        // The market tab leads and the settings tab ends the strip, as in SmilesTabHostAdapter; neither has a
        // page: a tap opens the sticker store (index 0) or the sticker settings (a non-zero index).
        if (Constants.IS_STICKER_MARKET_ENABLED) addTab(SmileItem(SmileType.MARKET)) { stickerView.openActivitis(0) }
        for (i in 0 until adapter.count) {
            addTab(if (adapter is IconTabProvider) adapter.getPageIconDrawable(i) else null) {
                if (adapter !is IconTabProvider || adapter.canScrollToTab(i)) pager?.currentItem = i
            }
        }
        val settings = tabsContainer.childCount
        if (Constants.IS_STICKER_SETTINGS_ENABLED) addTab(SmileItem(SmileType.SETTINGS)) { stickerView.openActivitis(settings) }
        selectTab(pager?.currentItem ?: 0)
    }

    private fun addTab(item: SmileItem?, onTap: () -> Unit) {
        val tab = AppCompatImageView(context)
        tab.scaleType = ImageView.ScaleType.CENTER_INSIDE
        if (item != null) setIcon(tab, item)
        tab.setOnClickListener { onTap() }
        // the shown page's tab stands out
        tab.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(ContextCompat.getColor(context, R.color.conversation_tab_selected_background_color)))
        }
        // a fixed width: a package's icon is as large as its file, and five tabs fit a 320dp screen, more scroll
        tabsContainer.addView(tab, LinearLayout.LayoutParams(ProjectUtils.dpToPx(64), ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** A page's tab stands after the market tab, when there is one. */
    private fun selectTab(position: Int) {
        for (i in 0 until tabsContainer.childCount) tabsContainer.getChildAt(i).isSelected = i == position + StickerView.deltaWhenStickerMarketEnabled
    }

    private fun setIcon(tab: ImageView, item: SmileItem) {
        when (item.smileType) {
            SmileType.EMOJI -> tab.setImageResource(R.drawable.ic_stickerpanel_emoji)
            SmileType.RECENT -> tab.setImageResource(R.drawable.ic_stickerpanel_recent)
            SmileType.MARKET -> tab.setImageResource(R.drawable.ic_stickerpanel_add)
            SmileType.SETTINGS -> tab.setImageResource(R.drawable.ic_stickerpanel_settings)
            SmileType.BUCKET -> {
                val key = item.bucket?.key
                val bitmap = if (key == null || key == Constants.NATIVE_STICKER_BUCKET_KAY) null
                    else BitmapFactory.decodeFile(PathManager.STICKERS_DIR + key + densityName + "/other/icon.png")
                if (bitmap != null) tab.setImageBitmap(bitmap) else tab.setImageResource(R.drawable.def_sticker_indikator_image)
            }
            else -> tab.setImageDrawable(null)
        }
    }
}
