package com.zalrebex.project.screens.sms

import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Pair
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.ZFramework.ZAnimationView
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.google.android.material.appbar.AppBarLayout
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate,
        ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
        ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
        BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {
    private var selectedDateInMillis: Long? = null

    var conversation: Conversation? = null

    /**
     * The values are button tags used as ExtendedBar keys; they do not follow declaration order.
     */
    enum class ConversationViewExtendBarTags private constructor(private val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5);

        fun getValue(): Int {
            return value
        }
    }

    private var isRtl: Boolean = false
    private var chatSearchHolder: IChatSearchHolder? = null
    private var toolbarSearchView: ToolbarSearchView? = null
    private var searchBy: SearchBy = SearchBy.MESSAGE
    private var fromSpannable: Spannable? = null
    private var searchResultSpannable: Spannable? = null
    private var searchedContact: Pair<String, String>? = null
    private var _currentSearchedMessageId: Long = 0L

    /**
     * Tri-state cache: -1 unread, 1 on, 0 off.
     */
    private var isTurnChatSounds = -1

    internal var conversationAdapter: ConversationAdapter? = null

    private var chatSensor: ChatSensor? = null
    private var chatSensorListener: ChatSensorPresenterListener? = null
    var conversationScreen: ConversationScreen? = null

    private fun createSearchHolder() {
        val self = this
        val chatSearchListener = object : ChatSearchListener {
            override fun goToMessage(messageId: Long, index: Int, count: Int) {
                // The counter runs in reverse of index: with count 5, index 0 shows "5 of 5" and
                // index 4 shows "1 of 5".
                val currentResult = count - index

                self.setCurrentSearchedMessageId(messageId)
                self.setScrollMsgID(messageId)
                // Arrows are toggled only at the edges, so this relies on moving one result at a
                // time: index 0 disables down and stepping to 1 re-enables it.
                if (index == 0) {
                    bottomSheet?.getBottomSearchView()?.disableSearchDownButton(self.searchBy)
                } else if (index == 1) {
                    bottomSheet?.getBottomSearchView()?.enableSaerchDownButton(self.searchBy)
                }

                // Same for the other end; with a single result, index 0 is also count - 1, so both
                // arrows end up disabled.
                if (index == count - 1) {
                    bottomSheet?.getBottomSearchView()?.disableSearchUpButton(self.searchBy)
                } else if (index == count - 2) {
                    bottomSheet?.getBottomSearchView()?.enableSearchUpButton(self.searchBy)
                }
                bottomSheet?.getBottomSearchView()?.showSearchResultInfoText("$currentResult of ${count}")
                Log.info("CHAT_SEARCH ", "goToMessage", "$currentResult of ${count}")
                self.closeSearchByLayout(true)
                conversationAdapter?.notifyDataSetChanged()
                scrollByMsgId(messageId)

            }

            override fun notFounded() {
                Log.info("CHAT_SEARCH ", "notFounded")
                self.bottomSheet?.getBottomSearchView()?.disableSearchArrowButtons()
                // searchBy is reset to MESSAGE first so that the cleared key below is stored under
                // MESSAGE.
                self.searchBy = SearchBy.MESSAGE
                chatSearchHolder?.setCurrentSearchKey("", true, self.searchBy)
                // -1 marks that no message is currently selected by search.
                self.setCurrentSearchedMessageId(-1)
                conversationAdapter?.setSearchKey("", self.searchBy)
                bottomSheet?.getBottomSearchView()?.disableSearchArrowButtons()
                conversationAdapter?.notifyDataSetChanged()
                val context = self.getContext()
                if (context != null) {
                    self.bottomSheet?.getBottomSearchView()?.showSearchResultInfoText(context.getString(R.string.no_results))
                }
            }

            override fun onFound(count: Int) {
                Log.info("CHAT_SEARCH ", "onFound", "${count}")
                self.bottomSheet?.getBottomSearchView()?.showSearchResultInfoText("${count}")
                // Arrows are enabled only when there is more than one match. MESSAGE search starts
                // with the down arrow, CONTACTS and DATE with the up arrow.
                if (count > 1) {
                    when (self.searchBy) {
                        SearchBy.MESSAGE -> {
                            bottomSheet?.getBottomSearchView()?.enableSearchArrowDownButton()
                        }
                        SearchBy.CONTACTS, SearchBy.DATE -> {
                            bottomSheet?.getBottomSearchView()?.enableSearchArrowUpButton()
                        }
                        else -> {
                        }
                    }
                }
            }

            override fun setSearchKey(_searchKey: String) {
                bottomSheet?.getBottomSearchView()?.showSearchResultInfoText("")
                conversationAdapter?.setSearchKey(_searchKey, self.searchBy)
            }

            override fun setholderItems(list: MutableList<ZangiMessage>?) {
                self.setAdapterItems(list, true)
                when (self.searchBy) {
                    SearchBy.CONTACTS -> {
                        // Uses the first value of the pair, or the second when the first is null
                        // or empty.
                        if (!TextUtils.isEmpty(self.searchedContact?.first)) {
                            self.searchResultSpannable = SpannableString(self.searchedContact?.first)
                        } else {
                            self.searchResultSpannable = SpannableString(self.searchedContact?.second)
                        }
                    }
                    SearchBy.DATE -> {
                        val calendar = Calendar.getInstance()
                        // DATE results require selectedDateInMillis to be set before the search
                        // runs; a null here throws.
                        calendar.timeInMillis = self.selectedDateInMillis!!
                        val year = calendar[Calendar.YEAR]
                        // Calendar.MONTH is zero-based, so 0 becomes 1. The parts are not
                        // zero-padded, so single-digit months and days show as one digit.
                        val month = calendar[Calendar.MONTH] + 1
                        val day = calendar[Calendar.DAY_OF_MONTH]
                        self.searchResultSpannable = SpannableString("$year.$month.$day")
                    }
                    else -> {
                    }
                }
                // fromSpannable must be non-null for CONTACTS and DATE. The field shows a white
                // prefix followed by the result in the search colour, and input is then disabled,
                // so the user cannot edit the combined text.
                if (self.searchBy == SearchBy.CONTACTS || self.searchBy == SearchBy.DATE) {
                    self.fromSpannable!!.setSpan(ForegroundColorSpan(Color.WHITE), 0, self.fromSpannable!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    toolbarSearchView?.getSearchEditText()?.setText(self.fromSpannable)
                    self.searchResultSpannable?.setSpan(ForegroundColorSpan(self.resources.getColor(R.color.search_view_text_color)), 0, self.searchResultSpannable!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    toolbarSearchView?.getSearchEditText()?.append(self.searchResultSpannable)
                    toolbarSearchView?.getSearchEditText()?.setCursorVisible(false)
                    toolbarSearchView?.getSearchEditText()?.enableInput(false)
                }
            }
        }
        chatSearchHolder = ChatSearchHolder(getContext(), conversation?.getConversationJid(), chatSearchListener)
        openSearchByLayout()
        showSearchBottomView()
    }

    private fun createSensor() {
        chatSensor = ChatSensor()
        chatSensorListener = ChatSensorListenerImpl(this)
    }

    private var toolBarRLayout: RelativeLayout? = null
    private fun createToolBarLayout(toolBarView: AppBarLayout) {
        toolBarRLayout = RelativeLayout(getContext())
        // Full width, height wrapping its children; the extended bar is later added to this same
        // layout.
        val rLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBarRLayout!!.layoutParams = rLayoutParams
        createConversationToolBar()
        toolBarView.addView(toolBarRLayout!!)
    }

    private fun deInitBroadcastReceiveres() {
        // Removes every NotificationCenter observation registered by this screen.
        NotificationCenter.removeObserver(this)
    }

    private fun getCurrentSearchedMessageId(): Long {
        return _currentSearchedMessageId
    }

    private var _extandedBar: ExtendedBar? = null

    private fun getExtandedBar(): ExtendedBar {
        if (_extandedBar == null) {
            val keys = LinkedHashMap<Int, Int>()
            // LinkedHashMap keeps insertion order, which sets the button order. Left-to-right
            // gives reply, delete, copy, info, forward; RTL swaps the two ends.
            if (isRtl) {
                keys[ConversationViewExtendBarTags.FORWARD_BUTTON.getValue()] = R.drawable.ic_action_forward
            } else {
                keys[ConversationViewExtendBarTags.REPLY_BUTTON.getValue()] = R.drawable.ic_action_reply
            }
            keys[ConversationViewExtendBarTags.DELETE_BUTTON.getValue()] = R.drawable.ic_action_delete
            keys[ConversationViewExtendBarTags.COPY_BUTTON.getValue()] = R.drawable.ic_action_copy
            keys[ConversationViewExtendBarTags.INFO_BUTTON.getValue()] = R.drawable.ic_action_info
            if (isRtl) {
                keys[ConversationViewExtendBarTags.REPLY_BUTTON.getValue()] = R.drawable.ic_action_reply
            } else {
                keys[ConversationViewExtendBarTags.FORWARD_BUTTON.getValue()] = R.drawable.ic_action_forward
            }
            // Falls back to the application context when the screen is not attached to an
            // activity.
            _extandedBar = if (getActivity() != null) ExtendedBar(getActivity()!!, keys) else ExtendedBar(MainApplication.mainContext, keys)
            _extandedBar?.setDelegate(this)
            // Needs createToolBarLayout to have run first; otherwise toolBarRLayout is null and
            // this throws.
            toolBarRLayout!!.addView(_extandedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val extendedLayoutParams = _extandedBar!!.getLayoutParams() as RelativeLayout.LayoutParams
                _extandedBar!!.setLayoutParams(extendedLayoutParams)
            }
        }

        return _extandedBar!!
    }

    private fun getIncompleteText(conversation: Conversation) {
        if (isAdded() == false) return

        // Font metrics are passed only when the input and its paint exist; otherwise null is
        // passed.
        val tempText = DraftTextManager.getIncompleteText(conversation, getContext(), if ((bottomSheet != null && bottomSheet!!.getMessageInput() != null && bottomSheet!!.getMessageInput()!!.getPaint() != null)) bottomSheet!!.getMessageInput()!!.getPaint().getFontMetricsInt() else null, true)
        bottomSheet?.messageInput?.setNotFireTextChanged(true)
        bottomSheet?.messageInput?.setText(tempText)
        // Outgoing SMS always shows the buttons, whatever the draft holds.
        if (bottomSheet != null && bottomSheet!!.isOutgoingSMS()) {
            bottomSheet!!.sendAndVoiceButtonsVisibility(true)
        } else {
            if (bottomSheet != null) {
                val isEmpty = bottomSheet!!.messageInput?.getText()?.isEmpty()
                // A null text counts as empty, so the send and voice buttons stay hidden.
                if (isEmpty != false) {
                    bottomSheet!!.sendAndVoiceButtonsVisibility(false)
                } else {
                    bottomSheet!!.sendAndVoiceButtonsVisibility(true)
                }
            }
        }

        // Puts the caret at the end of the restored draft.
        bottomSheet?.messageInput?.setSelection(tempText.length)
    }

    private fun getIncompleteTextIfInNotGifState(conversation: Conversation) {
        val mode = bottomSheet?.chatSmilesView?.bottomBar?.getBottomBarState()
        // A null state (no bottom sheet) still restores the draft; only GIF state skips it.
        if (mode == BottomBar.BottomBarState.GIF) return
        getIncompleteText(conversation)
    }

    private fun getIsTurnChatSounds(): Boolean {
        // -1 means not read yet; the setting defaults to on. It is read once and cached, so later
        // changes are not picked up by this screen.
        if (isTurnChatSounds == -1) {
            isTurnChatSounds = if (getStorageService().getBooleanSetting("com.voltamovement.org.voltasecurecommunications.CHAT_SOUND", true)) 1 else 0
        }

        return isTurnChatSounds == 1
    }
    private var _lottieAnimationView: ZAnimationView? = null
    private fun getLottieAnimationView(): ZAnimationView? {
        // Caches only a non-null view; while null, every call asks conversationScreen again.
        if (_lottieAnimationView == null) _lottieAnimationView = conversationScreen?.lottieAnimationView
        return _lottieAnimationView
    }

    private fun getMessageInfo(text: String): MutableMap<String, Int> {
        val stringBuilder = StringBuilder()
        val boolean = SmileGetterItem.parseEmojisResult(text, stringBuilder)

        val map: MutableMap<String, Int> = HashMap()
        if (boolean) {
            map.put("hasSmile", 1)
        } else {
            map.put("hasSmile", 0)
        }

        // hasLink is always -1 from this method; only hasSmile is computed, as 1 or 0.
        map.put("hasLink", -1)

        return map
    }

    private var bottomSheet: BottomSheet? = null

}
