/*
 * Shows GIF search results in a horizontal strip, with a centred overlay for the loading animation
 * or a no-results message. The constructor builds the views and the adapter, then hides the
 * layout. update() starts a search for searchedText at offset 0, and the adapter asks for later
 * pages through updateSearch. The presenter's callback toggles the overlay, attaches the list and
 * feeds results to the adapter. lastSearchText records the text of the last search so that
 * repeated calls can be skipped.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.gifs.IMediaSearchPresenter
import com.zalrebex.project.core.gifs.MediaSearchPresenter
import com.zalrebex.project.utils.ProjectUtils

class GifLinearLayout : LinearLayout, GifHorizonatalPreviewAdapter.GifHorizonatalPreviewAdapterDelegate {
    private lateinit var loadingView: LottieAnimationView
    private var _noResult: RelativeLayout? = null
    private val list = ArrayList<GiphyResult>()
    var searchedText: String? = null
    var delegate: GifLinearLayoutDelegate? = null

    /**
     * Built on first access and cached. It reads loadingView and textView, so both must be set
     * before the first access; the constructor sets them before it calls addView(noResult).
     */
    private val noResult: RelativeLayout
        get() {
            if (_noResult == null) {
                _noResult = RelativeLayout(context)
                val params1 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                params1.addRule(RelativeLayout.CENTER_IN_PARENT)
                _noResult!!.layoutParams = params1
                _noResult!!.setBackgroundColor(context!!.resources.getColor(R.color.color_black_trans_60))
                loadingView.setAnimation("loading.json")
                loadingView.loop(true)
                val rl1 = RelativeLayout.LayoutParams(ProjectUtils.dpToPx(50), ProjectUtils.dpToPx(50))
                rl1.addRule(RelativeLayout.CENTER_IN_PARENT)
                loadingView.layoutParams = rl1
                loadingView.visibility = View.GONE
                _noResult!!.addView(loadingView)
                textView.text = resources.getString(R.string.no_results)
                textView.gravity = Gravity.CENTER
                textView.visibility = View.GONE
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                textView.layoutParams = params
                _noResult!!.addView(textView)

            }
            return _noResult!!
        }
    private lateinit var textView: TextView

    override fun onGifLongPress(giphyResult: GiphyResult) {
        delegate?.onGifLongPressFromGifLinearLayout(giphyResult)
    }

    private var adapterView: RecyclerView? = null
    private var gifHorizonatalPreviewAdapter: GifHorizonatalPreviewAdapter? = null

    private val presenter: IMediaSearchPresenter = MediaSearchPresenter()

    /**
     * Set to the text being searched and cleared to null after an empty or null result. This lets
     * update() retry the same text.
     */
    private var lastSearchText: String? = null

    /**
     * The adapter's data is cleared when text differs from the last searched text. The request
     * itself always uses searchedText, with null sent as an empty string.
     */
    fun searchGipysWithText(text: String?, offset: Int) {
        if (lastSearchText != text) {
            gifHorizonatalPreviewAdapter?.clearDataSource()
        }

        lastSearchText = searchedText

        // An offset of -1 leaves both adapter offsets as they are, so the presenter gets the
        // adapter's current searchOffset.
        if (offset != -1) {
            gifHorizonatalPreviewAdapter!!.lastSearchOffset = offset
            gifHorizonatalPreviewAdapter!!.searchOffset = offset
        }

        this.presenter.getSearchGifsWithText((searchedText ?: ""), gifHorizonatalPreviewAdapter!!.searchOffset) {
            loadingView.visibility = View.GONE
            loadingView.cancelAnimation()
            if (it != null && it.isNotEmpty()) {
                textView.visibility = View.GONE
                noResult.visibility = View.GONE
                // The list is attached only after the first non-empty result, and the parent check
                // stops it from being added twice.
                if (adapterView?.getParent() == null) {
                    addView(adapterView)
                }
            } else {
                noResult.visibility = View.VISIBLE
                textView.visibility = View.VISIBLE
                // Resetting this means that calling update() again with the same text searches
                // again instead of returning early.
                lastSearchText = null
            }

            // An empty list is still passed to the adapter, but a null result leaves the adapter
            // unchanged.
            if (it != null) {
                gifHorizonatalPreviewAdapter?.update(it)
            }
        }
    }

    interface GifLinearLayoutDelegate {
        fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult)
    }

    /**
     * The layout starts hidden. Its RecyclerView is 100dp high and scrolls horizontally, and it is
     * not attached here; only the overlay is added at first.
     */
    constructor(context: Context?) : super(context) {
        loadingView = LottieAnimationView(context)
        textView = TextView(context)
        adapterView = RecyclerView(context!!)
        visibility = GONE

        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(100))

        // The adapter shares this layout's list and reports long presses and paging requests back
        // to this layout.
        gifHorizonatalPreviewAdapter = GifHorizonatalPreviewAdapter(list, context)
        gifHorizonatalPreviewAdapter!!.delegate = this

        adapterView?.layoutManager = layoutManager
        adapterView?.layoutParams = params
        adapterView?.setHasFixedSize(true)
        adapterView?.adapter = gifHorizonatalPreviewAdapter
        addView(noResult)
    }

    fun update(){
        // Null is treated as an empty string, so update() compares and searches with an empty
        // query.
        if (searchedText == null){
            searchedText = ""
        }
        // For example, if searchedText and lastSearchText are both "cat", the call does nothing
        // and the visible results stay.
        if (lastSearchText == searchedText) {
            return
        }
        // Removing the list lets the overlay, which matches the parent size, show the loading
        // animation on its own.
        removeView(adapterView)
        noResult.visibility = View.VISIBLE
        textView.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        loadingView.playAnimation()

        // A tag of 0 shows the loading state without starting a search
        if (tag == 0) {
            return
        }

        searchGipysWithText(searchedText, 0)
    }

    /**
     * The adapter asks for the next page at this offset, using the current searchedText.
     */
    override fun updateSearch(offset: Int) {
        this.searchGipysWithText(searchedText, offset)
    }

}
