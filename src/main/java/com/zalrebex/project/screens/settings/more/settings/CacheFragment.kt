/*
 * Lists per-conversation cache usage in a RecyclerView, or shows an empty-state text when there is
 * nothing to list. Both data properties forward their values into the adapter through custom
 * setters once it exists. onCreateView builds the jid-to-conversation map from the size list if
 * none was given, creates the UI and adapter, then fills the size list from a value assigned
 * earlier or from ConversationSize.getList().
 */
package com.zalrebex.project.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.CacheSettingsAdapter
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.SimpleTextView

class CacheFragment: BaseScreen() {

    var rootView: CacheFragmentUi? = null
    var recyclerView: RecyclerView? = null
    var emptyInfo: SimpleTextView? = null
    var mAdapter: CacheSettingsAdapter? = null
    /**
     * Before onCreateView the adapter is null, so the value is only kept and later passed to the
     * adapter constructor.
     */
    var mConversationListMap: HashMap<String, Conversation>? = null
        set(value) {
            field = value
            mAdapter?.mConversationsMap = value
        }
    var conversationSizeList: List<ConversationSize>? = null
        set(value) {
            field = value
            mAdapter?.apply {
                this.conversationSizeList = value
                // Once the adapter exists, assigning null here throws; an empty list switches to
                // the empty-state text instead of refreshing.
                if (value!!.size == 0) {
                    showEmptyCacheInfo()
                } else {
                    mAdapter!!.notifyDataSetChanged()
                }
            }
        }
    var isRTL: Boolean? = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context
        // The map is built only once; size entries with no stored conversation are skipped, and a
        // null jid on a found conversation throws.
        if (mConversationListMap == null) {
            mConversationListMap = HashMap()
            conversationSizeList?.let { it ->
                for (item in it) {
                    val conversation = ZangiEngine.getInstance().storageService.getConversationItemByChat(item.jid)
                    if (conversation != null) {
                        mConversationListMap?.set(item.jid!!, conversation)
                    }
                }
            }
        }


        // Without an attached context the application context is used instead, so the UI and
        // adapter are still created.
        if (context != null) {
            isRTL = OrientationManager.isRtl()
            rootView = CacheFragmentUi(context)
            mAdapter = CacheSettingsAdapter(context, activity, mConversationListMap, isRTL)
        } else {
            isRTL = OrientationManager.isRtl()
            rootView = CacheFragmentUi(MainApplication.mainContext)
            mAdapter = CacheSettingsAdapter(MainApplication.mainContext, activity, mConversationListMap, isRTL)
        }

        recyclerView = rootView?.recyclerView
        emptyInfo = rootView?.emptyCacheInfo

        recyclerView?.adapter = mAdapter

        // A list assigned before the view existed never reached the adapter through the setter, so
        // it is handed over here directly.
        if (conversationSizeList != null) {
            if (conversationSizeList!!.size == 0) {
                showEmptyCacheInfo()
            } else {
                mAdapter!!.conversationSizeList = conversationSizeList
            }
        } else {
            // The adapter already exists, so this assignment runs the setter, which itself shows
            // the empty state or refreshes the list.
            conversationSizeList = ConversationSize.getList()
            if (conversationSizeList!!.size == 0) {
                showEmptyCacheInfo()
            } else {
                mAdapter!!.conversationSizeList = conversationSizeList
            }

        }


        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The title is set on every resume, so it is restored after another screen changes it.
        requireActivity().setTitle(R.string.cache_usage)
    }

    /**
     * Only switches to the empty state; nothing in this class makes the list visible again.
     */
    fun showEmptyCacheInfo() {
        recyclerView?.visibility = View.GONE
        emptyInfo?.visibility = View.VISIBLE
    }

}
