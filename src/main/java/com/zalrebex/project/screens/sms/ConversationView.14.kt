package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.text.Html
import android.view.MenuItem
import android.view.View
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager

// This file shows part 14 of 20 of the ConversationView class. This part holds the menu handling,
// reply-view setup, search mode switching and the pause handling of the screen.
// Members of the class that this part uses and that are declared in other parts:
//   private fun addContactMenuClick()
//   private fun backFromSearchMode(): Boolean
//   private fun callMenuClick()
//   private fun createSearchHolder()
//   private fun hideOpened(Boolean): Boolean
//   private fun initActionMenuFragment(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?)
//   private fun isScreenAwake(): Boolean
//   private fun setSearchTheme()
//   private fun sharedMediaMenuClick()
//   private fun showSearchBottomView()
//   private fun videoCallMenuClick()
//   fun onBack()
//   fun showToolbarSearchView(searchView: View)
//   private fun hideKeyBoardInConversationViewClick()
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
        ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
        MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
        ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {

    /**
     * Menu item ids are the ordinals of these entries, so reordering or inserting entries changes
     * the ids that onOptionsItemSelected matches.
     */
    enum class MenuIds {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID, VIDEO_CALL_MENU_ID
    }

    companion object

    private var searchView: View? = null
    private var chatSearchHolder: IChatSearchHolder? = null
    private var isInFront: Boolean = false

    private var conversationTitleView: ConversationTitleView? = null
    private var conversationScreen: ConversationScreen? = null
    internal var conversationAdapter: ConversationAdapter? = null
    internal var toolbarSearchView: ToolbarSearchView? = null
    private var conversation: Conversation? = null
    private var bottomSheet: BottomSheet? = null
    private var isOutgoinSMS: Boolean = false
    private var isInSearchMode: Boolean = false
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var chatSensor: ChatSensor? = null

    /**
     * Opens the reply view for the given message while voice recording is enabled.
     */
    fun onManuReplyButtonClick(isReply: Boolean, message: ZangiMessage?) {
        if (message == null) return

        if (ConversationManager.INSTANCE.voiceRecordingEnabled) {
            hideOpened(false)
            // Any existing reply view is removed first, so only one reply view is shown at a time.
            bottomSheet?.deleteReplyView()
            if (isReply) {
                // Messages marked with hasSmile 0 use their raw text. Others use the adapter's
                // cached smiley span, or a span parsed here when no cached span exists for the
                // msgId.
                if (message.zangiMessageInfo != null && message.zangiMessageInfo!!.hasSmile == 0) {
                    bottomSheet?.initReplyView(context!!, message, message.msg!!)
                } else if (conversationAdapter?.smiliesMap?.containsKey(message.msgId) == false) {
                    val msg: String? = message.msg
                    val emog_length = StringBuilder()
                    // The builder receives the parsed emoji markup, and its length is passed on so
                    // the span can be centred.
                    if (SmileGetterItem.parseEmojisResult(msg, emog_length)) {
                        val emojis = emog_length.toString()
                        val span = Html.fromHtml(emojis, SmileGetterItem(context!!.resources, false), null)
                        UIUtils.setCentredSpan(emog_length.length, span)
                        bottomSheet?.initReplyView(context!!, message, span ?: ZangiStringUtils.emptyValue())
                    } else {
                        bottomSheet?.initReplyView(context!!, message, msg!!)
                    }
                } else {
                    bottomSheet?.initReplyView(context!!, message, conversationAdapter!!.smiliesMap!![message.msgId]!!)
                }
            }
            // Runs for both reply and non-reply calls, after any reply content has been set.
            bottomSheet?.setReplyViewShow(true)
            bottomSheet?.messageInput?.requestFocus()
        }
    }

    override fun onMessageClick(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?) {
        // The action menu is not offered for outgoing SMS conversations.
        if (!isOutgoinSMS) {
            hideKeyBoardInConversationViewClick()
            initActionMenuFragment(actionMenuList, dataObject, contact, zn)
        }
    }

    /**
     * The event that is implemented in the main menu
     *
     * @param item is the item clicked on the main menu
     * @return always true
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        val id = item?.itemId
        if (id == android.R.id.home) {
            if (VoiceManager.INSTANCE.isRecording) {
                // While a voice message is recording, leaving the screen needs confirmation. The
                // discard listener resets the recorder and stops the manager before going back, so
                // no recording outlives the screen.
                AlertDialogUtils.showAlertWithMessage(context,
                        R.string.app_name,
                        R.string.record_end_in_conversation,
                        R.string.cancel,
                        R.string.popup_discard_button,
                        null,
                        DialogInterface.OnClickListener { _, _ ->
                            VoiceManager.INSTANCE.voiceRecorderManager.resset()
                            VoiceManager.INSTANCE.stopManager()
                            onBack()
                        },
                        true)
            } else {
                onBack()
            }
        } else if (id == MenuIds.CALL_MENU_ID.ordinal) {
            callMenuClick()
        } else if (id == MenuIds.VIDEO_CALL_MENU_ID.ordinal) {
            videoCallMenuClick()
        } else if (id == MenuIds.SHARED_MEDIA_MENU_ID.ordinal) {
            if (VoiceManager.INSTANCE.isRecording) {
                AlertDialogUtils.showAlertWithMessage(context,
                        R.string.app_name,
                        R.string.record_end_in_conversation,
                        R.string.cancel,
                        R.string.popup_discard_button,
                        null,
                        DialogInterface.OnClickListener { _, _ ->
                            VoiceManager.INSTANCE.voiceRecorderManager.resset()
                            VoiceManager.INSTANCE.stopManager()

                            sharedMediaMenuClick()
                        },
                        true)
            } else {
                sharedMediaMenuClick()
            }
        } else if (id == MenuIds.ADD_CONTACT_MENU_ID.ordinal) {
            if (VoiceManager.INSTANCE.isRecording) {
                AlertDialogUtils.showAlertWithMessage(context,
                        R.string.app_name,
                        R.string.record_end_in_conversation,
                        R.string.cancel,
                        R.string.popup_discard_button,
                        null,
                        DialogInterface.OnClickListener { _, _ ->
                            VoiceManager.INSTANCE.voiceRecorderManager.resset()
                            VoiceManager.INSTANCE.stopManager()

                            addContactMenuClick()
                        },
                        true)
            } else {
                addContactMenuClick()
            }
        } else if (id == MenuIds.ARROW_UP_MENU_ID.ordinal) {
            // The arrow items act only after createSearchHolder has run in search mode. Before
            // that they do nothing.
            if (null != chatSearchHolder) {
                chatSearchHolder!!.goToPrev()
            }
        } else if (id == MenuIds.ARROW_DOWN_MENU_ID.ordinal) {
            if (null != chatSearchHolder) {
                chatSearchHolder!!.goToNext()
            }
        } else if (id == MenuIds.SEARCH_MENU_ID.ordinal) {
            // Entering search does not ask for confirmation. A running recording is stopped and
            // kept for playback instead of being discarded.
            if (VoiceManager.INSTANCE.isRecording) {
                VoiceManager.INSTANCE.stopRecordAndPreparePlayer()
            }
            // Set before the search theme and bottom view are applied.
            isInSearchMode = true

            setSearchTheme()
            // The search view is created once and reused. Its text is cleared on every entry, so a
            // previous query never shows again.
            if (null == toolbarSearchView) {
                toolbarSearchView = ToolbarSearchView(context!!)
                toolbarSearchView!!.delegate = this@ConversationView
            }

            // Without an activity the search bar is not attached, but the search holder and bottom
            // view are still set up below.
            if (ConversationManager.INSTANCE.activity != null) {
                toolbarSearchView!!.searchEditText.enableInput(true)
                toolbarSearchView!!.searchEditText.setText("")
                ConversationManager.INSTANCE.showToolbarSearchView(this.toolbarSearchView!!.searchBar)
            }

            createSearchHolder()
            showSearchBottomView()
            // Closes this conversation's member tag picker so it does not stay open under the
            // search bar.
            val tagMemberChooseController = GroupMemberTagChooseViewController.map[conversation]
            if (tagMemberChooseController != null) {
                tagMemberChooseController.closeGroupMemberPicker()
            }
            showKeyPad(this.toolbarSearchView?.searchEditText)

            // An open reply view is cancelled when search starts.
            if (bottomSheet != null) {
                if (bottomSheet?.mReplyView?.visibility == View.VISIBLE) {
                    bottomSheet?.replyCancelButtonClick()
                }
            }
        }
        // Returns true for every item, including ids not matched above.
        return true
    }

    /**
     * Stops playback, leaves search mode and releases the sensors when the screen is paused
     */
    override fun onPause() {
        super.onPause()

        if (VoiceManager.INSTANCE.state == VoiceManagerState.player) {
            bottomSheet?.audioPlayerView?.pause()
        }
        if (getRecordService().isMediaPlaying) {
            getRecordService().stopMedia()
        }
        // Detaches this screen as keyboard height observer while it is not in front.
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
        isInFront = false
        conversationTitleView?.isChangeWithAnimation = false
        conversationTitleView?.cancelAnimation()
        hideKeyPad(bottomSheet?.messageInput)
        hideOpened(true)
        // A GONE search view means search mode is active. It is made visible again and search mode
        // is left, so the screen resumes in normal mode.
        if (searchView != null && searchView!!.visibility == View.GONE) {
            searchView?.visibility = View.VISIBLE
            backFromSearchMode()
        }

        conversationScreen?.recyclerView?.clearDisappearingChildren()
        // The raise-to-ear sensors are released only for existing conversations and only while no
        // proximity session is running.
        if (conversation != null && !conversation!!.isNew) {
            if (chatSensor != null && !chatSensor!!.proximityStarted) {
                chatSensor?.stopRaiseToEarSensors()
                chatSensor = null;
            }
        }
        // While media is still playing and the phone is not held near, isScreenAwake is called.
        // Its result is not used here.
        if (null != chatSensor && !chatSensor!!.isNear) {
            if (getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
                isScreenAwake()
            }
        }
        // Tablets get their orientation lock released. Phones are locked back to portrait.
        if (isTablet(context)) {
            ConversationManager.INSTANCE.activity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ConversationManager.INSTANCE.activity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

}
