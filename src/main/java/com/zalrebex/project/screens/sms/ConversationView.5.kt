package com.zalrebex.project.screens.sms

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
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
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.getDp
import java.util.regex.Pattern

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
        ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
        MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate,
        GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
        FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
        BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {
    internal var presenter: IConversationPresenter? = null
    internal var conversationAdapter: ConversationAdapter? = null
    private var conversation: Conversation? = null
    private var conversationScreen: ConversationScreen? = null
    private var isSearchItemLoaded = false
    private var isOptimizedConversation = false

    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null

    private var bottomSheet: BottomSheet? = null

    private val messages: List<ZangiMessage?>?
        get() {
            val unreadMessagesCount = if (presenter != null) presenter!!.getUnreadMessagesCount(conversation?.conversationJid) else 0

            // Reading this property also pushes the unread count to the adapter, so each access
            // has that side effect.
            conversationAdapter?.setUnreadMessagesCount(unreadMessagesCount)
            // Load at least 50 messages, or all unread ones plus a few before them
            val argue = 50
            // Worked numbers: 0 or 30 unread loads 50, exactly 50 unread loads 50, and 60 unread
            // loads 63 (the unread ones plus 3 older).
            val argue2 = if (unreadMessagesCount > 50) unreadMessagesCount + 3 else unreadMessagesCount
            val conversationSize = if (argue2 < 50) argue else argue2

            if (!isSearchItemLoaded) {
                isSearchItemLoaded = true
            }
            // Always reads from offset 0, so the newest page is loaded each time this property is
            // read.
            return storageService.getMessages(conversation?.conversationJid, conversationSize, 0)
        }

    private val phoneOrEmailStatus: InChatContactAndGroupStatusView
        get() {
            if (_phoneOrEmailStatus == null) {
                createPhoneOrEmailStatusView()
            }
            return _phoneOrEmailStatus!!
        }

    private var contactsListFragment: ScreenTabContacts? = null

    private var appBarDivider: View? = null
    private var groupCallIsExist = false
    private var contactIsExist = false
    private var appBarHeight = 0
    private var addContactHeight = 0

    internal fun getYoutubeVideoID(link: String): String {
        val regex = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*"
        val compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
        val matcher = compiledPattern.matcher(link)
        // Returns an empty string when the link has no match.
        return if (matcher.find()) matcher.group(1) ?: "" else ""
    }

    private fun hideContactList() {
        if (contactsListFragment == null) {
            return
        }
        // Looks the fragment up again by its tag, because only the instance now held by the
        // fragment manager is removed.
        contactsListFragment = fragmentManager?.findFragmentByTag(BaseScreen.SCREEN_TYPE.TAB_CONTACTS.toString()) as ScreenTabContacts?
        if (contactsListFragment != null && contactsListFragment != null) {
            activity?.supportFragmentManager?.beginTransaction()?.remove(contactsListFragment!!)?.commit()
        }
        if (contactsListFragment != null) {
            // Clears the listener so the detached fragment no longer calls back into this screen.
            contactsListFragment!!.setListener(null)
        }
        contactsListFragment = null
        // Optimized conversations skip the server profile lookup and keep the banner state they
        // already have.
        if (!isOptimizedConversation) {
            ZangiProfileServiceImpl.GetUserProfileFromServerAsync(conversation?.getE164number(), HideContactListCallback())
                    .executeOnExecutor(MainApplication.mainExecutor)
        }
    }

    private inner class HideContactListCallback : ZangiProfileServiceImpl.GetUserProfileFromServerCallback {
        override fun getResult(failed: Boolean, existResult: ExistsProfileResponse?) {
            // A group call in a one-to-one chat hides the banner whatever the profile lookup
            // returned; 8 is View.GONE.
            if (groupCallIsExist && !conversation?.isGroup!!) {
                hideTvNumberOrEmailTopLine(8, false)
            } else if (!failed && existResult != null) {
                contactIsExist = true
                hideTvNumberOrEmailTopLine(8, false)
                if (storageService.getParticipant(conversation?.getConversationJid()) == null) {
                    return
                }
                val participant = storageService.getParticipant(conversation?.getConversationJid())
                val deleteTime = participant?.getDeleteTime()!!
                if (conversation!!.getTimeToLive() == 0L || deleteTime != 0) {
                    return
                }

                val conversation = conversation ?: return

                GroupService.getInstance().conversationSetTimeToLive(conversation, conversation.getTimeToLive(), object : GroupService.GroupModificationListener {
                    override fun onModificationGroupSuccess(conversation: Conversation?, group: ZangiGroup?) {
                    }

                    override fun onModificationGroupError(error: String) {

                    }
                })
                return
            }

            // A failed or empty lookup still counts as an existing contact for optimized
            // conversations; otherwise the "not in your contacts" banner is shown (0 is
            // View.VISIBLE).
            if (isOptimizedConversation) {
                contactIsExist = true
                hideTvNumberOrEmailTopLine(8, false)
            } else {
                hideTvNumberOrEmailTopLine(0, false)
            }
        }
    }

    private fun hideKeyBoardInVideoScreen() {
        hideKeyPad(bottomSheet?.messageInput)
    }

    internal fun hideNotStoredInfo() {
        if (conversationScreen != null) {
            conversationScreen!!.hideNotStoredInfo()
        }
    }

    /**
     * Only clears the keyboard-open flag on the bottom sheet and always returns true.
     */
    private fun hideOpened(isHideKeybord: Boolean): Boolean {
        if (bottomSheet != null) {
            val keyboardIsOpen = bottomSheet!!.getKeyboardIsOpen()
            if (keyboardIsOpen) {
                bottomSheet!!.setKeyboardIsOpen(false)
            }
        }
        return true
    }

    private fun hideRecordViews() {
        hideRecorderVisualizerView()
        setRecordState(ChatSensor.RECORD_STATE.NONE)
        bottomSheet?.showMenuBottomView()
        hideLockView(true)
    }

    private fun hideSearchBottomView() {
        if (!contactIsExist || groupCallIsExist) {
            hideTvNumberOrEmailTopLine(View.VISIBLE)
        }
        val groupMembers: MutableList<ChatMember?>? = conversation?.getZangiGroup()?.getActualMembers()
        // If the current user is not among the actual members (matched by ChatMember equality with
        // role MEMBER), the input is hidden and the kick layout is shown in its place.
        if (groupMembers != null && !groupMembers.contains(ChatMember(getUsername(), MemberRole.MEMBER))) {
            bottomSheet?.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet?._bottomSearchView?.searchResultInfo?.text = ""
        bottomSheet?.hideBottomSearchView()
    }

    private fun hideTvNumberOrEmailTopLine(visibility: Int, hasTopLine: Boolean = false) {
        // getString and layout changes below need the fragment to be attached, so a detached
        // screen changes nothing.
        if (!isAdded) {
            return
        }
        // The divider is 3dp high. It sits directly under the app bar, or under the app bar plus
        // the add-contact banner when that banner is shown.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(3))
        if (!contactIsExist) {
            if (conversation?.isSystemMessage == true) {
                lp.topMargin = appBarHeight
                phoneOrEmailStatus.setVisibility(View.GONE)
                phoneOrEmailStatus.setHasTopLine(false)
            }
        } else {
            lp.topMargin = appBarHeight
            phoneOrEmailStatus.setVisibility(View.GONE)
            phoneOrEmailStatus.setHasTopLine(false)
        }
        if (_phoneOrEmailStatus == null && contactIsExist && !groupCallIsExist) {
            lp.topMargin = appBarHeight
        } else if (conversation?.isSystemMessage == true) {
            lp.topMargin = appBarHeight
        } else if (visibility == View.GONE) {
            lp.topMargin = appBarHeight
            phoneOrEmailStatus.setVisibility(visibility)
            phoneOrEmailStatus.setHasTopLine(false)
        } else {
            lp.topMargin = appBarHeight + addContactHeight
            phoneOrEmailStatus.setVisibility(visibility)
            phoneOrEmailStatus.setHasTopLine(hasTopLine)
            // A group with a group call shows the GROUP status. Other chats show SINGLE, with
            // email wording when a display email is set and number wording otherwise.
            if (conversation != null && conversation!!.isGroup && groupCallIsExist) {
                if (phoneOrEmailStatus.getStatus() != InChatContactAndGroupStatusView.ChatStatus.GROUP) {
                    phoneOrEmailStatus.setStatus(InChatContactAndGroupStatusView.ChatStatus.GROUP)
                }
            } else if (conversation!!.getDisplayEmail() != null && !conversation!!.getDisplayEmail()!!.isEmpty()) {
                phoneOrEmailStatus.setStatus(InChatContactAndGroupStatusView.ChatStatus.SINGLE)
                phoneOrEmailStatus.setPhoneOrEmailText(getString(R.string.this_email_is_not_in_your_contacts))
            } else {
                phoneOrEmailStatus.setStatus(InChatContactAndGroupStatusView.ChatStatus.SINGLE)
                phoneOrEmailStatus.setPhoneOrEmailText(getString(R.string.this_number_is_not_in_your_contacts))
            }
        }
        appBarDivider?.setLayoutParams(lp)
    }
}
