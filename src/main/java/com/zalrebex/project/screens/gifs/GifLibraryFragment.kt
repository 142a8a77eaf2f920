/*
 * Shows every stored gif in a grid and keeps the grid current. The view is built in code:
 * linearLayout creates a container holding a RecyclerView, and onCreateView fills that
 * RecyclerView through an adapter over the storage service's gifs, laid out by a GridLayoutManager
 * with one span per pixel of device width. onConfigurationChanged rebuilds the adapter and grid
 * for the new width. The fragment listens on the default EventBus from onCreate until onDestroy,
 * reloading the gifs when an event flags a removal or update, and long presses are passed out
 * through delegate.
 */
package com.zalrebex.project.screens.gifs

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.EventForEventBus
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.ProjectUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GifLibraryFragment : BaseScreen(), GifLibraryRecyclerViewAdapter.GifLibraryRecyclerViewAdapterDelegate {
    private var recyclerView: RecyclerView? = null
    private var _linearLayout: LinearLayout? = null
    var layoutManager: GridLayoutManager? = null
    private var deviceWidth: Int = 0
    private var gifLibraryRecyclerViewAdapter: GifLibraryRecyclerViewAdapter? = null
    private var _noGifsLL: LinearLayout? = null
    var delegate: GifLibraryFragmentDelegate? = null

    /**
     * Built once and cached in _linearLayout. The RecyclerView is created only here, so
     * recyclerView stays null until this getter first runs, which is why onCreateView reads
     * linearLayout before configuring recyclerView.
     */
    private val linearLayout: LinearLayout
        get() {
            if (_linearLayout == null) {
                _linearLayout = LinearLayout(context)

                context?.also {
                    recyclerView = RecyclerView(it)
                }

                val layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                _linearLayout?.layoutParams = layoutParams

                _linearLayout?.addView(recyclerView)
            }

            return _linearLayout as LinearLayout
        }

    /**
     * Built once on first read: a vertical, centred column with a title and a description,
     * appended to linearLayout after the RecyclerView.
     */
    val noGifsLL: LinearLayout
        get() {
            if (_noGifsLL == null) {
                _noGifsLL = LinearLayout(context)

                val laytoutParams = RelativeLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                laytoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                _noGifsLL?.layoutParams = laytoutParams

                _noGifsLL?.orientation = LinearLayout.VERTICAL
                _noGifsLL?.gravity = Gravity.CENTER
                val titleTV = TextView(context)
                titleTV.gravity = Gravity.CENTER
                titleTV.text = resources.getString(R.string.no_gifs_title)
                titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                // The getColor overload that takes a theme exists from API 23 (M), so older
                // versions use the overload without one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    titleTV.setTextColor(resources.getColor(R.color.recent_stick_text_color, context!!.theme))
                } else {
                    titleTV.setTextColor(resources.getColor(R.color.recent_stick_text_color))
                }
                val laytoutParamsTitleTV = RelativeLayout.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                laytoutParamsTitleTV.addRule(RelativeLayout.CENTER_IN_PARENT)
                // Leaves a 10 dp gap between the title and the description below it.
                laytoutParamsTitleTV.bottomMargin = ProjectUtils.dpToPx(10)

                titleTV.layoutParams = laytoutParamsTitleTV
                _noGifsLL?.addView(titleTV)

                val descTV = TextView(context)
                descTV.gravity = Gravity.CENTER
                descTV.text = resources.getString(R.string.no_gifs_desc)
                descTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    descTV.setTextColor(resources.getColor(R.color.recent_stick_text_color, context!!.theme))
                } else {
                    descTV.setTextColor(resources.getColor(R.color.recent_stick_text_color))
                }
                val laytoutParamsDescTV = RelativeLayout.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                laytoutParamsDescTV.addRule(RelativeLayout.CENTER_IN_PARENT)
                descTV.layoutParams = laytoutParamsDescTV
                _noGifsLL?.addView(descTV)

                // Reading linearLayout here creates the container if needed, so the empty-state
                // column always lands inside it.
                linearLayout.addView(_noGifsLL)
            }

            return _noGifsLL as LinearLayout
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy, this bounds the period in which onMessageEvent can
        // be called.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ll = linearLayout
        // Element 0 of getRealSize serves as the width, both as the grid's span count and as the
        // adapter's width.
        deviceWidth = ProjectUtils.getRealSize(context).get(0)

        context?.also {
            // The adapter is only created when a context exists; otherwise the safe calls below
            // are skipped and the RecyclerView gets no adapter.
            gifLibraryRecyclerViewAdapter = GifLibraryRecyclerViewAdapter(Engine.getInstance().storageService.getAllGifs(), context!!, deviceWidth)
        }
        // The grid has one span per pixel of device width; each gif spans its frame width.
        gifLibraryRecyclerViewAdapter?.layoutManager = GridLayoutManager(context, deviceWidth)
        // Each gif takes spans equal to its frame width, truncated to Int. Example: with a width
        // of 1080, a gif 360 wide takes 360 spans, so three such gifs fill a row; a gif that does
        // not fit the spans left in a row moves to the next.
        this.gifLibraryRecyclerViewAdapter?.layoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val result = gifLibraryRecyclerViewAdapter!!.giphies.get(position)
                return result.frame.width.toInt()
            }
        })

        gifLibraryRecyclerViewAdapter?.delegate = this

        // The same GridLayoutManager instance is kept on the adapter and used by the RecyclerView.
        recyclerView?.layoutManager = gifLibraryRecyclerViewAdapter?.layoutManager
        // Tells the RecyclerView that adapter content changes do not change its own size.
        recyclerView?.setHasFixedSize(true)

        recyclerView?.adapter = gifLibraryRecyclerViewAdapter

        return ll
    }

    public override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The width is read again so that a new adapter and grid match the new orientation or
        // screen size; the previous adapter is replaced.
        deviceWidth = ProjectUtils.getRealSize(context).get(0)

        context?.also {
            gifLibraryRecyclerViewAdapter = GifLibraryRecyclerViewAdapter(Engine.getInstance().storageService.getAllGifs(), context!!, deviceWidth)
        }
        // The grid has one span per pixel of device width; each gif spans its frame width.
        gifLibraryRecyclerViewAdapter?.layoutManager = GridLayoutManager(context, deviceWidth)
        gifLibraryRecyclerViewAdapter?.layoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val result = gifLibraryRecyclerViewAdapter!!.giphies.get(position)
                return result.frame.width.toInt()
            }
        })

        gifLibraryRecyclerViewAdapter?.delegate = this
        // Unlike onCreateView, animation is started on the rebuilt adapter straight away.
        gifLibraryRecyclerViewAdapter?.startGifAnimation(false)

        recyclerView?.layoutManager = gifLibraryRecyclerViewAdapter?.layoutManager
        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = gifLibraryRecyclerViewAdapter
    }

    /**
     * Forwards the long press; it is dropped when no delegate is set.
     */
    override fun onLongClick(result: GiphyResult) {
        delegate?.onGifLongPress(result)
    }

    override fun sendGif(result: GiphyResult) {

    }

    /**
     * MAIN mode delivers the event on the main thread whatever thread posted it. Events without
     * removeOrUpdateGif are ignored, and a matching event reloads the whole list from storage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventForEventBus) {
        if (event.removeOrUpdateGif) {
            gifLibraryRecyclerViewAdapter?.update(Engine.getInstance().storageService.getAllGifs())
        }
    }

    /**
     * Has no effect until onCreateView or onConfigurationChanged has created the adapter.
     */
    fun startGifAnimation() {
        gifLibraryRecyclerViewAdapter?.startGifAnimation()
    }

    /**
     * Likewise does nothing while no adapter exists.
     */
    fun stopGifAnimation() {
        gifLibraryRecyclerViewAdapter?.stopGifAnimation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host to receive gifs that were long-pressed in this grid.
     */
    interface GifLibraryFragmentDelegate {
        fun onGifLongPress(result: GiphyResult)
    }
}
