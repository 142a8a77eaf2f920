/*
 * Backs a storage-usage screen: a RecyclerView adapter that shows a total row, a section header
 * and one row per conversation with its cached media sizes, and lets the user delete media by
 * type. Row 0 is the total, row 1 is the header, and every later position reads
 * conversationSizeList at position minus two. Tapping a row opens a list dialog. The chosen types
 * are then deleted on a background thread through the storage service, their sizes are zeroed and
 * saved, and conversations left with no messages are removed. A CONVERSATION_CHANGED notification
 * is posted, and the refreshed size list goes back to the adapter and the hosting activity on the
 * UI thread.
 */
package com.zalrebex.project.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import kotlin.concurrent.thread

/**
 * Holds the same Context in both _context and context; view creation reads context with !!, while
 * dialogs and string lookups use _context.
 */
class CacheSettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private val TAG: String = CacheSettingsAdapter::class.java.simpleName
    var _context: Context

    /**
     * View type ids returned by getItemViewType; they only need to be distinct and must match the
     * branches in getHolder and fillHolder.
     */
    private val CACHE_FOOTER_VIEW = 1
    private val CACHE_SUB_VIEW = 2
    private val CACHE_ITEM = 3
    /**
     * Passed unchanged into every row view it creates.
     */
    private var isRTL: Boolean? = false
    var avatarInitialLoader: ContactAvatarAndInitialLoder?
    var mConversationsMap: HashMap<String, Conversation>? = null
        get() {
            // Replaces null with an empty map on read, so callers never see null; the setter
            // ignores null, so a null map from the constructor leaves this empty map in place.
            if (field == null) {
                field = HashMap()
            }
            return field
        }
        set(value) {
            if (value != null) {
                field = value;
            }
        }

    var conversationSizeList: List<ConversationSize>? = null
        get() {
            // The getter never returns null, because an empty list is created on first read, so
            // the null checks in getItemCount and fillFooterView always take the list branch.
            if (field == null) {
                field = ArrayList<ConversationSize>()
            }
            return field
        }
        set(list) {
            // A null list is ignored, but the adapter is still fully rebound on every assignment,
            // including the ones made on the UI thread after a deletion.
            if (list != null) {
                field = list;
            }
            notifyDataSetChanged()
        }

    var context: Context? = null
    var activity: Activity? = null

    constructor(_context: Context, activity: Activity?, conversationMap: HashMap<String, Conversation>?, isRTL: Boolean?) : super() {
        this._context = _context
        this.isRTL = isRTL
        this.mConversationsMap = conversationMap
        // Created once per adapter from the default chat avatar drawable.
        avatarInitialLoader = ContactAvatarAndInitialLoder(this._context, R.drawable.chat_default_avatar)
        this.context = _context
        this.activity = activity
    }

    /**
     * Dispatches on the view type; any id other than footer or sub view falls through to a
     * conversation row.
     */
    private fun getHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == CACHE_FOOTER_VIEW) {
            return getFooterViewHolder(group)
        } else if (viewType == CACHE_SUB_VIEW) {
            return getSubViewHolder(group)
        } else {
            return getCacheViewHolder(group)
        }
    }

    private fun getSubViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        // Row views are built in code from context rather than inflated, so the parent group is
        // not used.
        val view: SubView = SubView(context!!, isRTL)
        val holder: SubViewHolder = SubViewHolder(view)
        return holder
    }

    private fun getFooterViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        val view: FooterView = FooterView(context!!, isRTL)
        val holder: FooterViewHolder = FooterViewHolder(view)
        return holder
    }

    private fun getCacheViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        val view: CacheItemView = CacheItemView(context!!, isRTL)
        // The holder keeps the map instance current at creation time; a later setter assignment
        // replaces the adapter's map but not the one already held here.
        val holder: CacheViewHolder = CacheViewHolder(view, mConversationsMap)
        return holder
    }

    private fun fillHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branches on the holder's own view type rather than the position, so it always matches
        // what onCreateViewHolder built.
        var viewType = holder.itemViewType
        if (viewType == CACHE_FOOTER_VIEW) {
            fillFooterView(holder as FooterViewHolder)
        } else if (viewType == CACHE_SUB_VIEW) {
            fillSubView(holder as SubViewHolder)
        } else {
            fillCacheItem(holder as CacheViewHolder, position)
        }
    }

    private fun fillSubView(holder: SubViewHolder) {
        // The header row always shows the same string resource.
        val indicator_messages = context!!.resources.getString(R.string.indicator_messages)
        holder.bind(indicator_messages)

    }

    private fun fillFooterView(holder: FooterViewHolder) {
        var totalSize = ""
        if (conversationSizeList != null) {
            // Sums each entry's total, for example 1000 and 2500 give 3500, which is then
            // formatted into a readable size string.
            var totalFileSize: Long = 0
            for(ct in conversationSizeList!!) {
                totalFileSize += ct.total
            }
            totalSize = ZangiEngineUtils.fileSizeToReadableStr(totalFileSize)
        }
        // The listener is reattached on every bind, so the dialog shows the sums taken from the
        // list at bind time.
        totalCacheItemOnClick(holder)
        holder.bind(totalSize)
    }

    private fun totalCacheItemOnClick(holder: FooterViewHolder) {
        // Adds up the four per-type sizes across all entries into one ConversationSize for the
        // dialog; entries with image sizes 100 and 50 give 150.
        var imgSize: Long = 0
        var videoSize: Long = 0
        var fileSize: Long = 0
        var voiceSize: Long = 0
        for (ct in conversationSizeList!!) {
            imgSize += ct.imagesSize
            videoSize += ct.videosSize
            fileSize += ct.filesSize
            voiceSize += ct.voiceSize
        }

        var cnSize = ConversationSize(imgSize, videoSize, fileSize, voiceSize)
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AlertDialogUtils.showDialogList(_context, cnSize, AlertObject.FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE, object : AlertObject.DialogListItemClickDelegate {
                    override fun choosedSelections(_strList: MutableList<String>) {
                        // The deletions loop over storage calls, so they run on a worker thread
                        // and post UI changes back through runOnUiThread.
                        thread {
                            // Works on the list returned by ConversationSize.getList() rather than
                            // on the adapter's list.
                            var cnList = ConversationSize.getList()
                            for (ct in cnList) {
                                var jid: String? = null
                                // Entries whose jid is missing from the map, or whose conversation
                                // has no conversationJid, are skipped untouched.
                                var conversation = mConversationsMap?.get(ct.jid)
                                if (conversation != null) {
                                    jid = conversation.conversationJid
                                }
                                if (jid == null) {
                                    continue
                                }

                                // Selections are matched against the localized labels for photos,
                                // videos, files and voice, and any other string deletes nothing.
                                // For each match, the size field is zeroed before the messages of
                                // that type are deleted.
                                for (selection in _strList) {
                                    if (selection == _context.getString(R.string.photos)) {
                                        ct.setImagesSize(0)
                                        deleteByType(jid!!, MessageType.image.value)
                                    } else if (selection == _context.getString(R.string.videos)) {
                                        ct.setVideosSize(0)
                                        deleteByType(jid!!, MessageType.video.value)
                                    } else if (selection == _context.getString(R.string.files)) {
                                        ct.setFilesSize(0)
                                        deleteByType(jid!!, MessageType.file.value)
                                    } else if (selection == _context.getString(R.string.voice)) {
                                        ct.setVoiceSize(0)
                                        deleteByType(jid!!, MessageType.voice.value)
                                    }
                                }

                                // Saves the zeroed sizes first, then removes the conversation if
                                // it has no last message left.
                                ConversationSize.updateConversationSize(ct)
                                var lastMessage = ZangiEngine.getInstance().storageService.getLastMessage(jid)
                                if (lastMessage == null) {
                                    deleteConverstation(jid!!)
                                }
                                // Posted for every processed conversation, including one that was
                                // just deleted.
                                updateConversationItem(jid!!)
                            }
                            var cnListTmp = ConversationSize.getList()
                            // Without an activity there is no UI thread to post to, so neither the
                            // list nor the activity gets the new sizes.
                            if (activity != null) {
                                activity!!.runOnUiThread {
                                    // This setter refreshes the adapter.
                                    conversationSizeList = cnListTmp
                                    // Also hands the new list to the hosting activity when it is a
                                    // DataStorageActivity.
                                    if (activity is DataStorageActivity) {
                                        (activity as DataStorageActivity).caches = conversationSizeList
                                    }
                                }
                            }
                        }
                    }

                    // Single-item clicks are ignored; only the confirmed multi-selection deletes
                    // anything.
                    override fun dialogItemClick(_itemStr: String) {
                    }
                })
            }
        })
    }

    private fun fillCacheItem(holder: CacheViewHolder, position: Int) {
        // the first two positions hold the total row and the section header
        val item = conversationSizeList!!.get(position-2)
        // Holders are recycled, so the click listener is rebound with the current item each time.
        cacheItemOnClick(holder, item)
        holder.bind(context!!,item)
    }

    private fun cacheItemOnClick(holder: CacheViewHolder, cn: ConversationSize) {
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The conversation is resolved at tap time; if the map has no entry for this jid,
                // or it yields no conversationJid, the tap opens no dialog.
                var conversation = mConversationsMap?.get(cn.jid)
                var jid: String? = null
                if (conversation != null) {
                    jid = conversation.conversationJid
                }
                if (jid == null) {
                    return
                }
                AlertDialogUtils.showDialogList(_context, cn, AlertObject.FOR_WHICH_DIALOG_ENUM.CACHE_USAGE_MEDIA_TYPE, object : AlertObject.DialogListItemClickDelegate {
                    override fun choosedSelections(_strList: MutableList<String>) {
                        thread {
                            // Uses the same label matching as the total row, but only for the
                            // tapped conversation.
                            for (selection in _strList) {
                                if (selection == _context.getString(R.string.photos)) {
                                    cn.setImagesSize(0)
                                    deleteByType(jid!!,MessageType.image.value)
                                } else if (selection == _context.getString(R.string.videos)) {
                                    cn.setVideosSize(0)
                                    deleteByType(jid!!,MessageType.video.value)
                                } else if (selection == _context.getString(R.string.files)) {
                                    cn.setFilesSize(0)
                                    deleteByType(jid!!,MessageType.file.value)
                                } else if (selection == _context.getString(R.string.voice)) {
                                    cn.setVoiceSize(0)
                                    deleteByType(jid!!,MessageType.voice.value)
                                }
                            }

                            // Here the empty-conversation check runs before the sizes are saved,
                            // the reverse of the order used for the total row.
                            var lastMessage = ZangiEngine.getInstance().storageService.getLastMessage(jid)
                            if (lastMessage == null) {
                                deleteConverstation(jid!!)
                            }

                            ConversationSize.updateConversationSize(cn)
                            updateConversationItem(jid!!)
                            if (activity != null) {
                                activity!!.runOnUiThread {
                                    // Reloads all sizes after the change and assigns them through
                                    // the refreshing setter.
                                    conversationSizeList = ConversationSize.getList()
                                    notifyDataSetChanged()
                                    if (activity is DataStorageActivity) {
                                        (activity as DataStorageActivity).caches = conversationSizeList
                                    }
                                }
                            }
                        }
                    }

                    override fun dialogItemClick(_itemStr: String) {
                    }
                })
            }
        })

    }

    /**
     * Lists every message id of the given type in this conversation and deletes each one
     * individually with the flag set to true.
     */
    private fun deleteByType(jid: String, type: Int) {
        if (jid == null) {
            deleteByType(type)
        } else {
            var msgIds = ZangiEngine.getInstance().storageService.getMsgIdListByType(jid,type)
            for (msgId in msgIds) {
                ZangiEngine.getInstance().storageService.deleteMessage(msgId, true)
            }
        }
    }

    /**
     * Performs the same deletion for the type, but across all conversations.
     */
    private fun deleteByType(type: Int) {
        var msgIds = ZangiEngine.getInstance().storageService.getMsgIdListByType(type)
        for (msgId in msgIds) {
            ZangiEngine.getInstance().storageService.deleteMessage(msgId, true)
        }
    }

    private fun deleteConverstation(jid: String) {
        // Looks the conversation item up through the Engine's storage service and deletes it
        // through BaseScreen's storage service.
        val conversationItem = Engine.getInstance().storageService.getConversationItemByChat(jid)
        BaseScreen.getStorageService().deleteConversation(conversationItem)
    }

    private fun updateConversationItem(jid: String) {
        val intent = Intent()
        // The jid is stored under a fixed extra key, so receivers of CONVERSATION_CHANGED must
        // read it with that same key.
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", jid)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
    }

    /**
     * Adds the total and header rows to the entry count, so three entries give five rows.
     */
    override fun getItemCount(): Int {
        var size = 0
        if (conversationSizeList != null) {
            size =  conversationSizeList!!.size
        } else {
            size =  mConversationsMap!!.size
        }
        ++size
        ++size
        return size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        fillHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return getHolder(parent, viewType)
    }

    /**
     * Positions 0 and 1 are the fixed rows; every other position is a conversation row indexed
     * from position minus two.
     */
    override fun getItemViewType(position: Int): Int {
        when(position) {
            0 -> return CACHE_FOOTER_VIEW
            1 -> return CACHE_SUB_VIEW
            else -> return CACHE_ITEM
        }
    }
}
