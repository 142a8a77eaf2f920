package com.zalrebex.project.screens.sms

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.dp
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler, VoiceRecordFragment.VoiceRecordListener,ChatStateListener,
    ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {
    private var conversationTitleView: ConversationTitleView? = null
    private var conversation: Conversation? = null
    private var conversationScreen: ConversationScreen? = null
    private var bottomSheet: BottomSheet? = null
    private var leftHandedMode = false
    private var appBarHeight = 0
    private var addContactHeight = 0
    private var toolBarRLayout: RelativeLayout? = null
    private var appBarDivider: View? = null
    private var contactIsExist = false
    private var groupCallIsExist = false
    private var _phoneOrEmailStatus : InChatContactAndGroupStatusView? = null

    private fun createConversationScreen() {
        // Locking on the fragment keeps the screen's creation and bottom sheet wiring from
        // overlapping any other block synchronized on this fragment.
        synchronized(this) {
            conversationScreen = ConversationScreen(context!!, leftHandedMode, false)
            conversationScreen?.setBottomSheet(bottomSheet)
            conversationScreen!!.isClickable = true
            conversationScreen!!.setDelegate(this)
            conversationScreen!!.clipToPadding = false
            conversationScreen!!.clipChildren = false
            if (bottomSheet != null) {
                conversationScreen!!.contentLayout?.addView(bottomSheet)
                // The shared voice view is attached only when the chat inside the video call
                // screen is not visible.
                if (!ScreenVideoCall.chatFragmentIsVisible) {
                    // The voice view is shared, so detach it from its previous parent first
                    if (VoiceManager.voiceView.superview != null) {
                        VoiceManager.voiceView.removeFromSuperview()
                    }
                    conversationScreen!!.addView(VoiceManager.voiceView)
                }
            }
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            conversationScreen!!.layoutParams = params
            // The bottom sheet gets its back reference only after it has been added to the content
            // layout.
            if (bottomSheet != null)
                bottomSheet!!.setConversationScreen(conversationScreen)
        }
    }

    private fun createConversationToolBar() {
        conversationTitleView = ConversationTitleView(context, false)
        appBarHeight = UIUtils.getToolbarHeight(context)
        val params: ViewGroup.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appBarHeight)
        conversationTitleView!!.layoutParams=params
        conversationTitleView!!.setPopupTheme(R.style.AppTheme_PopupOverlay)
        conversationTitleView!!.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        conversationTitleView!!.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        conversationTitleView?.setDelegate(WeakReference(this))
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(conversationTitleView)
        activity.supportActionBar?.x(true)
        activity.supportActionBar?.w(true)
       setHasOptionsMenu(true)
        // Groups show their member summary, or an empty string if there is none. System messages
        // and all other chats pass -1 instead of text.
        if( conversation != null && conversation!!.isGroup){
            if( conversationTitleView != null){
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, conversation?.getConversationMembersString(
                    getString(R.string.members_lowercase_text),getString(R.string.group_delete_title)) ?: "")
            }
        }else if(conversation != null && conversation!!.isSystemMessage){
            if( conversationTitleView != null){
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.SYSTEM_MESSAGE, -1)
            }
        }else{
            if( conversationTitleView != null){
                conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.TAB_FOR_INFO, -1)
            }
        }
        // This id is what the BELOW rule on the content layout refers to at the end of this
        // method.
        appBarDivider = View(context).apply { id = R.id.conversation_appbar_divider }
        val params2 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3.dp)
        // Groups and personal conversations always count as existing contacts, whatever the
        // contact lookup returns.
        contactIsExist = ContactList.getContactByFullNumberOrEmail(conversation?.conversationJid, conversation?.displayEmail)!=null || conversation?.isGroup == true || conversation!!.isPersonal
        if (conversation != null && conversation!!.isGroup) {
            // A group conversation must have a groupId here, or this throws.
            val recent: ZangiRecent? = ZangiEngine.getInstance().storageService.getRecentByGroupFieldId(conversation!!.groupId!!)
            // A group call is running when its recent has not ended and it is not the current session
            groupCallIsExist = recent != null && recent.startTime - recent.endTime == 0L && AVSession.getCurrentAvSession()?.id != recent.callId
        }
        // The divider moves below the status bar when that bar is shown
        if (!contactIsExist || groupCallIsExist) {
            // The divider drops below the status bar when the contact is unknown or a group call
            // is running, e.g. appBarHeight 56 plus addContactHeight 40 gives a top margin of 96.
            params2.topMargin = appBarHeight + addContactHeight
        } else {
            params2.topMargin = appBarHeight
        }
        appBarDivider?.setBackgroundResource(R.drawable.conversation_app_bar_shadow)
        appBarDivider?.layoutParams = params2
        // Order matters: conversationScreen and toolBarRLayout must already exist, and the divider
        // must carry its id before the content layout is placed below it.
        toolBarRLayout!!.addView(conversationTitleView!!)
        // This adds the divider to the conversation screen, not to the toolbar layout.
        conversationScreen?.addView(appBarDivider!!)

        (conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.conversation_appbar_divider)
    }


    private fun createPhoneOrEmailStatusView() {

        val status = if (conversation?.isGroup == true) InChatContactAndGroupStatusView.ChatStatus.GROUP else InChatContactAndGroupStatusView.ChatStatus.SINGLE
        // If the fragment has no context, the application context is used.
        _phoneOrEmailStatus = if (context != null) {
            InChatContactAndGroupStatusView(context!!, status)
        } else {
            InChatContactAndGroupStatusView(MainApplication.mainContext, status)
        }
        // Single chats say whether the missing contact is a number or an email
        if (status == InChatContactAndGroupStatusView.ChatStatus.SINGLE && conversation?.contactNumber?.email?.isNullOrEmpty() != false){
            _phoneOrEmailStatus?.setPhoneOrEmailText(MainApplication.mainContext.getString(R.string.this_number_is_not_in_your_contacts))
        }else if (status == InChatContactAndGroupStatusView.ChatStatus.SINGLE && conversation?.contactNumber?.email?.isNullOrEmpty() == false){
            _phoneOrEmailStatus?.setPhoneOrEmailText(MainApplication.mainContext.getString(R.string.this_email_is_not_in_your_contacts))
        }

        // The bar sits right under the toolbar and is addContactHeight tall, the same amount the
        // divider is pushed down by.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, addContactHeight)
        params.topMargin = appBarHeight
        _phoneOrEmailStatus?.layoutParams = params

        if (toolBarRLayout != null) {
            toolBarRLayout!!.addView(_phoneOrEmailStatus!!)
        }

        _phoneOrEmailStatus?.setOnClickListener {
            // While a voice message is recording, the click runs only after the user confirms in
            // the alert.
            if (VoiceManager.isRecording) {
                AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, { _, _ -> phoneOrEmailStatusClick() }, true)
            } else {
                phoneOrEmailStatusClick()
            }
        }
    }

}
