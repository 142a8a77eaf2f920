package com.zalrebex.project.screens.sms

import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import java.util.ArrayList

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener,
    ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {
    private var conversationScreen: ConversationScreen? = null
    private var menu: Menu? = null
    private var inVisibleMenuFromImageBrowser: Boolean = false
    private var callMenuItem: MenuItem? = null
    private var videoCallMenuItem: MenuItem? = null
    private var shareMenuItem: MenuItem? = null

    private var searchBy: SearchBy = SearchBy.MESSAGE

    private var bottomSheet: BottomSheet? = null
    private var chatSearchHolder: IChatSearchHolder? = null
    private var conversation: Conversation? = null
    var conversationAdapter: ConversationAdapter? = null
    var filterableContactsAdapter: FilterableContactsAdapter? = null
    private var isInFront: Boolean = false
    private var isOutgoinSMS: Boolean = false
    var toolbarSearchView: ToolbarSearchView? = null

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Requires conversation to be set: the !! throws if it is null. Server-side conversations
        // skip the rebuild and go straight to super.
        if (!conversation?.isFromServer!!) {
            // The menu is rebuilt only while inVisibleMenuFromImageBrowser is true; otherwise the
            // existing items are left untouched.
            if (!inVisibleMenuFromImageBrowser) return
            this.menu = menu
            // Cleared first so that repeated prepare calls do not stack duplicate items.
            menu?.clear()

            if (conversation?.isGroup != true && conversation?.isPersonal != true && !isOutgoinSMS && !conversation?.conversationJid.equals("12345678905")) {
                // Item ids are MenuIds ordinals, so selection handling depends on the enum order.
                callMenuItem = menu?.add(Menu.NONE, MenuIds.CALL_MENU_ID.ordinal, Menu.NONE, getString(R.string.free_call))?.setIcon(R.drawable.chat_phone)
                callMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // Stricter than the outer check: a null isGroup passes the outer check (!= true)
                // but fails this one (== false), so it gets a call item without a video item.
                if (Constants.IS_VIDEO_ENABLED && conversation?.isGroup == false) {
                    videoCallMenuItem = menu?.add(Menu.NONE, MenuIds.VIDEO_CALL_MENU_ID.ordinal, Menu.NONE, getString(R.string.video_call))?.setIcon(R.drawable.video)
                    videoCallMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }

            menu?.add(Menu.NONE, MenuIds.SEARCH_MENU_ID.ordinal, Menu.NONE, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

            // Both the plain and the "+"-prefixed form of this jid are excluded from shared media.
            if (!isOutgoinSMS && !conversation?.conversationJid.equals("12345678905") && !conversation?.conversationJid.equals("+12345678905")) {
                shareMenuItem = menu?.add(Menu.NONE, MenuIds.SHARED_MEDIA_MENU_ID.ordinal, Menu.NONE, getString(R.string.shared_media_text))
                shareMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }

            // Offered only when no contact matches the jid number or the display email, and never
            // for groups.
            if (ContactList.getContactByFullNumberOrEmail(conversation?.conversationJid, conversation?.displayEmail) == null && conversation?.isGroup != true) {
                addContactItem(true)
            } else {
                addContactItem(false)
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onQueryTextChanged(query: String, cursorPos: Int) {
        Log.info("CHAT_SEARCH ", "onQueryTextChanged ", "$query, searchBy $searchBy")
        // True for any empty query with a non-negative cursor, so it implies an empty query.
        // Example: query "" with cursorPos 0 gives true; with cursorPos -1 it gives false and the
        // next line returns.
        val isCursorAtStart = (query.isEmpty() && cursorPos >= query.length)

        if (query.isEmpty() && !isCursorAtStart) return
        // Every empty query resets the search mode to message search.
        if (query.isEmpty() || isCursorAtStart) searchBy = SearchBy.MESSAGE
        when (searchBy) {
            SearchBy.MESSAGE -> {
                if (chatSearchHolder != null) {
                    bottomSheet?.showBottomSearchView()
                    chatSearchHolder?.setCurrentSearchKey(if (isCursorAtStart) "" else query, true, searchBy)
                }
            }
            SearchBy.CONTACT -> {
                conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
                filterableContactsAdapter?.getFilter()?.filter(query)
            }
            else -> {
            }
        }

        // Only a non-empty query takes this branch.
        if (query.isNotEmpty() && !isCursorAtStart) {
            toolbarSearchView?.clearButton?.visibility = View.VISIBLE
            closeSearchByLayout(true)
        } else {
            toolbarSearchView?.clearButton?.visibility = View.GONE
            // -1 clears the highlighted match before the search key is reset.
            setCurrentSearchedMessageId(-1)
            conversationAdapter?.setSearchKey("", searchBy)
            bottomSheet?.bottomSearchView?.disableSearchArrowButtons()
            conversationAdapter?.notifyDataSetChanged()
            openSearchByLayout()
        }
    }

    override fun onReciveStatus(activities: ArrayList<LastActivity>) {
        if (conversation?.isPersonal == true) return
        if (activity == null) {
            return
        }
        // No presence updates are shown for a blocked number.
        if (Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(conversation?.e164number) != null) {
            return
        }
        for (lastActivity in activities) {
            // Activities are matched by the number taken from their jid, not by the full jid.
            if (conversation?.e164number == ZangiEngineUtils.getNumberFromJid(lastActivity.id)) {
                conversationScreen?.post(object : Runnable {
                    override fun run() {
                        // Checked again inside the posted block, because the screen may leave the
                        // front before it runs.
                        if (isInFront) {
                            // Any status other than unavalabile takes the conversation out of
                            // outgoing-SMS mode.
                            if (isOutgoinSMS && lastActivity.status !== LastActivityState.unavalabile) {
                                getConversation()?.setOutgoingSMS(false)
                                setOutgoinSMS(false)
                            }
                            setOnlineState(lastActivity)
                            Log.i(TAG, "!!!!!isOnline=" + lastActivity.id)
                        }
                    }
                })
            }
        }
    }

    /**
     * Ordinals serve as menu item ids, so reordering these entries changes the ids.
     */
    enum class MenuIds {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID, VIDEO_CALL_MENU_ID;
    }
}
