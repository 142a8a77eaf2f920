/*
 * Builds a search bar for the bottom panel in code, as a RelativeLayout holding a result label on
 * the start side and up and down arrow image buttons on the end side. The init block creates the
 * label, then the down arrow, then the up arrow, whose position depends on the down arrow's id.
 * Arrow taps go to a delegate held through a WeakReference. The enable and disable methods swap
 * each arrow's icon and toggle its enabled and focusable state. The SearchBy variants choose which
 * arrow a logical direction means.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.hide
import com.zalrebex.project.isHide
import com.zalrebex.project.isShow
import com.zalrebex.project.show
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference

class BottomSearchView(context: Context) : RelativeLayout(context) {

    private val mContext: Context = context
    lateinit var searchResultInfo: TextView
    lateinit var searchArrowDown: ImageView
    lateinit var searchArrowUp: ImageView
    /**
     * Held weakly so this view does not keep its owner alive; when it is null or already
     * collected, arrow taps do nothing.
     */
    var delegate: WeakReference<BottomSearchViewDelegate>? = null

    init {
        isClickable = true
        isFocusable = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_edit_text_input_background_color))
        setPadding(ProjectUtils.dpToPx(20), 0, ProjectUtils.dpToPx(20), 0)
        // Each create method assigns its lateinit field, so every other method here assumes init
        // has run.
        createSearchResultTextView(context)
        createSearchArrowDownImageView(context)
        createSearchArrowUpImageView(context)
    }

    private fun createSearchArrowDownImageView(context: Context) {
        searchArrowDown = ImageView(context)
        searchArrowDown.id = R.id.search_arrow_down_blue
        searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
        searchArrowDown.setOnClickListener {
            delegate?.get()?.arrowDownClick()
        }
        val buttonsParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        buttonsParams.addRule(CENTER_VERTICAL)
        buttonsParams.addRule(ALIGN_PARENT_END)
        searchArrowDown.layoutParams = buttonsParams
        this.addView(searchArrowDown)
    }

    private fun createSearchArrowUpImageView(context: Context) {
        searchArrowUp = ImageView(context)
        searchArrowUp.id = R.id.search_arrow_up_blue
        searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
        searchArrowUp.setPadding(ProjectUtils.dpToPx(20), 0, ProjectUtils.dpToPx(20), 0)
        searchArrowUp.setOnClickListener {
            delegate?.get()?.arrowUpClick()
        }
        val buttonsParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        buttonsParams.addRule(CENTER_VERTICAL)
        // START_OF places the up arrow just before the down arrow, and the up arrow's 20dp
        // horizontal padding spaces the two icons apart.
        buttonsParams.addRule(START_OF, R.id.search_arrow_down_blue)
        searchArrowUp.layoutParams = buttonsParams
        this.addView(searchArrowUp)
    }

    private fun createSearchResultTextView(context: Context) {
        searchResultInfo = TextView(context)
        searchResultInfo.id = R.id.search_result
        searchResultInfo.text = context.resources.getText(R.string.no_results)
        searchResultInfo.textSize = 15F
        // The colour comes from the application context rather than the context passed in.
        searchResultInfo.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_blue_color))
        searchResultInfo.gravity = Gravity.CENTER_VERTICAL
        // The label starts hidden even though it holds the no-results text, and appears only
        // through showSearchResultInfoText.
        searchResultInfo.hide()
        val searchResultParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        searchResultParams.addRule(CENTER_VERTICAL)
        searchResultParams.addRule(ALIGN_PARENT_START)
        searchResultInfo.layoutParams = searchResultParams
        this.addView(searchResultInfo)
    }

    private fun disableSearchArrowDownButton() {
        // Disabling restores the plain blue icon, and enabling switches to the focusable drawable,
        // so the icon tracks the enabled state.
        searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
        searchArrowDown.isEnabled = false
        searchArrowDown.isFocusable = false
    }

    private fun disableSearchArrowUpButton() {
        searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
        searchArrowUp.isEnabled = false
        searchArrowUp.isFocusable = false
    }

    fun disableSearchArrowButtons() {
        disableSearchArrowUpButton()
        disableSearchArrowDownButton()
    }

    /**
     * Under DATE the down direction is the down arrow, but for any other SearchBy it is the up
     * arrow: with a non-DATE value this call disables searchArrowUp.
     */
    fun disableSearchDownButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) {
            disableSearchArrowDownButton()
        } else {
            disableSearchArrowUpButton()
        }
    }

    /**
     * Mirror of disableSearchDownButton: under DATE it disables the up arrow, and otherwise the
     * down arrow.
     */
    fun disableSearchUpButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) {
            disableSearchArrowUpButton()
        } else {
            disableSearchArrowDownButton()
        }
    }

    /**
     * Uses the same mapping as disableSearchDownButton, so paired enable and disable calls with
     * the same SearchBy act on the same arrow.
     */
    fun enableSaerchDownButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) {
            enableSearchArrowDownButton()
        } else {
            enableSearchArrowUpButton()
        }
    }

    fun enableSearchArrowButtons() {
        enableSearchArrowUpButton()
        enableSearchArrowDownButton()
    }

    fun enableSearchArrowDownButton() {
        searchArrowDown.setImageResource(R.drawable.ic_arrow_down_focusable)
        searchArrowDown.isEnabled = true
        searchArrowDown.isFocusable = true
    }

    fun enableSearchArrowUpButton() {
        searchArrowUp.setImageResource(R.drawable.ic_arrow_up_focusable)
        searchArrowUp.isEnabled = true
        searchArrowUp.isFocusable = true
    }

    /**
     * Under DATE this enables the up arrow, and otherwise the down arrow, matching
     * disableSearchUpButton.
     */
    fun enableSearchUpButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) {
            enableSearchArrowUpButton()
        } else {
            enableSearchArrowDownButton()
        }
    }

    /**
     * The isShow check avoids a redundant visibility change. The text is cleared even when the
     * label was already hidden, so stale results do not reappear on the next show.
     */
    fun hideSearchResultInfoText() {
        if (searchResultInfo.isShow()) {
            searchResultInfo.hide()
        }
        searchResultInfo.text = ""
    }

    /**
     * The label is made visible before its text is set, and the text is replaced on every call.
     */
    fun showSearchResultInfoText(infoText: String) {
        if (searchResultInfo.isHide()) {
            searchResultInfo.show()
        }
        searchResultInfo.text = infoText
    }

    /**
     * Implemented by the owner and set through the delegate field. Each method is called once per
     * tap on its arrow, and only while that arrow is enabled.
     */
    interface BottomSearchViewDelegate {
        fun arrowDownClick()
        fun arrowUpClick()
    }
}
