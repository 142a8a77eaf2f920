package com.zalrebex.project.screens.sms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseFragmentActivitySingle
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.hide
import com.zalrebex.project.show
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver, VoiceManagerDelegate {
	private var messageManager: MessageManager? = null

	private val conversationService = ZangiEngine.getInstance().conversationService
	private val recentService = ZangiEngine.getInstance().recentService
	private val messageService = ZangiEngine.getInstance().messageService

	private var conversationAdapter: ConversationAdapter? = null
	private var leftHandedMode: Boolean = false
	private var isRtl = false
	private var appBar: AppBarLayout? = null

	private var groupCallIsExist = false

	private lateinit var openSearchByHandler: Handler
	private lateinit var openSearchAnimRunnable: Runnable

	private var conversation: Conversation? = null
	private var conversationTitleView: ConversationTitleView? = null
	private var conversationScreen: ConversationScreen? = null
	private var bottomSheet: BottomSheet? = null

	private var wakeLock: WeakReference<PowerManager.WakeLock>? = null
	private lateinit var TAG: String

	internal var mIsLoading = false

	private var zangiMessagesForLoadingHistory: MutableList<ZangiMessage?>? = ArrayList()

	private var mLastClickTime: Long = 0

	/**
	 * mIsLoading blocks a second loader thread until onRefreshComplete clears it. That happens
	 * only when CallingFragmentActivity.chatScreenButtonsState is false.
	 */
	private fun loadMessages() {
		if (!mIsLoading) {
			Log.i(TAG, "loadMessages")
			mIsLoading = true
			val thread = Thread(LoadMessagesTask(this))
			thread.priority = Thread.MAX_PRIORITY
			thread.start()
		}
	}

	/**
	 * A new call is refused while any AVSession exists or while signalling is offline. An open
	 * calling activity is finished before the new call starts.
	 */
	private fun makeCall(videoCall: Boolean) {
		if (AVSession.getSize() > 0) {
			showInfoMessage(R.string.is_on_anoter_call)
			return
		}
		val instance = ZangiEngine.getInstance()
		val signallingService = instance.signallingService
		if (!signallingService.isOnline) {
			showInfoMessage(R.string.not_connected_system_error)
			return
		}
		if (CallingFragmentActivity.getInstance() != null) {
			CallingFragmentActivity.getInstance().finish()
		}
		CallHelper.callVideo(videoCall)
		var number = ""
		if (!TextUtils.isEmpty(conversation?.e164number)) {
			// Any '+' is stripped and exactly one is put in front, so "374..." and "+374..." both
			// become "+374...".
			number = "+" + conversation!!.e164number!!.replace("+", "")
		}
		val activity = activity
		CallHelper._makeCall(activity, number, conversation?.displayEmail)
		// When the conversation has an email, an empty string is stored under this key instead of
		// the number.
		if (!TextUtils.isEmpty(conversation?.displayEmail)) {
			val startNumber: String = "IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b"
			BaseScreen.getConfigurationService().putString(startNumber, "")
			return
		}
		BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number)
	}

	internal fun onRefreshComplete(result: List<ZangiMessage?>) {
		conversationAdapter?.addItems(result)
		if (!CallingFragmentActivity.chatScreenButtonsState) {
			mIsLoading = false
			if (result.size > 0) {
				// With fewer than three results the index is negative, so getChildAt returns null
				// and nothing is selected.
				conversationScreen?.recyclerView?.getChildAt(result.size - 3)?.isSelected = true
			} else {
				conversationScreen?.recyclerView?.getChildAt(0)?.isSelected = true
			}
			conversationScreen?.recyclerView?.isFocusableInTouchMode = false
		}
	}

	private fun onResumeAsync() {
		clearBadges()
		requestOnlineStatus()
		FileTransferManager.openAllTransfers()
		sendMessageSeen()
		// Portrait is forced while the chat is shown over a video call. Otherwise only a forced
		// portrait is lifted, and other requested orientations are left as they are.
		if (ScreenVideoCall.chatFragmentIsVisible) {
			activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		} else if (activity != null && activity!!.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		}
	}

	private fun openContactInfo() {
		val intent = Intent(MainApplication.mainContext, BaseFragmentActivitySingle::class.java)
		intent.putExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_CONVERSATION", conversation!!.conversationJid)

		if (keypadIsOpen) {
			hideKeyPad(view)
		}

		ContactsManagerHelper.setCurrentConversation(conversation)
		ContactsManagerHelper.setZangiCurrentContact(conversation?.contactNumber?.firstContact)

		AbstractZangiActivity.startContactInfoACtivity(activity, false)

		// The unsent draft is saved when leaving for contact info so it can be restored on return.
		saveIncompleteAndDraftText(conversation, bottomSheet?.unsendedText.toString(), false)
	}

	private fun openGifPreview(result: GiphyResult?) {
		val newFragment = GifPreviewFragment()
		newFragment.setDelegate(this)

		appBar?.let {
			// The app bar stays hidden until onGifPreviewFragmentCloseListener shows it again.
			hide(it)
		}

		// The current reply target is stored before the preview opens so the GIF can be sent as
		// that reply.
		ConversationManager.setMReplyMessage(bottomSheet?.mReplyMessage)
		val args = Bundle()
		args.putSerializable("giphyResult", result)
		newFragment.arguments = args
		newFragment.setGiphyResult(result)
		// Added to the back stack so Back closes the preview and returns to the chat.
		activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_layout, newFragment)?.addToBackStack("")?.commit()
	}

	private fun openGroupInfo() {
		if (conversation != null) {
			// The typed text is kept on the conversation before the group screen opens.
			conversation!!.incompleteText = bottomSheet?.unsendedText.toString()
		}

		val intent = Intent(MainApplication.mainContext, GroupMembersActivity::class.java)
		intent.putExtra("com.voltamovement.org.voltasecurecommunications.CURRENT_CONVERSATION", conversation!!.conversationJid)
		ConversationManager.setConversationIfNeededToUse(conversation)
		intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
		startActivity(intent)
	}

	internal fun openInfoOfNumber(message: ZangiMessage) {
		// Debounce of 1000 ms, sharing mLastClickTime with phoneOrEmailStatusClick. The time is
		// recorded only after the "new chat" title check passes, so a rejected tap does not
		// restart the window.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return
		}
		val text: CharSequence = conversationTitleView?.conversationTitle ?: ""
		val newChat = context?.resources?.getString(R.string.new_chat) ?: ""
		if (text == newChat) {
			return
		}
		mLastClickTime = SystemClock.elapsedRealtime()
		openInfoPage(message.from, message.email)
	}

	internal fun openInfoOfTag(tagModel: GroupMemberTagModel?) {
		if (tagModel == null) return
		val from = tagModel.fullNumber
		openInfoPage(from, null)
	}

	private fun openInfoPage(from: String?, email: String?) {
		var recentGroup: ZangiRecentGroup? = null
		// System-message conversations never open an info page.
		if (conversation != null && !conversation!!.isSystemMessage) {
			closeSerchViewAndBottomSheetBackToFirstState()
			val contact = ContactList.getContactByFullNumberOrEmail(from, email)
			val id = contact?.identifire
			val intent = Intent(MainApplication.mainContext, BaseFragmentActivitySingle::class.java)
			if (id != null) {
				intent.putExtra(
					"com.voltamovement.org.voltasecurecommunications.selectedcontactextid",
					id
				)
			}
			ContactsManagerHelper.setZangiCurrentContactId(contact?.identifire)
			ContactsManagerHelper.setZangiCurrentContact(contact)
			// Cleared first so a group set by an earlier visit is not shown when a contact is
			// found.
			ContactsManagerHelper.setZangiRecentGroup(null)
			if (contact == null) {
				// The search view has already been closed, but with no contact and no number
				// nothing is opened.
				if (ZangiStringUtils.isNullOrEmpty(from)) {
					return
				}
				val list = BaseScreen.getRecentService().getRecentGroupList(false)
				for (group in list) {
					if (group.displayNumber == from) {
						recentGroup = group
						recentGroup.displayEmail = email
						break
					}
				}
				// No matching recent entry, so a temporary one is built from the number in the jid
				// and stamped with the current time.
				if (recentGroup == null) {
					recentGroup = ZangiRecentGroup()
					recentGroup.displayNumber = ZangiEngineUtils.getNumberFromJidWithPlus(from)
					recentGroup.displayEmail = email
					recentGroup.date = System.currentTimeMillis()
				}
				ContactsManagerHelper.setZangiRecentGroup(recentGroup)
			}
			if (keypadIsOpen) {
				hideKeyPad(view)
			}
			AbstractZangiActivity.startContactInfoACtivity(activity, false)
		}
	}

	private fun openPersonalSharedMedia() {
		val conversationArray = arrayOf(conversation!!.conversationJid!!)
		val sharedMediaIntent = Intent(activity, SharedMediaActivity::class.java)
		sharedMediaIntent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, conversationArray)
		startActivity(sharedMediaIntent)
	}

	private fun openSearchByLayout() {
		// Removing before posting keeps at most one pending run, so repeated calls within 300 ms
		// restart the delay.
		openSearchByHandler.removeCallbacks(openSearchAnimRunnable)
		openSearchByHandler.postDelayed(openSearchAnimRunnable, 300)
	}

	internal fun phoneOrEmailStatusClick() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return
		}
		mLastClickTime = SystemClock.elapsedRealtime()

		if (groupCallIsExist) {
			if (conversation != null) {
				val zangiRecent = ZangiEngine.getInstance().storageService.getRecentByGroupFieldId(conversation!!.groupId!!)
				if (zangiRecent != null) {
					// If the permission is already held, joining happens directly below. Otherwise
					// the callback joins once the user grants it.
					val hasPermission = ZangiPermissionUtils.hasPermission(context, 1001, true) { s, b ->
						if (b) {
							ConferenceManager.joinCall(conversation!!.zangiGroup!!.filedUid, zangiRecent.callId)
						}
					}
					if (hasPermission) {
						ConferenceManager.joinCall(conversation!!.zangiGroup!!.filedUid, zangiRecent.callId)
					}
				}
			}
		} else {
			// The contacts permission is asked only when contacts are sent to the server.
			// Otherwise the add-contact screen opens at once.
			val hasContactPermission = if (Constants.IS_CONTACTS_SEND_TO_SERVER) ZangiPermissionUtils.hasPermission(activity, 1010, true) { s, b ->
				if (b) {
					AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
				}
			} else true
			if (hasContactPermission) {
				AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
			}
		}
	}

	private fun recalculateWidthMessage(message: ZangiMessage) {
		MainApplication.mainExecutor.submit {
			// Removing the cached width makes the adapter measure the message again.
			conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
			updateOrAddMessageInfo(message)
		}
	}

	private fun release() {
		// The WeakReference may already be cleared. Only a lock that is still held is released,
		// and a failing release is logged, not thrown.
		if (wakeLock != null && wakeLock!!.get() != null && wakeLock!!.get()!!.isHeld) {
			try {
				wakeLock?.get()?.release()
			} catch (e: java.lang.Exception) {
				Log.e(TAG, "Can't release wakelock")
			}
		}
	}

	private fun reloadSettingsForChat() {
		isRtl = OrientationManager.isRtl
		leftHandedMode = OrientationManager.isLeftHande
	}

	private fun replaceItem(msgId: String?, message: ZangiMessage?) {
		sendMessageSeen()
		conversationAdapter?.replaceMessage(msgId, message)
		Log.i(TAG, "!!!!!Replace Message ")
	}

	private fun scrollDown() {
		conversationScreen?.recyclerView?.smoothScrollToPosition(conversationAdapter?.itemCount ?: 0)
	}

	/**
	 * Runs off the main thread and holds the screen only weakly, so a closed screen can be
	 * collected while history is still loading.
	 */
	class LoadMessagesTask(conversationView: ConversationView) : Runnable {
		private val outsideInstanceRef: WeakReference<ConversationView>? = WeakReference(conversationView)
		override fun run() {
			var tempTime: ZangiMessage? = null
			// A date header at the top of the adapter is kept here and appended again after the
			// refresh, so it survives the list being cleared.
			if (outsideInstanceRef?.get()?.conversationAdapter?.list?.firstOrNull()?.isDateTypeMessage == true) {
				tempTime = outsideInstanceRef.get()?.conversationAdapter?.list?.firstOrNull()
			}
			if (Constants.IS_IN_MESSAGING_MODE) {
				val messageService = ZangiEngine.getInstance().messageService
				// the history is read from the database only when nothing is left from the previous read
				var forceReload = true
				// The buffer is filled with FIRST_LOAD_COUNT (25) messages from the database only
				// when it is null or empty. forceReload stays true only when leftover buffered
				// messages are served.
				if (outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory?.isNullOrEmpty() ?: true) {
					outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory = messageService.getConversationMessageItems(
						FIRST_LOAD_COUNT, outsideInstanceRef?.get()?.conversation!!
					)
					forceReload = false
				}
				// Hands out at most 25 buffered messages. toList() copies the subList view, so
				// removing them from the buffer below does not change what the main thread
				// receives. For example, 10 buffered messages gives subList(0, 10).
				val zangiMessages =
					outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory!!.subList(
						0,
						if (outsideInstanceRef.get()?.zangiMessagesForLoadingHistory!!.size < 25) outsideInstanceRef.get()?.zangiMessagesForLoadingHistory!!.size else 25
					).toList()

				// The adapter list is changed only on the main looper.
				Handler(Looper.getMainLooper()).post {
					if (forceReload) {
						outsideInstanceRef?.get()?.conversationAdapter?.list?.clear()
					}
					outsideInstanceRef?.get()?.onRefreshComplete(zangiMessages)
					tempTime?.let {
						outsideInstanceRef?.get()?.conversationAdapter?.list?.add(it)
					}
				}

				// Drops the messages just handed out. With fewer than 25 left, removeAt(0) throws
				// IndexOutOfBoundsException on the empty list and the loop stops. Once the buffer
				// is empty, the next call reads from the database again.
				if (zangiMessages.isNotEmpty()) {
					for (i in 0..24) {
						try {
							outsideInstanceRef?.get()?.zangiMessagesForLoadingHistory!!.removeAt(0)
						} catch (e: IndexOutOfBoundsException) {
							break
						}

					}
				}
			}
		}
	}

	override fun onContactClickListener(v: View?, position: Int, item: Contact?) {

	}

	override fun onContactEmailClick(email: String) {
		BaseScreen.getConfigurationService().putString("identiti_email", email)
	}

	override fun onGifPreviewFragmentCloseListener() {
		appBar?.let {
			show(it)
		}
	}

	override fun onVoiceServiceStarted() {
		--voiceManageCount
		bottomSheet?.voiceMessagePlayer()?.updateStatePlay()
	}

	override fun onVoiceServiceStoped() {
		--voiceManageCount
		bottomSheet?.voiceMessagePlayer()?.updateStatePlay()
	}

	override fun onPlayerInit() {
		++voiceManageCount
		bottomSheet!!.voiceMessagePlayer()!!.playPausePlayer()
	}

	override fun onPlayerPause() {
		bottomSheet?.voiceMessagePlayer()!!.pausePlayRecord()
	}

	override fun onPlayerResume() {
		bottomSheet?.voiceMessagePlayer()!!.resumePlayRecord()
	}

	override fun onPlayerCallbackError(error: String?) {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackError(error)
	}

	override fun onPlayerCallbackPlaying() {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackPlaying()
	}

	override fun onPlayerCallbackOnStop() {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackOnStop()
	}

	override fun onPlayerCallbackComplete() {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerCallbackComplete()
	}

	override fun onPlayerMessageUpdate(s: String?) {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerMessageUpdate(s)
	}

	override fun onPlayerDuration(duration: Int) {
		bottomSheet?.voiceMessagePlayer()!!.onPlayerDuration(duration)
	}

	companion object {
		const val LOADING_HEADER = 0
		@JvmStatic
		private val FIRST_LOAD_COUNT = 25

		val NOT_SEND_LAST_ACTIVTY_PRIVACY = "notsendlastactivty"

		private const val THRESHOLD_X = 1000

		private const val THRESHOLD_Y = 1000
		private const val SHARE_FILE_VIA_ZANGI = 355
		private const val CAMERA = 333
		private const val IMAGE = 334
		private const val AUDIO = 335
		private const val VIDEO = 336
		private const val CONTACT = 337
		const val IMAGE_LOADER_SIZE = 30

		/**
		 * Lives in the companion object, so the count is shared by all ConversationView instances.
		 */
		var voiceManageCount = 0
	}
}
