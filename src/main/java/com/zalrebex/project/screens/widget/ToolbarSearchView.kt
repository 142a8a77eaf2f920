/*
 * Builds, on first use, a search bar the height of the action bar, holding a text field and a
 * clear button. It forwards query edits and the search IME action to a delegate. The class is not
 * a view itself: searchBar and searchEditText are the entry points, and the first access of either
 * builds both through createToolbarSearchView, using the context kept from the constructor. The
 * clear button empties the field through the normal text-changed path, so the delegate sees it as
 * a query change to the empty string.
 */
package com.zalrebex.project.screens.widget

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.extended.CustomEditText
import com.zalrebex.project.getDp

class ToolbarSearchView(_context: Context) {
    interface ToolbarSearchViewDelegate {
        fun onQueryTextChanged(value: String, count: Int)
        fun onSearchButtonClik()
        fun onClearButtonClik()
    }

    /**
     * Must stay non-null until one of the getters has built the views, because they read it with a
     * non-null assertion.
     */
    var mContext: Context? = null
    private var _searchBar: RelativeLayout? = null
    private var _searchEditText: CustomEditText? = null
    var clearButton: ImageView? = null
    var delegate: ToolbarSearchViewDelegate? = null

    init {
        mContext = _context
    }

    private fun createToolbarSearchView(context: Context) {

        val tv = TypedValue()
        // Resolves the theme's action bar size to pixels; if the theme has no such attribute, the
        // bar gets height 0.
        val actionBarHeight =
            if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
            } else {
                0
            }

        _searchBar = RelativeLayout(context);
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.leftMargin = getDp(40)
        _searchBar?.layoutParams = params
        _searchBar?.gravity = Gravity.CENTER_VERTICAL
        _searchBar?.isClickable = true
        _searchBar?.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color));
        _searchBar?.clipChildren = false
        
        _searchEditText = CustomEditText(context)
        _searchEditText?.id = R.id.search_text_view

        val params1 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        // The field ends at the clear button's left edge, which relies on the clear button getting
        // R.id.search_clear_view below in the same RelativeLayout.
        params1.addRule(RelativeLayout.LEFT_OF, R.id.search_clear_view)
        // The start margin is read from MainApplication.mainContext, not from the context passed
        // in.
        val startPadding = MainApplication.mainContext.resources.getDimension(R.dimen._13sdp)
        params1.leftMargin = startPadding.toInt()

        _searchEditText?.layoutParams = params1

        _searchEditText?.hint = context.resources.getString(R.string.search)
        _searchEditText?.setImeActionLabel(context.resources.getString(R.string.search), EditorInfo.IME_NULL)
        _searchEditText?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        _searchEditText?.setHintTextColor(ContextCompat.getColor(context, R.color.search_view_text_color))
        _searchEditText?.inputType = InputType.TYPE_CLASS_TEXT
        _searchEditText?.gravity = Gravity.TOP
        _searchEditText?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        _searchEditText?.isCursorVisible = true
        _searchEditText?.setBackgroundResource(R.drawable.toolbar_search_edit_text_background)
        // Returning false leaves the action to the edit text's default handling after the delegate
        // has been told.
        _searchEditText?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                delegate?.onSearchButtonClik()
            }
            false
        }

        _searchEditText?.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The second argument is before, the count of characters replaced, not the new
                // length: typing one letter into an empty field passes 0, and deleting one passes
                // 1.
                delegate?.onQueryTextChanged(s.toString(), before)
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        _searchBar?.addView(_searchEditText)

        clearButton = ImageView(context)
        clearButton?.id = R.id.search_clear_view
        val clearParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        clearParams.addRule(RelativeLayout.CENTER_VERTICAL)
        clearButton?.layoutParams = clearParams
        // Horizontal padding on both sides comes from R.dimen.padding, falling back to 0 if
        // resources are null.
        clearButton?.setPadding(MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, 0, MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, 0)
        clearButton?.setImageResource(R.drawable.close_search_view)
        clearButton?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        clearButton?.setOnClickListener { v ->
            _searchEditText?.let {
                it.isCursorVisible = true
                it.enableInput(true)
                it.requestFocus()
                it.setText("")
            }
        }

        _searchBar?.addView(clearButton)
    }

    val searchBar: RelativeLayout
        get() {
            if (_searchBar == null) {
                // Both getters build the whole bar, so after the first call of either, the other
                // finds its field already set.
                createToolbarSearchView(mContext!!)
            }
            return _searchBar!!
        }

    val searchEditText: CustomEditText
        get() {
            if (_searchEditText == null) {
                createToolbarSearchView(mContext!!)
            }
            return _searchEditText!!
        }
}
