/*
 * Hosts an emoji panel, a sticker panel and a GIF panel stacked in one CoordinatorLayout, with a
 * bottom bar pinned over them, and forwards the callbacks of all of them to a
 * ChatSmilesViewDelegate. The emoji view and bottom bar are built at construction, while the
 * sticker and GIF views are built only the first time their getters are read.
 * updateViewsVisibility switches panels by BottomBarState, and scroll deltas reported by children
 * are summed to slide the bottom bar out of view or back in. Whether the bar is hidden is kept in
 * its tag, which showBottomTab and checkBottomTabScroll both read.
 */
package com.zalrebex.project.bottomPanel

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.emojies.AppInterpolator
import com.zalrebex.project.emojies.EmojiView
import com.zalrebex.project.utils.ProjectUtils

/**
 * Construction happens only through this custom constructor, so the lint check for standard view
 * constructors is suppressed; thisHeight is passed to every panel, currentWidth only to the GIF
 * view.
 */
@SuppressLint("ViewConstructor")
class ChatSmilesView(context: Context, private var thisHeight: Int, private var currentWidth: Int,
                     state: BottomBar.BottomBarState, listener: ChatSmilesViewDelegate) : CoordinatorLayout(context), GifView.GifViewDelegate, StickerView.StickerViewDelegate, EmojiView.EmojiListener, BottomBar.BottomBarDelegate {
    var emojiView: EmojiView? = null
    var bottomBar: BottomBar? = null
    private var _gifView: GifView? = null
    private var _stickerView: StickerView? = null
    /**
     * Scroll distance summed since the last reset; positive totals move toward hiding the bar,
     * negative toward showing it.
     */
    private var lastBottomScrollDy = 0.0f
    /**
     * Falls back to a zero-height bar when the context has no resources.
     */
    private var bottomBarHeight: Int = MainApplication.Companion
            .getMainContext().resources?.getDimensionPixelOffset(R.dimen.bottom_bar_height) ?: 0
    var state: BottomBar.BottomBarState = BottomBar.BottomBarState.SMILE

    var delegate: ChatSmilesViewDelegate? = null
    /**
     * Kept so a running slide can be cancelled before another starts.
     */
    private var bottomTabContainerAnimation: AnimatorSet? = null

    /**
     * The emoji view is added before the bar so the bar, added later, draws above it; assigning
     * state here does not change any panel's visibility.
     */
    init {
        delegate = listener
        createEmojiView(context)
        createBottomBar()
        this.state = state
    }

    private fun createBottomBar() {
        bottomBar = BottomBar(context)
        val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight)
        params.gravity = Gravity.BOTTOM
        bottomBar?.layoutParams = params
        bottomBar?.bottomBarDelegate = this
        addView(bottomBar)
    }

    private fun createEmojiView(context: Context) {
        emojiView = EmojiView(context, thisHeight, this)
        val emojiParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        emojiView?.layoutParams = emojiParams
        addView(emojiView)
    }

    private fun createGifView() {
        _gifView = GifView(context, thisHeight, currentWidth)
        _gifView?.setGifDelegate(this)
        addView(gifView)
        // Panels added after the bar would cover it, so the bar is raised again.
        bottomBar?.bringToFront()
    }

    private fun createStickerView() {
        _stickerView = StickerView(context, thisHeight)
        val emojiParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        _stickerView?.layoutParams = emojiParams
        _stickerView?.delegate = this
        addView(_stickerView)
        bottomBar?.bringToFront()
    }

    /**
     * Creates and adds the GIF view on first read, so every later read returns the same instance.
     */
    private val gifView: GifView
        get() {
            if (_gifView == null) {
                createGifView()
            }
            return _gifView!!
        }

    private val stickerView: StickerView
        get() {
            if (_stickerView == null) {
                createStickerView()
            }
            return _stickerView!!
        }

    override fun backFromSearch() {
        delegate?.backFromSearch()
    }

    /**
     * With a threshold of 96 px, deltas of 60 and then 40 sum to 100 and hide the bar. A total
     * that runs against the bar's current state (negative while shown, positive while hidden) is
     * reset to zero so it cannot build up.
     */
    override fun checkBottomTabScroll(dy: Float) {
        lastBottomScrollDy += dy
        val minimumDy = ProjectUtils.dp(48f)
        if (lastBottomScrollDy >= minimumDy) {
            showBottomTab(false, true)
        } else if (lastBottomScrollDy <= -minimumDy) {
            showBottomTab(true, true)
        } else if (bottomBar?.tag == null && lastBottomScrollDy < 0 ||
                bottomBar?.tag != null && lastBottomScrollDy > 0) {
            lastBottomScrollDy = 0f
        }
    }

    override fun deleteClick() {
        delegate?.deleteClick()
    }

    override fun getBottomPadding(): Int {
        return delegate?.getBottomPadding() ?: 0
    }

    override fun getCurrentWidth(): Int {
        return delegate?.getCurrentWidth() ?: 0
    }

    override fun getScreenWidth(): Int? {
        return delegate?.getScreenWidth()
    }

    /**
     * Clearing recent emoji is ignored while the emoji search is open.
     */
    override fun onClearEmojiRecent() {
        if (state != BottomBar.BottomBarState.SEARCHEMOJI) {
            delegate?.onClearEmojiRecent()
        }
    }

    override fun onEmojiSelected(emoji: String) {
        delegate?.onEmojiSelected(emoji)
    }

    override fun onGifLongPress(gifObj: GiphyResult) {
        delegate?.onGifLongPress(gifObj)
    }

    override fun onStickerClick(name: String) {
        delegate?.onStickerClick(name)
    }

    /**
     * Reconfigures only the panel currently shown for the new width. The tag is then set to the
     * hidden marker so the following show call passes its guard and always brings the bar back to
     * zero offset.
     */
    fun recreateView(width: Int) {
        when (state) {
            BottomBar.BottomBarState.STICKER -> {
                stickerView.viewPagerAdapter?.recentViewConfigChange()
            }
            BottomBar.BottomBarState.GIF -> {
                gifView.stopGifAnimation()
                gifView.reCreateGifState(width, getBottomPadding())
            }
            else -> {
            }
        }
        bottomBar?.tag = 1
        showBottomTab(true, true)
    }

    override fun sendGif(gifObj: GiphyResult) {
        delegate?.sendGif(gifObj)
    }

    /**
     * Hidden panels are reached through the backing fields, so a panel that was never opened is
     * not created just to be hidden; only the selected panel's getter may create it.
     */
    fun updateViewsVisibility(bottomBarState: BottomBar.BottomBarState) {
        this.state = bottomBarState
        when (bottomBarState) {
            BottomBar.BottomBarState.SMILE -> {
                emojiView?.visibility = View.VISIBLE
                emojiView?.searchStateVisibility(false)
                _stickerView?.visibility = View.GONE
                _gifView?.visibility = View.GONE
                _gifView?.stopGifAnimation()
            }
            BottomBar.BottomBarState.SEARCHEMOJI -> {
                emojiView?.visibility = View.VISIBLE
                emojiView?.searchStateVisibility(true)
                // Search mode hands the emoji search input to the delegate so the keyboard opens
                // on it.
                delegate?.openKeyPad(emojiView?.searchInput)

                _stickerView?.visibility = View.GONE
                _gifView?.visibility = View.GONE
                _gifView?.stopGifAnimation()
            }
            BottomBar.BottomBarState.STICKER -> {
                stickerView.visibility = VISIBLE
                emojiView?.visibility = View.GONE
                _gifView?.visibility = View.GONE
                _gifView?.stopGifAnimation()
            }
            BottomBar.BottomBarState.GIF -> {
                emojiView?.visibility = View.GONE
                // The GIF view is created here on first use, and its animation starts before it
                // becomes visible.
                gifView.startGifAnimation()
                _stickerView?.visibility = View.GONE
                gifView.visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Has no effect until the sticker view has been created.
     */
    fun setViewsBottomPadding(bottomPadding: Int) {
        _stickerView?.viewPagerAdapter?.setStickerViewsPadding(bottomPadding)
    }

    /**
     * Every call clears the scroll total, even when the bar is already in the requested state and
     * the method returns early.
     */
    override fun showBottomTab(show: Boolean, animated: Boolean) {
        lastBottomScrollDy = 0f

        // A non-null tag on the bottom bar marks it as hidden
        if (show && bottomBar?.tag == null) {
            return
        }

        if (!show && bottomBar?.tag != null) {
            return
        }

        // Cancelling first keeps two slides from driving translationY at once.
        if (bottomTabContainerAnimation != null) {
            bottomTabContainerAnimation?.cancel()
            bottomTabContainerAnimation = null
        }

        // The tag is flipped before animating, so a call arriving mid-animation sees the new
        // state.
        bottomBar?.tag = if (!show) 1 else null

        if (animated) {
            bottomTabContainerAnimation = AnimatorSet()
            // Hiding slides the bar 54dp down over 200 ms with ease-out; showing slides it back to
            // 0.
            bottomTabContainerAnimation?.play(ObjectAnimator.ofFloat(bottomBar, View.TRANSLATION_Y, if (!show) {
                ProjectUtils.dp(54f).toFloat()
            } else {
                0f
            }))
            bottomTabContainerAnimation?.duration = 200
            bottomTabContainerAnimation?.interpolator = AppInterpolator.EASE_OUT
            bottomTabContainerAnimation?.start()
        } else {
            bottomBar?.translationY = if (!show) ProjectUtils.dp(54f).toFloat() else 0f
        }
    }

    override fun stateClick() {
        delegate?.stateClick()
    }

    /**
     * Implemented by the chat screen; this view relays taps, GIF sends and layout metrics through
     * it.
     */
    interface ChatSmilesViewDelegate {
        fun getBottomPadding(): Int
        fun deleteClick()
        fun onEmojiSelected(emoji: String)
        fun onStickerClick(name: String)
        fun onGifLongPress(gifObj: GiphyResult?)
        fun onSmileItemClick(text: SpannableStringBuilder?)
        fun onDeleteSmileClick()
        fun getCurrentWidth(): Int
        fun getScreenWidth(): Int
        fun stateClick()
        fun onClearEmojiRecent()
        fun backFromSearch()
        fun openKeyPad(editText: View?)
        fun sendGif(gifObj: GiphyResult?)
    }
}
