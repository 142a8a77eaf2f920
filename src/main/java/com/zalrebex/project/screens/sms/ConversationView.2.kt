package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.os.Handler
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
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
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.managers.VoiceManager
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.util.ArrayList

class ConversationView : BaseScreen(), ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler,
		VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate,
		GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, IConversationView,
		ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate,
		ConversationTitleView.ConversationToolBarDelegate {
	private var conversationScreen: ConversationScreen? = null
	var _closeWithContactList: Boolean = false
	private lateinit var date: String
	private var isOutgoinSMS: Boolean = false
	private var leftHandedMode = false
	private var keyBoardHeightFromShared: Int = 0
	private var keypadMaxHeight: Int = 0
	private var negativeHeight: Int? = null
	private var recordState: ChatSensor.RECORD_STATE? = null
	private var callIconVisibility: Boolean = false
	private var conversation: Conversation? = null
	private var searchItem: MenuItem? = null
	private var bottomSheet: BottomSheet? = null
	internal var conversationAdapter: ConversationAdapter? = null
	private lateinit var closeSearchByHandler: Handler
	private lateinit var closeSearchBarRunnable: Runnable
	private var appBar: AppBarLayout? = null

	private fun callMenuClick() {
		val isConference = conversation?.isGroup

		// Needs a conversation with a group flag set; a null flag throws here.
		if (isConference!!) {
			val group = conversation?.zangiGroup
			if (group != null) {
				// Groups with at most four actual members are called straight away; larger groups
				// open the member list instead.
				if (group.actualMembers.size <= 4) {
					// Refused while any AV session is open, or while signalling is offline.
					if (AVSession.getSize() > 0) {
						showInfoMessage(R.string.is_on_anoter_call)
						return
					}
					val statusService = ZangiEngine.getInstance().signallingService
					if (!statusService!!.isOnline()) {
						showInfoMessage(R.string.not_connected_system_error)
						return
					}
					startConferenceCall(group)
				} else {
					if (activity != null) {
						if (VoiceManager.isRecording()) {
							// Leaving for the member list discards an active recording, but only
							// after the user confirms the discard button.
							AlertDialogUtils.showAlertWithMessage(context, R.string.app_name, R.string.record_end_in_conversation, R.string.cancel, R.string.popup_discard_button, null, object : DialogInterface.OnClickListener {
								override fun onClick(dialog: DialogInterface, which: Int) {
									val voiceManager = VoiceManager
									voiceManager.voiceRecorderManager.resset()
									voiceManager.stopManager()
									val fragment = GroupMembersFragment()
									fragment.setParentIsHome(true)
									fragment.setList(group.allMembers)
									val fragmentManager = activity?.supportFragmentManager
									if (fragmentManager != null) {
										val fragmentTransaction = fragmentManager.beginTransaction()
										if (fragmentTransaction != null) {
											val transaction = fragmentTransaction.addToBackStack(null)
											if (transaction != null) {
												transaction.replace(R.id.drawer_layout, fragment, GroupMembersFragment.TAG).commit()
											}
										}
									}
								}

							}, true)
						} else {
							val fragment = GroupMembersFragment()
							fragment.setParentIsHome(true)
							fragment.setList(group.allMembers)
							if (activity != null) {
								val fragmentManager = activity?.supportFragmentManager
								if (fragmentManager != null) {
									val fragmentTransaction = fragmentManager.beginTransaction()
									if (fragmentTransaction != null) {
										val transaction = fragmentTransaction.addToBackStack(null)
										if (transaction != null) {
											transaction.replace(R.id.drawer_layout, fragment, GroupMembersFragment.TAG).commit()
										}
									}
								}
							}
						}
					}
				}
			}
		} else if (ZangiPermissionUtils.hasPermission(activity, 1001, true, object : ZangiPermissionUtils.OnPermissionResult() {
			override fun onResult(deniedPermissions: ArrayList<Pair<String, Boolean>>, isEmptyList: Boolean) {
				if (isEmptyList) makeCall(false)
			}
		})) {
			makeCall(false)
		}
	}

	private fun cancelVoiceRecordeProcess() {
		// Does nothing when no recording is in progress.
		if (recordState != ChatSensor.RECORD_STATE.NONE) {
			setRecordState(ChatSensor.RECORD_STATE.NONE)
			hideRecorderVisualizerView()
			hideLockView(true)
			// The recorded file is deleted only when a name exists and the voice view is showing.
			if (getRecordService().outPutFileName != null && bottomSheet?.isVoiceViewVisible() == true) {
				getRecordService().deleteRecord(getRecordService().outPutFileName!!)
			}
			bottomSheet?.correctMessageInput()
			bottomSheet?.hideVoicePlayView()
			bottomSheet?.messageInput?.requestFocus()
		}
	}
	private fun changeConversation(conv: Conversation?) {
		// A null conversation is replaced by a new one-to-one conversation, so later code has an
		// object to read.
		if (conv == null) {
			conversation = Conversation()
			conversation!!.isNew = true
			conversation!!.isGroup = false
		} else {
			conversation = conv
		}
	}

	private fun changeDateFooterVisibility(visible: Boolean) {
		// The footer shows only when a date is set, showing was asked for, and it would not sit
		// over a date bubble; date must be assigned before this runs.
		if (date.isNotEmpty() && visible && !isDataFooterOnDateBubble()) {
			conversationScreen?.dateFooterView!!.visibility = View.VISIBLE
			conversationScreen?.dateFooterView!!.animate().alpha(1f)
		} else {
			conversationScreen?.dateFooterView!!.visibility = View.GONE
			val animator = conversationScreen?.dateFooterView!!.animate().alpha(0f)
			// A zero duration hides the footer at once, so the next show fades in from alpha 0.
			animator.setDuration(0)
		}
	}

	private fun changeFloatingActionButtonPosition(keyBoardHeight: Int) {
		// Negative heights are only remembered here, never applied or saved; a later positive
		// height is corrected by them.
		if (keyBoardHeight < 0) {
			negativeHeight = keyBoardHeight
		}

		if (keyBoardHeight > 0) {
			// A negative reading recorded earlier is added back as its absolute value; for example
			// -48 then 600 gives 648.
			keypadMaxHeight = keyBoardHeight + Math.abs(negativeHeight ?: 0)
		}

		// Stops early when the bottom sheet already has this height, so an unchanged height is not
		// written to the configuration again.
		if (bottomSheet != null && bottomSheet!!.getMKeyBoardHeight() == keypadMaxHeight) {
			return
		}

		if (keyBoardHeight > 0) {
			bottomSheet?.setMKeyBoardHeight(keypadMaxHeight)
			getConfigurationService().putInt(Constants.KEYBOARD_HEIGHT, keypadMaxHeight, true)
		}
	}

	private fun checkHasEditOrNo(conv: Conversation?) {
		// Skipped when the fragment is not attached; a missing stored message also does nothing.
		if (!isAdded) return

		if (conv?.editMessageId != null) {
			val message = getStorageService().getMessageByDbID(conv.editMessageId!!)
			if (message != null) {
				closeSerchViewAndBottomSheetBackToFirstState()
				showKeyPad(bottomSheet?.messageInput)
				conversationAdapter?.editSelectedMessage(message)
			}
		}
	}

	private fun checkHasReplyOrNo(conv: Conversation?) {
		if (!isAdded) return

		if (conv?.replyMessageId != null) {
			val message = getStorageService().getMessageByDbID(conv.replyMessageId!!)
			if (message != null) {
				onManuReplyButtonClick(true, message)
			}
		}
	}

	private fun checkNumber(number: String?): String? {
		// Null or empty input gives null without touching the conversation.
		if (number == null || number.isNullOrEmpty()) return null
		val num: String?

		if (conversation == null) {
			conversation = getStorageService().getConversationItemByChat(number)
			if (conversation != null) {
				changeConversation(conversation)
			}
		}

		// Group identifiers are kept as they are; other numbers become E.164 without the plus
		// sign, using the local zip code, and enable the call icon.
		if (conversation?.isGroup == true) {
			num = number
		} else {
			num = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
			callIconVisibility = true
			showCallIcon(true)
		}

		return num
	}

	private fun checkNumberIsBlocked(number: String?): Boolean {
		// Returns false when the number is blocked, after showing the alert; numbers shorter than
		// two characters skip the lookup.
		if (null != number && number.length > 1) {
			val item = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(number)
			if (null != item) {
				CallHelper.blockedContactCallOrSendMessageAlert(activity, number, null)
				return false
			}
		}
		return true
	}

	private fun clearBadges() {
		// A null conversation counts as zero unread, so nothing is cleared.
		if (conversation?.unreadMsgCount ?: 0 > 0) {
			ZangiEngine.getInstance().getStorageService()!!.setChatReaded(conversation?.conversationJid)
			engine.hideMsgNotificationFromDeleteConversation(conversation?.conversationJid)
			conversation?.unreadMsgCount = 0
			ZangiEngine.getInstance().getMessagingService()!!.updateConversationUnreadMessageCount(conversation)
		}
	}

	private fun closeSearchByLayout(isClose: Boolean) {
		// A pending auto-close is cancelled first so it cannot fire after this explicit change.
		closeSearchByHandler.removeCallbacks(closeSearchBarRunnable)
		_closeWithContactList = isClose
		if (isClose) {
			conversationScreen?.searchLayout?.visibility = View.GONE
			conversationScreen?.contactFilterListView?.visibility = View.GONE
		}
	}

	private fun collapseSearchView(): Boolean {
		if (searchItem != null) {
			searchItem!!.collapseActionView()
			searchItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
			return true
		}
		return false
	}

	private fun contactItemClickFunctional(text: Any?, email: Any?) {
		// A null text passes an empty string; both values must otherwise be Strings, or the casts
		// throw.
		if (text == null) {
			inputFocusLost("", email as String)
		} else {
			contactItemClickFunctional(text as String, email as String)
		}
	}

	private fun createAppBarLayout() {
		appBar = AppBarLayout(context)
		appBar!!.id = R.id.conversation_appbar_id
		appBar!!.context.setTheme(R.style.AppTheme_AppBarOverlay)
		appBar!!.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.app_main_color))

		// Removing the outline provider drops the app bar's elevation shadow on API 21 and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) appBar!!.outlineProvider = null

		appBar!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		createToolBarLayout(appBar!!)
		conversationScreen!!.addView(appBar)
		// The content is placed below the app bar by its id, which was assigned above.
		val params = conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams
		params.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
	}

	private fun createBottomSheet() {
		// Without a context no bottom sheet is created.
		val c = context ?: return
		bottomSheet = BottomSheet(c, leftHandedMode, isOutgoinSMS, keyBoardHeightFromShared, conversation)
		// The delegate is held weakly, so the bottom sheet does not keep this screen alive.
		bottomSheet?.setDelegate(WeakReference(this))
	}

	private fun createConversationAdapter() {
		conversationAdapter = ConversationAdapter(activity, activity, conversationScreen, false)
		conversationAdapter?.delegate = object : ConversationAdapter.ConversationAdapterDelegate {
		}
		conversationAdapter?.setSearchBy(SearchBy.NONE)
		conversationAdapter?.setMessageClickHandler(this)
		conversationScreen?.recyclerView?.adapter = conversationAdapter
	}

	companion object
}
