/*
 * Backs the group-call screen: it listens for conference events from ConferenceManager (leave,
 * decline, status, mute, hold, member changes, active speakers) and keeps the in-call list, the
 * members page and the add-contacts picker in step with ConferenceManager.callMembersMap. Each
 * screen owns its own adapter: InCallRecyclerAdapter for the call grid, MembersViewRecyclerAdapter
 * for the sectioned members page, and ContactTabAdapter plus HorizontalAdapterInContactScreen for
 * picking up to four people to invite. All view access goes through the weakly held delegate's
 * view, so handlers quietly do nothing once the fragment is gone. loadModel must run first to set
 * the context, session, in-call adapter and timer. The members-page and picker handlers expect
 * addToCallBtnClick, the host-change dialog or addButtonClickInMembersView to have built their
 * adapters.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.ContactTabAdapter
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.media.audio.ZangiBluetoothListener
import com.zalrebex.project.core.media.audio.ZangiHeadsetListener
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingListener
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ChatUtils
import com.zalrebex.project.utils.ProjectUtils
import org.jsoup.helper.StringUtil
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Implements the service interfaces that the adapters and fragment call back into, plus the
 * audio-routing listeners. Of those listeners, only the wired-headset callbacks change any state.
 */
class ConferenceCallViewModel : ViewModel(), IConferenceCallService, IConferenceCallUiService, ZangiBluetoothListener, ZangiHeadsetListener, ZangiMediaRoutingListener {
    /**
     * Set by loadModel. Many calls fall back to MainApplication.getMainContext() when this
     * reference has been cleared.
     */
    @SuppressLint("StaticFieldLeak")
    var context: WeakReference<Context>? = null
    /**
     * The adapter's membersList is the working copy of active call members; leave, status and
     * speaker handlers search and mutate it by position.
     */
    var mAdapter: InCallRecyclerAdapter? = null
    /**
     * Rebuilt each time the members page opens; while it is null, every members-page refresh
     * returns early.
     */
    var mMembersViewRecyclerAdapter: MembersViewRecyclerAdapter? = null
    /**
     * Created in addButtonClickInMembersView; until then the contact-picker handlers reach nothing
     * through these safe calls.
     */
    private var mContactsAdapter: ContactTabAdapter? = null
    private var mContactsHorizontalAdapter: HorizontalAdapterInContactScreen? = null
    var updatedTime: Long = 0
    /**
     * A non-null timer marks that a call session existed at load time; closeCallBtnClick treats
     * null as no running call.
     */
    var mTimerInCall: ZangiTimer? = null
    /**
     * Sorted snapshot taken in loadModel; it is null when the members map is empty, because
     * sortMembers returns null for empty input.
     */
    private var membersList: MutableList<ChatMember>? = null
    /**
     * Unfiltered members-page list; searchTextChangeInMembersView filters from it and restores it
     * when the query is cleared.
     */
    private var listInMembersView: List<MembersViewItemObj> = ArrayList()
    /**
     * Selected number or jid mapped to its wrapper, kept in insertion order. A contact with
     * several chosen numbers appears once per number, all pointing to the same wrapper.
     */
    private val selectedContactList = LinkedHashMap<String, ContactWrapper>()
    /**
     * Checkbox state per contact id, pushed to the contacts adapter after each change; a null id
     * is always stored under key 0L.
     */
    private var checkBoxSelectedMap = HashMap<Long, Boolean>()
    /**
     * Its id is passed as the call id to every ConferenceManager request, so a cleared reference
     * sends a null id.
     */
    private var mAvSession: WeakReference<AVSession>? = null
    var delegate: WeakReference<ConferenceCallViewModelDelegate>? = null
    /**
     * The current unmute-request dialog; changeMute dismisses it before handling each new mute
     * message.
     */
    var muteAlert: AlertDialog? = null
    /**
     * Wired-headset presence, seeded in loadModel and kept current by
     * onHeadsetConnected/onHeadsetDisconnected; speakerBtnClick reads it when falling back from
     * the speaker.
     */
    private var headSetAvailable = false

    /**
     * Bluetooth and SCO events change nothing here; speakerBtnClick reads the routing service's
     * current state when it needs it.
     */
    override fun onBluetoothHeadsetDisconnected() {}
    override fun onBluetoothHeadsetConnected() {}
    override fun onScoAudioDisconnected() {}
    override fun onScoAudioConnected() {}

    /**
     * Leaving and declining take the same removal path, so both remove the member's row
     * immediately.
     */
    override fun memberLeave(jid: String) {
        leaveAndDeclineMember(jid)
    }

    override fun memberDecline(jid: String) {
        leaveAndDeclineMember(jid)
    }

    override fun memberCallStatusUpdate(jid: String, state: ChatMember.CallState) {
        updateInCallItemCallStatus(jid, state)
    }

    /**
     * Rebuilds the in-call list from the shared members map; sortMembers drops LEAVE, DECLINE and
     * stateless members. When the map is empty, the adapter list becomes null, and no animation or
     * members-page refresh runs.
     */
    override fun changeMembers() {
        val mMembersMap = ArrayList<ChatMember>()
        if (ConferenceManager.callMembersMap != null && ConferenceManager.callMembersMap!!.size > 0) {
            mMembersMap.addAll(ConferenceManager.callMembersMap!!.values)
        }

        // The old rows are copied before the adapter's list is replaced, so the animator can diff
        // the old list against the new one.
        val oldList = ArrayList<ChatMember>()
        val list = mAdapter?.membersList
        if (list != null) {
            oldList.addAll(list)
        }

        // sortMembers always returns a fresh list, so later removals in leaveAndDeclineMember
        // never touch the map's values.
        val newList = sortMembers(mMembersMap)
        mAdapter?.membersList = newList
        mAdapter?.itemCount?.let { delegate?.get()?.changeListItems(it) }
        if (newList != null) {
            val animate = AnimateInCallItems
            val recyclerView = delegate?.get()?.view?.inCallRecyclerView
            animate.initData(oldList, newList, recyclerView, 0)
            animate.changeMembersAnimation()
            updateMembersViewAdapter()
        }
    }

    /**
     * Each byte is a numeric member id resolved through ConferenceManager.membersIdsMap; ids with
     * no entry are skipped, and Byte.toInt keeps the sign.
     */
    override fun activeUsersIds(memberIds: ByteArray) {
        for (s in memberIds) {
            val intValue = s.toInt()
            var i: RecyclerView.LayoutManager? = null
            val activeUserId = ConferenceManager.membersIdsMap[intValue] ?: continue

            val list = mAdapter?.membersList
            // With only one row there is no speaker animation, so a call with just the local user
            // never animates.
            if (list != null && list.size > 1) {
                val count = list.size - 1
                for (j in 0..count) {
                    val member = list[j]
                    if (member.memberJid == activeUserId) {
                        // findViewByPosition returns null for rows scrolled off screen, so only
                        // visible speakers get the voice animation, and the search stops at the
                        // first jid match.
                        i = delegate?.get()?.view?.inCallRecyclerView?.layoutManager
                        i?.findViewByPosition(j)?.let {
                            val itemView = it as InCallRecyclerItemView
                            itemView.avatarAndName.startVoiceAnimation()
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Closes the picker and wipes every selection, so the next addButtonClickInMembersView
     * rebuilds the state from the live members map. confirmButtonClickInContactScreen also ends
     * here.
     */
    override fun backButtonClickInContactScreen() {
        val mainView = delegate?.get()?.view
        val contactScreen = delegate?.get()?.view?.contactScreen

        // The strip is cleared before the screen view is removed; both maps are cleared
        // afterwards, so no selection survives into the next opening.
        mContactsHorizontalAdapter?.mItems?.clear()
        mainView?.removeView(contactScreen)
        selectedContactList.clear()
        checkBoxSelectedMap.clear()
    }

    /**
     * The host handover runs only when the dialog is confirmed. The chosen member becomes host,
     * the local user then hangs up (fake or real), the fragment is told to close, and the
     * recent-calls entry for this call id is refreshed.
     */
    override fun membersViewItemClickWhenChangeHost(position: Int) {
        val dialogListener = DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
            val item = mMembersViewRecyclerAdapter?.items?.get(position) ?: return@OnClickListener
            // The item is read at confirm time, so it is whichever member sits at that position
            // when the button is pressed.
            val session = AVSession.getActiveSession()
            if (session != null) {
                ConferenceManager.changeHost(session.id, item.member!!.memberJid)
                if (session.isInFakeCallState) {
                    session.hangUpFakeCall()
                } else {
                    session.hangUpCall()
                }
                delegate?.get()?.hangupConferenceCall()
                val intent = Intent()
                intent.putExtra("callId", session.id)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_ITEM, intent)
            }
        }
        // The prompt names the member by display name; when that name or the format is empty, the
        // jid is used instead. If the format string is missing, the message stays null.
        val display = mMembersViewRecyclerAdapter?.items?.get(position)?.member?.displayName
        val format = context?.get()?.getString(R.string.alert2_message_when_host_change)
        var message: String? = if (!display.isNullOrEmpty() && !format.isNullOrEmpty()) {
            String.format(format, display)
        } else {
            null
        }
        if (message == null && format != null) {
            message = String.format(
                format,
                mMembersViewRecyclerAdapter?.items?.get(position)?.member?.memberJid
            )
        }
        AlertDialogUtils.showAlertWithMessage(
            context?.get(),
            R.string.alert2_title_when_host_change,
            message,
            R.string.confirm,
            R.string.cancel,
            dialogListener,
            null,
            true
        )
    }

    /**
     * Withdraws the pending invite for that member in the current call; a null member does
     * nothing.
     */
    override fun cancelButtonClickInCallItem(member: ChatMember?) {
        if (member != null) {
            ConferenceManager.cancelMember(member.memberJid, mAvSession?.get()?.id)
        }
    }

    /**
     * When both the loaded snapshot and the adapter list are empty, this defers to the interface's
     * default. Otherwise it reads the local user's stored member record and returns its role, or
     * null if none is stored.
     */
    override fun getMyChatMemberStatusInGroup(): MemberRole? {
        val memberValues = mAdapter?.membersList

        if (membersList.isNullOrEmpty() && memberValues.isNullOrEmpty()) {
            return super<IConferenceCallService>.getMyChatMemberStatusInGroup()
        }

        val userJid = ZangiEngineUtils.getCurrentRegisteredUserId(null)
        val myChatMember = ZangiEngine.getInstance().storageService.getMember(userJid)
        return myChatMember?.memberType
    }

    /**
     * Leaves the call screen without ending the call: it closes the conversation activity and
     * shows HomeActivity.
     */
    override fun backBtnClickInCallInfo() {
        ConversationManager.finishActivity()
        val engine = Engine.getInstance()
        engine.screenService.showFragment(HomeActivity::class.java)
    }

    /**
     * Cycles the audio route on each press: headset to speaker, Bluetooth to headset, and speaker
     * to Bluetooth when that connection starts, else back to headset. No branch runs when none of
     * the three routes is active.
     */
    override fun speakerBtnClick() {
        val avSession = AVSession.getCurrentAvSession()

        val engine = Engine.getInstance()
        // Moving to the speaker tells the delegate true for the proximity handling.
        if (engine.zangiMediaRoutingService.isAudioGoesByHeadset) {
            avSession?.setSpeakerphoneOn(true)
            Engine.getInstance().zangiMediaRoutingService.setSpeakerPhoneOn()
            delegate?.get()?.processProximityEventChange(true)
        } else if (Engine.getInstance().zangiMediaRoutingService.isAudioGoesByBluetooth) {
            avSession?.setSpeakerphoneOn(false)
            Engine.getInstance().zangiMediaRoutingService.setHeadsetOn()
        } else if (Engine.getInstance().zangiMediaRoutingService.isAudioGoesBySpeakerPhone) {
            // setBluetoothOnWithStart reports whether Bluetooth took the audio; when it did not,
            // the route drops back to headset.
            val bluetoothOn = Engine.getInstance().zangiMediaRoutingService.setBluetoothOnWithStart()
            if (bluetoothOn) {
                avSession?.setSpeakerphoneOn(false)
            } else {
                Engine.getInstance().zangiMediaRoutingService.setHeadsetOn()
                // The delegate is told false only when falling back to the headset route with no
                // wired headset connected.
                if (!headSetAvailable) {
                    delegate?.get()?.processProximityEventChange(false)
                }
            }
        }
    }

    /**
     * The mute argument must be numeric text: "1" mutes, anything else parsed unmutes, and
     * non-numeric text throws NumberFormatException. The local session is switched and the same
     * value is sent for the local user's id.
     */
    override fun mutBtnClick(mute: String) {
        val isOnStatus = Integer.parseInt(mute) == 1
        mAvSession?.get()?.setOnMute(isOnStatus)
        ConferenceManager.muteMember(mAvSession?.get()?.id, mute, ZangiEngineUtils.getCurrentRegisteredUserId())
        // The button reflects the session's actual mute state, so it shows unmuted when the
        // session reference has been cleared.
        delegate?.get()?.muteSelected(mAvSession?.get()?.isOnMute() == true)
    }

    /**
     * Ends or hands off the call. With no timer, it only notifies the delegate of a screen touch.
     * If the local user started the call and other members remain, a dialog offers to pick a new
     * host or just hang up. In every other case it hangs up straight away.
     */
    override fun closeCallBtnClick() {
        if (mTimerInCall == null) {
            delegate?.get()?.touchScreen()
            return
        }
        if (ConferenceManager.callInitiator == ZangiEngineUtils.getCurrentRegisteredUserId()) {
            val membersSize = mAdapter?.membersList?.size
            membersSize?.let {
                // The dialog appears only with more than one row; a host alone in the list hangs
                // up directly.
                if ((mAdapter?.membersList?.size ?: 0) > 1) {
                    // The positive (leave) button opens the members page in host-change mode,
                    // listing every other row as a candidate; picking one leads to
                    // membersViewItemClickWhenChangeHost.
                    val dialogListener1 = DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                        mMembersViewRecyclerAdapter = if (context?.get() != null)
                            MembersViewRecyclerAdapter(context?.get()!!)
                        else
                            MembersViewRecyclerAdapter(MainApplication.getMainContext())

                        mMembersViewRecyclerAdapter?.delegate = WeakReference(this)
                        val list = ArrayList<MembersViewItemObj>()

                        if (mAdapter?.membersList != null) {
                            for (item in mAdapter!!.membersList!!) {
                                // The local user is left out of the candidates, so the host cannot
                                // pick themselves.
                                if (item.memberJid != ZangiEngineUtils.getCurrentRegisteredUserId()) {
                                    val itemObj = MembersViewItemObj(item)
                                    itemObj.memberType = MembersViewItemObj.MemberType.IN_CALL_ITEM
                                    // Marks each item for host-change mode. The members view's own
                                    // isHostChanged flag is what makes updateMembersViewAdapter
                                    // skip rebuilding this list.
                                    itemObj.isHostChanged = true
                                    list.add(itemObj)
                                }
                            }
                        }

                        // listInMembersView is replaced too, so searching on this page filters the
                        // candidate list and not the full members list.
                        listInMembersView = list
                        mMembersViewRecyclerAdapter?.items = list
                        delegate?.get()?.openCloseMembersPage(View.VISIBLE, true)
                        val engine = ZangiEngine.getInstance()
                        // Both dialog choices reset TIMER_VALUE to -1, overwriting the value
                        // stored by pause.
                        engine.configurationService.putLong("TIMER_VALUE", -1, true)
                    }
                    // The negative button hangs up without choosing a new host.
                    val dialogListener2 = DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                        hangUpCall()
                        val engine = ZangiEngine.getInstance()
                        engine.configurationService.putLong("TIMER_VALUE", -1, true)
                    }
                    AlertDialogUtils.showAlertWithMessage(
                        context?.get(),
                        R.string.alert1_title_when_host_change,
                        R.string.alert1_message_when_host_change,
                        R.string.leave,
                        R.string.alert1_title_when_host_change,
                        dialogListener1,
                        dialogListener2,
                        true
                    )
                    return

                }
            }
        }

        // Reached when the user did not start the call, the adapter list is null, or only one row
        // remains.
        hangUpCall()
    }

    /**
     * Shows only a fixed toast text; the camera itself is never touched.
     */
    override fun cameraBtnClickInCallInfo() {
        Toast.makeText(context?.get(), "cameraBtnClick", Toast.LENGTH_SHORT).show()
    }

    /**
     * Same invite withdrawal as cancelButtonClickInCallItem, but the member is resolved from the
     * members-page row.
     */
    override fun cancelButtonClickIbMembersItem(position: Int) {
        val member = mMembersViewRecyclerAdapter?.items?.get(position)?.member
        member?.let {
            ConferenceManager.cancelMember(member.memberJid, mAvSession?.get()?.id)
        }
    }

    override fun onHeadsetConnected() {
        headSetAvailable = true
    }

    override fun onHeadsetDisconnected() {
        headSetAvailable = false
    }

    /**
     * Stores the current session's startRelativeTime under TIMER_VALUE when the screen pauses; it
     * does nothing without a current session.
     */
    fun pause() {
        val avSession = AVSession.getCurrentAvSession()
        avSession?.let {
            val engine = ZangiEngine.getInstance()
            engine.configurationService.putLong("TIMER_VALUE", it.startRelativeTime, true)
        }
    }

    /**
     * If the local user's entry is not IN_CALL (including a missing entry or map), the invite is
     * declined; otherwise the fake or real call is hung up. Either way the local user is then
     * marked LEAVE; nothing happens without an active session.
     */
    private fun hangUpCall() {
        val aVSession = AVSession.getActiveSession()
        if (aVSession != null) {
            if (ConferenceManager.callMembersMap?.get(ZangiEngineUtils.getCurrentRegisteredUserId())?.callState != ChatMember.CallState.IN_CALL) {
                aVSession.declineConferenceCall()
            } else {
                if (aVSession.isInFakeCallState) {
                    aVSession.hangUpFakeCall()
                } else {
                    aVSession.hangUpCall()
                }
            }
            ConferenceManager.changeMemberCallStatus(ZangiEngineUtils.getCurrentRegisteredUserId(), ChatMember.CallState.LEAVE)
        }
    }

    /**
     * Must be called before any other handler: it seeds the headset flag, weakly holds the active
     * session, snapshots the sorted members, and builds the in-call adapter with the hour and
     * minute passed in.
     */
    fun loadModel(context: Context, hour: Int, minute: Int) {
        val engine = Engine.getInstance()
        headSetAvailable = engine.zangiMediaRoutingService.zangiHeadsetObservable.isHeadsetConnected
        this.mAvSession = WeakReference(AVSession.getActiveSession())
        // An empty ArrayList is used only when the map itself is null; an empty map yields null
        // via sortMembers.
        this.membersList = if (ConferenceManager.callMembersMap != null)
            sortMembers(ConferenceManager.callMembersMap!!.values)
        else
            ArrayList<ChatMember>()

        this.context = WeakReference(context)
        this.mAdapter = InCallRecyclerAdapter(context, hour, minute)
        mAdapter?.delegate = WeakReference(this)
        mAdapter?.membersList = membersList
        // Started last, because the timer task receives this view model and the session.
        runInCallTimer()
    }

    /**
     * The mTimerInCall check means repeated loadModel calls never schedule a second timer. No
     * timer starts when there is no current session.
     */
    private fun runInCallTimer() {
        val currentAvSession = AVSession.getCurrentAvSession()
        if (currentAvSession != null) {
            if (mTimerInCall != null) {
                return
            }
            mTimerInCall = ZangiTimer("Timer In Call")
            // Runs once a second while the call is active: the call's time in the title bar
            mTimerInCall?.schedule(InCallTimerTask(this, currentAvSession), 0L, 1000L)
        }
    }

    /**
     * Handles a tap on a contact in the picker. A contact with no contact object is ignored. One
     * number is checked directly, several open a chooser, and a contact with no numbers does
     * nothing.
     */
    override fun contactScreenItemClick(position: Int) {
        val item = mContactsAdapter?.getItem(position)
        val contactWrapper = item as ContactWrapper?
        if (contactWrapper?.contactObj == null) return

        val numbers = contactWrapper.contactObj!!.contactNumbers
        if (numbers.size == 1) {
            var numberStr = ""
            // fullNumber wins over number; if both are empty, the empty string is what gets
            // checked and selected.
            if (!numbers[0].fullNumber.isNullOrEmpty()) {
                numberStr = numbers[0].fullNumber!!
            } else if (!numbers[0].number.isNullOrEmpty()) {
                numberStr = numbers[0].number!!
            }
            // Numbers already in the call only produce an info toast; any other number toggles its
            // selection.
            if (!checkNumberIsInCall(numberStr)) {
                contactClickFunctional(contactWrapper, position, numberStr)
            } else {
                showInfoMessageInContactScreenItemClick(numberStr)
            }
        } else if (numbers.size > 1) {
            // With several numbers, a chooser dialog lists them and repeats the same check for the
            // one picked.
            val adapter = AledtDialogAdapter(context?.get(), contactWrapper.contactObj, AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)
            val builder = AlertDialogUtils.getAlertDialog(context?.get())
            builder.setTitle(R.string.choose_number)
            builder.setAdapter(adapter) { _: DialogInterface?, which: Int ->
                val number = adapter.items[which] as ContactNumber
                var numberStr = ""
                if (!number.fullNumber.isNullOrEmpty()) {
                    numberStr = number.fullNumber!!
                } else if (!number.number.isNullOrEmpty()) {
                    numberStr = number.number!!
                }
                if (!checkNumberIsInCall(numberStr)) {
                    contactClickFunctional(contactWrapper, position, numberStr)
                } else {
                    showInfoMessageInContactScreenItemClick(numberStr)
                }
            }
            val alertDialog = builder.create()
            alertDialog.setCanceledOnTouchOutside(true)
            alertDialog.show()
            val window = alertDialog.window
            // The width is set after show(), 310 dp wide, with the height wrapping its content.
            window!!.setLayout(ProjectUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alertDialog)
        }
    }

    /**
     * Runs the contacts filter asynchronously. When it matches nothing, the not-found row shows
     * the raw query, and notFondItemClickInContactScreen later reads that text as the number or
     * email to add.
     */
    override fun searchViewTextChangeInContactScreen(searchKey: String?) {
        // The listener runs when filtering finishes, with the match count. Visibility is changed
        // only when it differs, so repeated queries do not flicker the views.
        val dialogListener = Filter.FilterListener { count ->
            if (count == 0) {
                val textView = delegate?.get()?.view?.contactScreen?.notFoundContactItem?.textView
                textView?.text = searchKey
                delegate?.get()?.view?.contactScreen?.contactsRecyclerView?.visibility = View.GONE
                delegate?.get()?.view?.contactScreen?.notFoundContactItem?.visibility = View.VISIBLE
            } else {
                if (delegate?.get()?.view?.contactScreen?.notFoundContactItem?.visibility == View.VISIBLE) {
                    delegate?.get()?.view?.contactScreen?.notFoundContactItem?.visibility = View.GONE
                }
                if (delegate?.get()?.view?.contactScreen?.contactsRecyclerView?.visibility == View.GONE) {
                    delegate?.get()?.view?.contactScreen?.contactsRecyclerView?.visibility = View.VISIBLE
                }
            }
        }
        // Callers reset the picker with "" or " "; both go through the same filter call.
        mContactsAdapter?.filter?.filter(searchKey, dialogListener)
    }

    /**
     * Opens the members page in normal mode with a freshly built adapter and sectioned list; false
     * means it is not the close-all host-change flow.
     */
    override fun addToCallBtnClick() {
        mMembersViewRecyclerAdapter = if (context?.get() != null)
            MembersViewRecyclerAdapter(context?.get()!!)
        else
            MembersViewRecyclerAdapter(MainApplication.getMainContext())

        mMembersViewRecyclerAdapter?.delegate = WeakReference(this)
        listInMembersView = createListInMembersViewInConferenceCall()
        mMembersViewRecyclerAdapter?.items = listInMembersView
        delegate?.get()?.openCloseMembersPage(View.VISIBLE, false)
    }

    /**
     * On the local user's own row this uses the local mute path and updates the control bar; on
     * any other row it sends the mute value for that member.
     */
    override fun membersViewItemMuteUnMuteButtonClick(position: Int, mute: String) {
        val item = mMembersViewRecyclerAdapter?.items?.get(position)
        val member = item?.member
        member?.let {
            val callId = mAvSession?.get()?.id
            val memberJid = member.memberJid
            if (memberJid == ZangiEngineUtils.getCurrentRegisteredUserId()) {
                mutBtnClick(mute)
                delegate?.get()?.view?.callControllerTab?.changeMuteButton(mute)
            } else {
                ConferenceManager.muteMember(callId, mute, memberJid)
            }
            // The value is recorded for every row, and the mute-status renderers read it ("1"
            // means muted).
            ConferenceManager.participantMuteMap?.put(memberJid, mute)
        }
    }

    /**
     * Collects numbers to invite from the strip, skipping wrappers marked isInCall (current
     * members prefilled at opening), and sends them in one request. It then closes the picker.
     */
    override fun confirmButtonClickInContactScreen() {
        delegate?.get()?.hideKeyboard()
        val mData = mContactsHorizontalAdapter?.mItems

        if (mData != null) {
            val finalNumbers: MutableList<String> = ArrayList<String>()

            for (wrapper in mData) {
                if (wrapper.isInCall) continue

                if (wrapper.contactObj != null) {
                    val contactObj = wrapper.contactObj!!
                    if (contactObj.contactNumbers.size == 1) {
                        // A single-number contact uses fullNumber, else number; when both are null
                        // it is skipped.
                        val number = contactObj.firstContactNumber!!.let { it.fullNumber ?: it.number } ?: continue
                        var finalNumber = number
                        // Each "+" is stripped, so "+15550100" is sent as "15550100".
                        if (number.startsWith("+")) {
                            finalNumber = number.replace("+", "")
                        }
                        finalNumbers.add(finalNumber)
                    } else {
                        // Multi-number contacts contribute every key mapped to this wrapper, one
                        // for each number chosen. For example, picking "222" and "333" for the
                        // same contact sends both.
                        for ((key, value) in selectedContactList) {
                            if (value == wrapper) {
                                finalNumbers.add(key)
                            }
                        }
                    }
                }
            }

            // Nothing is sent when all entries were already in the call; the picker still closes.
            if (finalNumbers.isNotEmpty()) {
                ConferenceManager.addMembers(finalNumbers, mAvSession?.get()?.id)
            }
        }
        backButtonClickInContactScreen()
    }

    /**
     * Adds the text of the not-found row as a new invitee. In order, it checks the four-person
     * limit, whether the text is already in the call, and whether it is already in the strip
     * (which removes it). Then it resolves the text to a stored contact or builds a new number on
     * a worker thread.
     */
    override fun notFondItemClickInContactScreen() {
        delegate?.get()?.hideKeyboard()

        // The strip count includes prefilled current members, so with three members only one more
        // can be added.
        if (mContactsHorizontalAdapter?.mItems != null &&
            mContactsHorizontalAdapter?.mItems?.size == 4) {
            val errorInfo = MainApplication.getMainContext().getString(R.string.group_members_limit, 4)
            delegate?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
            searchViewTextChangeInContactScreen("")
            Toast.makeText(context?.get(), errorInfo, Toast.LENGTH_SHORT).show()
            return
        }

        var number: String? = delegate?.get()?.view?.contactScreen?.notFoundContactItem?.textView?.text?.toString()
        // A null text is checked as "", and the search is reset before the info toast.
        if (checkNumberIsInCall(number ?: "")) {
            delegate?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
            searchViewTextChangeInContactScreen("")
            showInfoMessageInContactScreenItemClick(number ?: "")
            return
        }

        val data = mContactsHorizontalAdapter?.mItems
        if (data != null) {
            for (wrapper in data) {
                if (wrapper.contactObj == null) continue
                for (contactNumber in wrapper.contactObj!!.contactNumbers) {
                    // A strip entry matches if the text equals one of its numbers raw, in E.164
                    // with or without the plus, or equals its email.
                    val e164WithoutPlus = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
                    val e164 = ZangiEngineUtils.getE164(number, ZangiEngineUtils.getZipCode(), false)
                    if (contactNumber.number == number ||
                        contactNumber.number == e164WithoutPlus ||
                        contactNumber.number == e164 ||
                        contactNumber.email == number) {
                        // A match toggles the entry off: it leaves the strip, both maps and the
                        // checkbox, and the search is reset.
                        mContactsHorizontalAdapter?.mItems?.remove(wrapper)
                        selectedContactList.values.removeAll { it == wrapper }
                        checkBoxSelectedMap.remove(wrapper.contactObj!!.id ?: 0L)
                        mContactsHorizontalAdapter?.notifyDataSetChanged()
                        mContactsAdapter?.setCheckBoxSelectedMap(checkBoxSelectedMap)
                        mContactsAdapter?.notifyDataSetChanged()
                        delegate?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
                        searchViewTextChangeInContactScreen(" ")
                        return
                    }
                }
            }
        }

        if (!number.isNullOrEmpty()) {
            // Spaces are removed only from text containing "@"; phone text keeps its spaces.
            if (number.contains("@") && number.contains(" ")) {
                number = number.replace(" ", "")
            }
            var contactNumber: ContactNumber? = null

            // Text containing "@" is looked up as an email, anything else as a number.
            if (number.contains("@")) {
                contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(null, number)
            } else {
                contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(number, null)
            }

            // A stored number with no matching contact in ContactList is treated as unknown.
            if (contactNumber != null && ContactList.getContactByFullNumberOrEmail(
                    contactNumber.fullNumber,
                    contactNumber.email
                ) == null
            ) {
                contactNumber = null
            }

            // Unknown text is normalised to E.164 without the plus; the result is null when it
            // cannot be parsed.
            if (contactNumber == null) {
                val myNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
                // The registered identity is read from configuration with a null default. If the
                // normalised text contains it, the user is trying to add themselves.
                val myId = ZangiEngine.getInstance().configurationService.getString(
                    "IDENTITY_USERNAME.com.beint.zangi.core.c.b", null
                )
                if (myNumber?.contains(myId) == true) {
                    val context = context?.get() ?: MainApplication.getMainContext()
                    BaseScreen.showCustomToast(context, R.string.you_are_already_in_this_chat)
                    return
                }

                // Only non-email text that failed to normalise is rejected. Numeric text gets the
                // invalid-number toast, any other text the invalid-email toast.
                if (myNumber == null && !number.contains("@")) {
                    if (StringUtil.isNumeric(number)) {
                        Toast.makeText(
                            context?.get(),
                            MainApplication.getMainContext().getString(R.string.invalid_number),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context?.get(),
                            MainApplication.getMainContext().getString(R.string.invalid_email),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }

                // The progress overlay stays up while createSingleZangiNumber runs on a background
                // thread.
                delegate?.get()?.view?.contactScreen?.progressLayout?.visibility = View.VISIBLE
                Thread {
                    val zangiNumber = if (number?.contains("@") == true)
                        ChatUtils.createSingleZangiNumber(null, number)
                    else
                        ChatUtils.createSingleZangiNumber(myNumber, null)
                    // The result is posted to the main looper, because the wrapper and strip are
                    // view state.
                    Handler(Looper.getMainLooper()).post {
                        delegate?.get()?.view?.contactScreen?.progressLayout?.visibility = View.GONE
                        createNodFoundedContactWrapper(zangiNumber, number)
                    }
                }.start()
            } else {
                // A stored number is added only when isZangi equals 1. It uses the ContactList
                // entry when found, otherwise a built wrapper.
                if (contactNumber.isZangi == 1) {
                    val contact = ContactList.getContactByFullNumberOrEmail(contactNumber.fullNumber, contactNumber.email)
                    if (contact != null) {
                        val contactWrapper = ContactWrapper()
                        contactWrapper.contactObj = contact
                        contactWrapper.notFinded = ""
                        delegate?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
                        searchViewTextChangeInContactScreen(" ")
                        mContactsHorizontalAdapter?.mItems?.add(contactWrapper)
                        mContactsHorizontalAdapter?.notifyDataSetChanged()
                    } else {
                        createNodFoundedContactWrapper(contactNumber, number)
                    }
                } else {
                    // Numbers not flagged that way are rejected with the same numeric-or-email
                    // toast.
                    if (StringUtil.isNumeric(number)) {
                        Toast.makeText(
                            context?.get(),
                            MainApplication.getMainContext().getString(R.string.invalid_number),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            context?.get(),
                            MainApplication.getMainContext().getString(R.string.invalid_email),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Taps on the selected-contacts strip do nothing.
     */
    override fun contactScreenHorizontalItemClick(position: Int) {
    }

    /**
     * Toggles one number of a contact in the picker. Example: a contact with id 7 and numbers
     * "111" and "222" picked in turn gives a map with both keys and the wrapper twice in the
     * strip. Tapping "111" again removes that key and one strip copy, but checkbox 7 stays checked
     * because two keys still referred to it.
     */
    private fun contactClickFunctional(contactWrapper: ContactWrapper, position: Int, numberStr: String) {
        var addItem: Boolean
        val contactId = contactWrapper.contactObj!!.id
        // Deselection is possible only when the contact is checked and this exact number is
        // selected; a second number of a checked contact goes to the selection branch.
        if (checkBoxSelectedMap.containsKey(contactId) && selectedContactList.containsKey(numberStr)) {
            var selected = checkBoxSelectedMap.get(contactId)
            if (selected == null) {
                selected = false
            }
            // An entry in the strip for this contact that is marked isInCall makes the tap a
            // no-op, so current members cannot be unselected.
            if (selected) {
                val mData = mContactsHorizontalAdapter?.mItems
                if (mData != null) {
                    for (wrapper in mData) {
                        if (wrapper.contactObj == contactWrapper.contactObj && wrapper.isInCall) {
                            return
                        }
                    }
                }
                addItem = false
            } else {
                addItem = true
            }
            // The checkbox follows this tap only when exactly one selected number belongs to the
            // contact.
            var counter = 0
            for (c in selectedContactList.values) {
                if (c.contactObj!!.id == contactId) {
                    counter++
                }
            }
            if (counter == 1) {
                checkBoxSelectedMap[contactId ?: 0L] = addItem
            }
        } else {
            addItem = true
            val mData = mContactsHorizontalAdapter?.mItems
            // The checkbox is not set when the strip is already full, so the limit toast below
            // leaves it unchecked.
            if (mData == null || mData.size != 4) {
                checkBoxSelectedMap[contactId ?: 0L] = true
            }
        }

        if (addItem) {
            val mData = mContactsHorizontalAdapter?.mItems
            // The strip holds at most four entries, counting prefilled members.
            if (mData != null && mData.size == 4) {
                val errorInfo = MainApplication.getMainContext().getString(R.string.group_members_limit, 4)
                Toast.makeText(context?.get(), errorInfo, Toast.LENGTH_SHORT).show()
                return
            }

            // The map and the strip are updated together; confirmButtonClickInContactScreen reads
            // both.
            selectedContactList[numberStr] = contactWrapper

            mContactsHorizontalAdapter?.mItems?.add(contactWrapper)
            notifyAndScrollHorizontalRecyclerInContactScreen()
        } else {
            if (selectedContactList.containsKey(numberStr)) {
                selectedContactList.remove(numberStr)
            }
            mContactsHorizontalAdapter?.mItems?.remove(contactWrapper)
            mContactsHorizontalAdapter?.notifyDataSetChanged()
        }

        // The recycled views are dropped so no reused row keeps an old checkbox state before the
        // row refresh.
        delegate?.get()?.view?.contactScreen?.contactsRecyclerView?.recycledViewPool?.clear()
        mContactsAdapter?.setCheckBoxSelectedMap(checkBoxSelectedMap)
        mContactsAdapter?.notifyItemChanged(position)

        // The strip and its divider are hidden when the strip empties and shown when it gains an
        // entry; the early returns skip redundant visibility writes.
        if (mContactsHorizontalAdapter?.mItems == null || mContactsHorizontalAdapter?.mItems?.isEmpty() == true) {

            if (delegate?.get()?.view?.contactScreen?.horizontalRecyclerView?.visibility == View.GONE) return
            delegate?.get()?.view?.contactScreen?.horizontalRecyclerView?.visibility = View.GONE
            delegate?.get()?.view?.contactScreen?.horizontalRecyclerDivider?.visibility = View.GONE
        } else {
            if (delegate?.get()?.view?.contactScreen?.horizontalRecyclerView?.visibility == View.VISIBLE) return
            delegate?.get()?.view?.contactScreen?.horizontalRecyclerView?.visibility = View.VISIBLE
            delegate?.get()?.view?.contactScreen?.horizontalRecyclerDivider?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true when the text equals a listed member's jid or email, or when its E.164 form
     * without the plus equals the jid. An empty or missing list returns false.
     */
    private fun checkNumberIsInCall(numberStr: String): Boolean {
        val list = mAdapter?.membersList
        if (list != null && list.isNotEmpty()) {
            for (member in list) {
                if (member.memberJid == numberStr) {
                    return true
                }
                if (member.memberEmail == numberStr) {
                    return true
                }
                if (member.memberJid == ZangiEngineUtils.getE164WithoutPlus(numberStr, ZangiEngineUtils.getZipCode(), false)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Picks the message: the local user's own number, raw or normalised, gets the "you are
     * already" text, and anyone else the "contact is in this call" text.
     */
    private fun showInfoMessageInContactScreenItemClick(numberStr: String) {
        val errorInfoId = if (numberStr == ZangiEngineUtils.getCurrentRegisteredUserId()
            || ZangiEngineUtils.getE164WithoutPlus(numberStr, ZangiEngineUtils.getZipCode(), false) == ZangiEngineUtils.getCurrentRegisteredUserId()) {
            R.string.you_are_already_in_this_call
        } else {
            R.string.contact_is_in_this_call
        }
        delegate?.get()?.showToast(errorInfoId)
    }

    /**
     * Returns null only for null or empty input; if every member is filtered out, the result is an
     * empty list. The result is always a new list, so callers may mutate it.
     */
    private fun sortMembers(collection: Collection<ChatMember>?): MutableList<ChatMember>? {
        if (collection == null || collection.isEmpty()) return null

        val list = ArrayList<ChatMember>()
        for (item in collection) {
            // Members who left or declined, or who have no call state, are excluded from the
            // in-call list.
            if (item.callState == ChatMember.CallState.LEAVE || item.callState == ChatMember.CallState.DECLINE) {
                continue
            }
            if (item.callState != null) {
                list.add(item)
            }
        }
        // A single member is returned as a copy with no reordering.
        if (list.size == 1) {
            val planList = ArrayList<ChatMember>()
            planList.addAll(list)
            return planList
        }

        val currentUserId = ZangiEngineUtils.getCurrentRegisteredUserId(null)
        val result = ArrayList<ChatMember>()

        // With two members the pair is swapped unless the first is the local user. So [other, me]
        // becomes [me, other], and two others also swap.
        if (list.size == 2) {
            if (list[0].memberJid != currentUserId) {
                result.add(list[1])
                result.add(list[0])
            } else {
                result.addAll(list)
            }
        } else {
            // With three or more, the local user is swapped into index 1; for example, [A, B, me,
            // C] becomes [A, me, B, C].
            for (i in list.indices) {
                if (list[i].memberJid == currentUserId && i != 1) {
                    list[1] = list[i].also { list[i] = list[1] }
                }
            }
            result.addAll(list)
        }
        return result
    }

    /**
     * Removes the member's row, re-sorts, and animates from the removed position, then reports the
     * new count. An unknown jid removes nothing, but the members page is still refreshed.
     */
    private fun leaveAndDeclineMember(memberJid: String) {
        if (mAdapter != null) {
            val position = getItemPosition(memberJid)
            if (position != -1 && mAdapter?.membersList?.size != null) {
                // The old rows are copied before removeAt, so the animator can diff the old list
                // against the new one.
                val oldList = ArrayList<ChatMember>()
                if (mAdapter?.membersList != null) {
                    oldList.addAll(mAdapter!!.membersList!!)
                }

                mAdapter?.membersList?.removeAt(position)
                // When the removal empties the list, sortMembers returns null: the emptied list
                // stays and no animation runs, though the count of 0 is still reported.
                val newList = sortMembers(mAdapter?.membersList)
                newList?.let {
                    mAdapter?.membersList = it
                    val animate = AnimateInCallItems
                    val recyclerView = delegate?.get()?.view?.inCallRecyclerView
                    animate.initData(oldList, it, recyclerView, position)
                    animate.leaveAndDeclineAnimations()
                }

                delegate?.get()?.changeListItems(mAdapter?.membersList?.size ?: 0)
            }
        }
        updateMembersViewAdapter()
    }

    /**
     * Updates one member's status. A jid not in the list with a non-LEAVE state means someone new
     * appeared, so the whole list is rebuilt from the map. Otherwise the stored state and the
     * visible row are updated.
     */
    private fun updateInCallItemCallStatus(memberJid: String, state: ChatMember.CallState) {
        val members = mAdapter?.membersList ?: return
        val position = getItemPosition(memberJid)
        // The members page refreshes on this path too, even when the state is LEAVE.
        if (position == -1) {
            if (state != ChatMember.CallState.LEAVE) {
                if (ConferenceManager.callMembersMap != null) {
                    mAdapter?.membersList = sortMembers(ConferenceManager.callMembersMap!!.values)
                    mAdapter?.itemCount?.let { delegate?.get()?.changeListItems(it) }
                    mAdapter?.notifyDataSetChanged()
                }
            }
            updateMembersViewAdapter()
            return
        }

        // The state is written to the model first, so rows rebound later show it even when the row
        // is off screen now.
        members[position].callState = state
        val inCallLayoutManager = delegate?.get()?.view?.inCallRecyclerView?.layoutManager
        inCallLayoutManager?.findViewByPosition(position)?.let {
            val itemView = it as InCallRecyclerItemView
            itemView.lastState = state
            // Rows on hold keep the hold text; lastState is still recorded before this check.
            if (itemView.isHold) return@let
            // RINGING shows the ringing text, IN_CALL clears the text, and every other state shows
            // "calling".
            itemView.avatarAndName.callingText =
                when (state) {
                    ChatMember.CallState.RINGING -> MainApplication.getMainContext().getString(R.string.ringing_txt)
                    ChatMember.CallState.IN_CALL -> ""
                    else -> MainApplication.getMainContext().getString(R.string.calling)
                }
        }

        updateCallStatusInMembersScreen(memberJid, state)
    }

    /**
     * Updates only the visible members-page row for this jid; the search keeps the last matching
     * index.
     */
    private fun updateCallStatusInMembersScreen(memberJid: String, state: ChatMember.CallState) {
        if (mMembersViewRecyclerAdapter == null || delegate?.get()?.view?.membersView == null) return
        val recyclerView = delegate?.get()?.view?.membersView?.membersRecycler ?: return
        val mItems: List<MembersViewItemObj> = mMembersViewRecyclerAdapter?.items ?: return
        var position = -1
        var i = 0
        val count = mItems.size
        while (i < count) {
            val item = mItems[i]
            if (item.member != null && item.member?.memberJid == memberJid) {
                position = i
            }
            i++
        }
        if (position == -1) return
        val layoutManager = recyclerView.layoutManager ?: return

        val holderView = layoutManager.findViewByPosition(position) ?: return
        val membersViewRecyclerItemView = holderView as MembersViewRecyclerItemView
        val myContext = MainApplication.getMainContext()
        val newMuteState: String

        // CALLING and RINGING show a status text with no icon, and the action label becomes
        // cancel.
        when (state) {
            ChatMember.CallState.CALLING -> {
                membersViewRecyclerItemView.callStatusDrawableResId = null
                membersViewRecyclerItemView.callStatus = myContext.getString(R.string.calling)
                newMuteState = myContext.getString(R.string.cancel)
                membersViewRecyclerItemView.muteOrUnMute = newMuteState
            }
            ChatMember.CallState.RINGING -> {
                membersViewRecyclerItemView.callStatusDrawableResId = null
                membersViewRecyclerItemView.callStatus = myContext.getString(R.string.ringing_txt)
                newMuteState = myContext.getString(R.string.cancel)
                membersViewRecyclerItemView.muteOrUnMute = newMuteState
            }
            // IN_CALL picks the mic icon from participantMuteMap; a missing value counts as muted,
            // the same as "1".
            ChatMember.CallState.IN_CALL -> {
                membersViewRecyclerItemView.callStatus = myContext.getString(R.string.in_call)
                val currentMuteState = ConferenceManager.participantMuteMap?.get(memberJid)
                if (currentMuteState == null || currentMuteState == "1") {
                    membersViewRecyclerItemView.callStatusDrawableResId = R.drawable.ic_mic_off
                } else {
                    membersViewRecyclerItemView.callStatusDrawableResId = R.drawable.ic_mic_on
                }
                // The call initiator gets a mute or unmute label on every row; other users get one
                // only on their own row, and others' labels are blank.
                if (ConferenceManager.isInitiateByMy) {
                    if (currentMuteState == null || currentMuteState == "1") {
                        membersViewRecyclerItemView.muteOrUnMute = myContext.getString(R.string.anmute_member)
                    } else {
                        membersViewRecyclerItemView.muteOrUnMute = myContext.getString(R.string.mut_member)
                    }
                } else {
                    if (memberJid == ZangiEngineUtils.getCurrentRegisteredUserId()) {
                        if (currentMuteState == null || currentMuteState == "1") {
                            membersViewRecyclerItemView.muteOrUnMute = myContext.getString(R.string.anmute_member)
                        } else {
                            membersViewRecyclerItemView.muteOrUnMute = myContext.getString(R.string.mut_member)
                        }
                    } else {
                        membersViewRecyclerItemView.muteOrUnMute = ""
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Builds the members page: the IN_CALL_SECTION header at index 0, active members (IN_CALL,
     * CALLING, RINGING) as in-call items, and one NOT_IN_CALL_SECTION header added before the
     * first inactive member. The result then goes through sortListInMembersViewInConferenceCall.
     */
    @SuppressLint("SetTextI18n")
    private fun createListInMembersViewInConferenceCall(): List<MembersViewItemObj> {
        val callMembers = ArrayList<ChatMember>()
        val outputList = ArrayList<MembersViewItemObj>()

        if (ConferenceManager.callMembersMap != null && ConferenceManager.callMembersMap!!.size > 0) {
            callMembers.addAll(ConferenceManager.callMembersMap!!.values)
        }

        val inCallSection = MembersViewItemObj(null)
        inCallSection.memberType = MembersViewItemObj.MemberType.IN_CALL_SECTION
        outputList.add(inCallSection)

        var notInCallSectionAdded = false
        var inCallCount = 0

        for (member in callMembers) {
            val item = MembersViewItemObj(member)

            when (member.callState) {
                ChatMember.CallState.IN_CALL,
                ChatMember.CallState.CALLING,
                ChatMember.CallState.RINGING -> {
                    item.memberType = MembersViewItemObj.MemberType.IN_CALL_ITEM
                    // An active local user lands at index 1: inserted there when others are
                    // already listed, or appended there when listed first.
                    if (member.memberJid == ZangiEngineUtils.getCurrentRegisteredUserId() && outputList.size > 1) {
                        outputList.add(1, item)
                    } else {
                        outputList.add(item)
                    }
                    inCallCount++
                }
                else -> {
                    // The section header is placed when the first inactive member is met, so later
                    // active members can follow it until the sort moves them.
                    if (!notInCallSectionAdded) {
                        val notInCallSection = MembersViewItemObj(null)
                        notInCallSection.memberType = MembersViewItemObj.MemberType.NOT_IN_CALL_SECTION
                        outputList.add(notInCallSection)
                        notInCallSectionAdded = true
                    }
                    item.memberType = MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM
                    outputList.add(item)
                }
            }
        }
        // The subtitle counts active members over every map entry, including those who left; for
        // example, 2 active of 5 shows "2 / 5".
        delegate?.get()?.view?.membersView?.tvSubTitle?.text = "$inCallCount / ${callMembers.size}"
        mMembersViewRecyclerAdapter?.inCallItemsSize = inCallCount

        return sortListInMembersViewInConferenceCall(outputList)
    }

    /**
     * Rebuilds and animates the members page. It is skipped when the page was never built, the
     * view is gone, or the page is choosing a new host, so the host candidate list is not
     * overwritten.
     */
    private fun updateMembersViewAdapter() {
        if (mMembersViewRecyclerAdapter == null) return
        if (delegate?.get()?.view?.membersView == null || delegate?.get()?.view?.membersView?.isHostChanged == true) {
            return
        }
        val oldList = mMembersViewRecyclerAdapter?.items
        listInMembersView = createListInMembersViewInConferenceCall()
        mMembersViewRecyclerAdapter?.items = listInMembersView
        val newList = listInMembersView
        val animate = AnimateMembersViewItems
        // The old and new lists are copied into mutable lists for the animator's diff.
        animate.notifyMembersAdapter(oldList?.toMutableList(), newList.toMutableList(), delegate?.get()?.view?.membersView?.membersRecycler)
    }

    /**
     * Adjacent-swap passes starting at index 2, so the header and index 1 never move. Example: [H,
     * me, S, X(out), Y(in)] becomes [H, me, S, Y, X] on the first pass and [H, me, Y, S, X] on the
     * second.
     */
    private fun sortListInMembersViewInConferenceCall(list: List<MembersViewItemObj>): List<MembersViewItemObj> {
        val array = list.toTypedArray()
        // It makes array.size - 2 passes, each walking the pairs from index 2 to the end.
        for (j in 2 until array.size) {
            var i = 2
            while (i < array.size && i + 1 != array.size) {
                // Items of the same kind are ordered by displayName string compareTo, which is
                // case-sensitive.
                if (array[i].memberType == MembersViewItemObj.MemberType.IN_CALL_ITEM && array[i].memberType == array[i + 1].memberType) {
                    if (array[i].member!!.displayName.toString()
                            .compareTo(array[i + 1].member!!.displayName.toString()) > 0
                    ) {
                        val temp = array[i]
                        array[i] = array[i + 1]
                        array[i + 1] = temp
                    }
                } else if (array[i].memberType == MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM && array[i].memberType == array[i + 1].memberType) {
                    if (array[i].member!!.displayName.toString()
                            .compareTo(array[i + 1].member!!.displayName.toString()) > 0
                    ) {
                        val temp = array[i]
                        array[i] = array[i + 1]
                        array[i + 1] = temp
                    }
                } else if (array[i].memberType == MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM && array[i + 1].memberType == MembersViewItemObj.MemberType.IN_CALL_ITEM) {
                    // An inactive item is moved after a following active item or a following
                    // section header.
                    val temp = array[i]
                    array[i] = array[i + 1]
                    array[i + 1] = temp
                } else if (array[i].memberType == MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM && array[i + 1].memberType == MembersViewItemObj.MemberType.NOT_IN_CALL_SECTION) {
                    val temp = array[i]
                    array[i] = array[i + 1]
                    array[i + 1] = temp
                } else if (array[i].memberType == MembersViewItemObj.MemberType.NOT_IN_CALL_SECTION && array[i + 1].memberType == MembersViewItemObj.MemberType.IN_CALL_ITEM) {
                    // A section header is moved after a following active item.
                    val temp = array[i]
                    array[i] = array[i + 1]
                    array[i + 1] = temp
                }
                i++
            }
        }
        return listOf(*array)
    }

    /**
     * Builds the members page from separate section lists: each section is emitted only when it
     * has a member after its header, sorted by name. An active local user is held at index 1 of
     * the in-call section.
     */
    @SuppressLint("SetTextI18n")
    private fun createMembersViewList(): List<MembersViewItemObj> {
        val callMembers = ArrayList<ChatMember>()
        val outputList = ArrayList<MembersViewItemObj>()

        if (ConferenceManager.callMembersMap != null && ConferenceManager.callMembersMap!!.size > 0) {
            callMembers.addAll(ConferenceManager.callMembersMap!!.values)
        }

        val inCallList = ArrayList<MembersViewItemObj>()
        val notInCallList = ArrayList<MembersViewItemObj>()

        val inCallSection = MembersViewItemObj(null)
        inCallSection.memberType = MembersViewItemObj.MemberType.IN_CALL_SECTION
        inCallList.add(inCallSection)

        val notInCallSection = MembersViewItemObj(null)
        notInCallSection.memberType = MembersViewItemObj.MemberType.NOT_IN_CALL_SECTION
        notInCallList.add(notInCallSection)

        for (member in callMembers) {
            val item = MembersViewItemObj(member)
            when (member.callState) {
                ChatMember.CallState.IN_CALL,
                ChatMember.CallState.CALLING,
                ChatMember.CallState.RINGING -> {
                    item.memberType = MembersViewItemObj.MemberType.IN_CALL_ITEM
                    // Index 1 is where the local user lands, whether listed first or inserted
                    // later.
                    if (member.memberJid == ZangiEngineUtils.getCurrentRegisteredUserId() && inCallList.size > 1) {
                        inCallList.add(1, item)
                    } else {
                        inCallList.add(item)
                    }
                }
                else -> {
                    item.memberType = MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM
                    notInCallList.add(item)
                }
            }
        }
        // The in-call section is sorted from index 2 to keep the header and the local user's
        // position; the not-in-call section is sorted from index 1.
        if (inCallList.size > 1) {
            if (inCallList.size > 2) {
                outputList.addAll(sortMembersViewItemObj(inCallList, 2))
            } else {
                outputList.addAll(inCallList)
            }
        }

        if (notInCallList.size > 1) {
            if (notInCallList.size > 2) {
                outputList.addAll(sortMembersViewItemObj(notInCallList, 1))
            } else {
                outputList.addAll(notInCallList)
            }
        }
        // The header is subtracted, so 3 active entries of 4 members show "3 / 4".
        delegate?.get()?.view?.membersView?.tvSubTitle?.text =
                "${inCallList.size - 1} / ${callMembers.size}"
        return outputList
    }

    /**
     * Bubble sort by displayName from index start upward; the entries before start never move.
     * Example with start 1: [H, B, A] becomes [H, A, B] on the first pass.
     */
    private fun sortMembersViewItemObj(
        list: List<MembersViewItemObj>,
        start: Int
    ): List<MembersViewItemObj> {
        val array = list.toTypedArray()

        var i = start
        while (i < array.size) {
            var j = start
            // The inner bound shrinks as i grows, so j + 1 stays inside the array.
            while (j <= array.size - 1 - i) {
                if (array[j].member!!.displayName.toString()
                        .compareTo(array[j + 1].member!!.displayName.toString()) > 0
                ) {
                    val temp = array[j]
                    array[j] = array[j + 1]
                    array[j + 1] = temp
                }
                j++
            }
            i++
        }
        return listOf(*array)
    }

    /**
     * Reacts to a mute message from a member. Messages from the local user or from anyone but the
     * initiator only refresh the members page. From the initiator, the local user's entry in
     * participantMuteMap decides whether to force a mute or to ask before unmuting.
     */
    override fun changeMute(message: String, from: String) {
        val currentRegisteredUserId = ZangiEngineUtils.getCurrentRegisteredUserId()
        if (from == currentRegisteredUserId) {
            updateMutStatusListInMembersScreen()
            return
        }

        if (from != ConferenceManager.callInitiator) {
            updateMutStatusListInMembersScreen()
            return
        }

        // A null isOnMute (no session) skips the let block, so only the refresh at the end runs.
        val isOnMute = mAvSession?.get()?.isOnMute()
        val isGroupMute = ConferenceManager.participantMuteMap?.get(currentRegisteredUserId)
        muteAlert?.dismiss()
        isOnMute?.let {
            // With no recorded value for the local user, the page refreshes, and the return exits
            // the whole function.
            if (isGroupMute == null) {
                updateMutStatusListInMembersScreen()
                return
            }
            // "1" mutes the session at once; the mute banner is shown only if the user was not
            // already muted.
            if (isGroupMute == "1") {
                muteAlert?.dismiss()
                if (!isOnMute) delegate?.get()?.view?.muteUnmuteAlertView?.visibility = View.VISIBLE
                mAvSession?.get()?.setOnMute(true)
                delegate?.get()?.view?.callControllerTab?.changeMuteButton("1")
            } else {
                // "0" prompts only when the user is currently muted; if already unmuted, only the
                // page refreshes.
                if (isOnMute && isGroupMute == "0") {
                    // Confirm unmutes the local session, records "0" and updates the button, with
                    // no message sent to ConferenceManager.
                    val drawDialogListener =
                        DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                            if (delegate?.get()?.view?.muteUnmuteAlertView?.visibility == View.VISIBLE) {
                                delegate?.get()?.view?.muteUnmuteAlertView?.visibility = View.GONE
                            }
                            mAvSession?.get()?.setOnMute(false)
                            ConferenceManager.participantMuteMap
                                ?.put(ZangiEngineUtils.getCurrentRegisteredUserId(), "0")
                            delegate?.get()?.view?.callControllerTab?.changeMuteButton("0")
                        }
                    // Cancel goes through mutBtnClick("1"), which mutes again and sends that
                    // state, then records "1".
                    val drawCancelListener =
                        DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                            mutBtnClick("1")
                            ConferenceManager.participantMuteMap
                                ?.put(ZangiEngineUtils.getCurrentRegisteredUserId(), "1")
                            updateMutStatusListInMembersScreen()
                        }
                    val alertBuilder = AlertDialogUtils.getAlertDialog(context?.get())
                    alertBuilder?.setTitle(R.string.unmute_alert_title)
                    alertBuilder?.setMessage(R.string.unmute_alert_message)
                    alertBuilder?.setCancelable(true)
                    alertBuilder?.setPositiveButton(
                        MainApplication.getMainContext().getString(R.string.confirm)
                            .uppercase(Locale.ROOT),
                        drawDialogListener
                    )
                    alertBuilder?.setNegativeButton(
                        MainApplication.getMainContext().getString(R.string.cancel)
                            .uppercase(Locale.ROOT),
                        drawCancelListener
                    )
                    // Kept in muteAlert, so the next mute message can dismiss it.
                    muteAlert = alertBuilder?.create()
                    muteAlert?.setOnDismissListener { }
                    muteAlert?.show()
                    val window = muteAlert?.window
                    window!!.setLayout(
                        AlertDialogUtils.getAlertSize(),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }
        }
        updateMutStatusListInMembersScreen()
    }

    override fun changeHold(from: String, hold: Boolean) {
        setHoldStatus(from, hold)
    }

    /**
     * Marks or clears hold on a visible in-call row; rows off screen or not in the list are left
     * alone.
     */
    fun setHoldStatus(from: String, hold: Boolean) {
        val position: Int = getItemPosition(from)
        if (position == -1) return
        val inCallLayoutManager =
            delegate?.get()?.view?.inCallRecyclerView?.layoutManager ?: return
        if (inCallLayoutManager.findViewByPosition(position) == null) return
        val item = inCallLayoutManager.findViewByPosition(position) ?: return
        val itemView = item as InCallRecyclerItemView
        // Clearing hold blanks the text instead of restoring the last call state; isHold makes
        // status updates leave the text alone while on hold.
        if (hold) {
            itemView.avatarAndName.callingText =
                MainApplication.getMainContext().getString(R.string.call_on_hold)
        } else {
            itemView.avatarAndName.callingText = ""
        }
        itemView.isHold = hold
    }

    /**
     * Wraps a number that has no stored contact in a new Contact, with links in both directions
     * and the typed text as displayNumber. It then resets the search and appends it to the strip;
     * the four-person limit is not checked here.
     */
    fun createNodFoundedContactWrapper(contactNumber: ContactNumber, numberStr: String?) {
        val contactWrapper = ContactWrapper()
        val contact = Contact()
        contact.addContactNumberObject(contactNumber)
        contactNumber.addContactObject(contact)
        contact.displayNumber = numberStr
        contactWrapper.contactObj = contact
        contactWrapper.notFinded = ""
        delegate?.get()?.view?.contactScreen?.searchView?.setQuery("", false)
        searchViewTextChangeInContactScreen("")
        mContactsHorizontalAdapter?.mItems?.add(contactWrapper)
        notifyAndScrollHorizontalRecyclerInContactScreen()
    }

    /**
     * Linear search over the in-call list returning the first jid match, or -1 when there is no
     * match or no adapter.
     */
    private fun getItemPosition(jid: String): Int {
        if (mAdapter?.membersList != null) {
            for (i in mAdapter!!.membersList!!.indices) {
                val member: List<ChatMember> = mAdapter!!.membersList!!
                if (member[i].memberJid == jid) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Refreshes and scrolls to the last strip entry, the one just appended, or index 0 when the
     * strip is empty.
     */
    private fun notifyAndScrollHorizontalRecyclerInContactScreen() {
        val position = if (mContactsHorizontalAdapter?.mItems != null && mContactsHorizontalAdapter?.mItems!!.isNotEmpty())
            mContactsHorizontalAdapter?.mItems!!.size - 1
        else 0

        mContactsHorizontalAdapter?.notifyItemChanged(position)
        val llm =
            delegate?.get()?.view?.contactScreen?.horizontalRecyclerView?.layoutManager as? LinearLayoutManager
        // Scrolls so that the entry sits 2 px from the strip's start edge.
        llm?.scrollToPositionWithOffset(position, 2)
    }

    /**
     * Marks each member in the members page's current items as "1" (during a search that is the
     * filtered list), asks ConferenceManager to mute all members, then mutes the local session and
     * button.
     */
    override fun muteAllButtonClickInMembersView() {
        val items = mMembersViewRecyclerAdapter?.items
        if (items != null && items.isNotEmpty()) {
            for (item in items) {
                if (item.member != null) {
                    ConferenceManager.participantMuteMap?.put(item.member!!.memberJid, "1")
                }
            }
        }
        ConferenceManager.muteUnMuteAllMembers(mAvSession?.get()?.id, "1")
        updateMutStatusListInMembersScreen()
        mAvSession?.get()?.setOnMute(true)
        delegate?.get()?.view?.callControllerTab?.changeMuteButton("1")
    }

    /**
     * Mirror of the mute-all handler with "0": records every listed member as unmuted, sends it
     * for the call, and unmutes the local session.
     */
    override fun unMuteAllButtonClickInMembersView() {
        val items = mMembersViewRecyclerAdapter?.items
        if (items != null && items.isNotEmpty()) {
            for (item in items) {
                if (item.member != null) {
                    ConferenceManager.participantMuteMap?.put(item.member!!.memberJid, "0")
                }
            }
        }
        ConferenceManager.muteUnMuteAllMembers(mAvSession?.get()?.id, "0")
        updateMutStatusListInMembersScreen()
        mAvSession?.get()?.setOnMute(false)
        delegate?.get()?.view?.callControllerTab?.changeMuteButton("0")
    }

    /**
     * Redraws mute icons and labels on the visible members-page rows from participantMuteMap.
     */
    private fun updateMutStatusListInMembersScreen() {
        if (mMembersViewRecyclerAdapter == null || delegate?.get()?.view?.membersView == null) return
        val recyclerView = delegate?.get()?.view?.membersView?.membersRecycler ?: return
        val mItems: List<MembersViewItemObj> = mMembersViewRecyclerAdapter?.items ?: return
        val layoutManager = recyclerView.layoutManager ?: return

        var index = 0
        val count = mItems.size
        while (index < count) {
            val item = mItems[index]
            if (item.member != null) {
                val view = layoutManager.findViewByPosition(index)
                // The initiator sees controls on every row, others only on their own. For in-call
                // members, "1" shows mic-off with the unmute label, other values mic-on with the
                // mute label, and no value clears both.
                if (ConferenceManager.isInitiateByMy || (item.member?.memberJid == ZangiEngineUtils.getCurrentRegisteredUserId())) {
                    val groupMuteState = ConferenceManager.participantMuteMap?.get(item.member?.memberJid)
                    view?.let {
                        val itemView = it as MembersViewRecyclerItemView
                        if (groupMuteState != itemView.muteOrUnMute && item.member?.callState === ChatMember.CallState.IN_CALL) {

                            val muteMessage: String = when {
                                ConferenceManager.participantMuteMap?.get(item.member?.memberJid) != null -> {
                                    if (ConferenceManager.participantMuteMap?.get(item.member?.memberJid) == "1") {
                                        itemView.callStatusDrawableResId = R.drawable.ic_mic_off
                                        MainApplication.getMainContext().getString(R.string.anmute_member)
                                    } else {
                                        itemView.callStatusDrawableResId = R.drawable.ic_mic_on
                                        MainApplication.getMainContext().getString(R.string.mut_member)
                                    }
                                }
                                else -> {
                                    itemView.callStatusDrawableResId = null
                                    ""
                                }
                            }
                            itemView.muteOrUnMute = muteMessage
                        }
                    }
                } else {
                    // Other users' rows get only an icon. It is mic-on only for an in-call member
                    // with a recorded value other than "1", otherwise mic-off; members not in call
                    // get no icon.
                    view?.let {
                        val itemView = it as MembersViewRecyclerItemView
                        if (item.member?.callState === ChatMember.CallState.IN_CALL) {
                            val muteState = ConferenceManager.participantMuteMap?.get(item.member?.memberJid)
                            if (muteState != null && muteState != "1") {
                                itemView.callStatusDrawableResId = R.drawable.ic_mic_on
                            } else {
                                itemView.callStatusDrawableResId = R.drawable.ic_mic_off
                            }
                        } else {
                            itemView.callStatusDrawableResId = null
                        }
                    }
                }
            }
            index++
        }
    }

    /**
     * Filters the members page by name and number; section headers have no member and are always
     * dropped from results.
     */
    override fun searchTextChangeInMembersView(text: String?) {
        if (text == null || text.isEmpty()) {
            mMembersViewRecyclerAdapter?.items = listInMembersView
            return
        }
        val list = ArrayList<MembersViewItemObj>()
        for (item in listInMembersView) {
            if (item.member != null) {
                val displayName = item.member!!.displayName.toString().lowercase(Locale.getDefault())
                // The name match ignores case under the default locale; the number match is a
                // plain case-sensitive substring.
                if (displayName.contains(text.lowercase(Locale.getDefault())) || item.member!!.number.contains(text)) {
                    list.add(item)
                }
            }
        }
        mMembersViewRecyclerAdapter?.items = list
    }

    override fun videoBtnClick() {
    }

    /**
     * Hides the members page without clearing its adapter, so later status updates still reach it.
     */
    override fun membersViewBackButtonClick() {
        delegate?.get()?.openCloseMembersPage(View.GONE, false)
    }

    /**
     * Re-invites the member at that row by jid into the current call; header rows are ignored.
     */
    override fun addButtonClickInMembersItemView(position: Int) {
        if (mMembersViewRecyclerAdapter?.items?.get(position)?.member != null) {
            val chatMember = mMembersViewRecyclerAdapter!!.items?.get(position)?.member
            ConferenceManager.addMember(chatMember!!.memberJid, mAvSession?.get()?.id)
        }
    }

    /**
     * Opens the contact picker over the call view. The contacts list is loaded with an empty
     * filter, and the strip is prefilled with every active member as an isInCall wrapper, which
     * counts toward the four-person limit.
     */
    override fun addButtonClickInMembersView() {
        val mainView = delegate?.get()?.view
        val contactScreen = mainView?.contactScreen
        // The strip starts hidden and is shown below only when at least one member was prefilled.
        contactScreen?.horizontalRecyclerView?.visibility = View.GONE
        contactScreen?.horizontalRecyclerDivider?.visibility = View.GONE
        contactScreen?.delegate = WeakReference(this)
        mainView?.addView(contactScreen)

        mContactsAdapter = ContactTabAdapter(
                context?.get(),
                ScreenTabContacts.ForWhichScreen.GROUP_CALL,
                this
        )

        contactScreen?.contactsRecyclerView?.adapter = mContactsAdapter
        mContactsAdapter?.filter?.filter("")
        mContactsHorizontalAdapter = if (context != null && context!!.get() != null)
            HorizontalAdapterInContactScreen(context!!.get()!!)
        else
            HorizontalAdapterInContactScreen(MainApplication.getMainContext())

        val items = ArrayList<ContactWrapper>()
        ConferenceManager.callMembersMap?.values?.let { memberList ->
            for (item in memberList) {
                // Members with no call state, or who declined or left, are not prefilled.
                if (item.callState == null || item.callState == ChatMember.CallState.DECLINE || item.callState == ChatMember.CallState.LEAVE) continue

                val number = item.memberJid
                val contactWrapper = ContactWrapper()
                contactWrapper.isInCall = true
                // A known contact is checked in the list. An unknown one gets a new Contact built
                // from the jid's number, with the room name as its group.
                val c = ContactList.getContactByFullNumberOrEmail(item.memberJid, item.memberEmail)
                if (c != null) {
                    contactWrapper.contactObj = c
                    checkBoxSelectedMap[c.id ?: 0L] = true
                } else {
                    val cn = ZangiEngineUtils.getNumberFromJid(number)
                    val zn = ChatUtils.createSingleZangiNumber(cn, item.memberEmail)
                    val nc = Contact()
                    nc.displayNumber = number
                    nc.group = ConferenceManager.roomName
                    nc.addContactNumberObject(zn)
                    contactWrapper.contactObj = nc
                }
                // Keyed by jid, so confirmButtonClickInContactScreen never sends these; their
                // wrappers are skipped there as isInCall.
                selectedContactList[number] = contactWrapper
                items.add(contactWrapper)
            }
        }

        if (items.size > 0) {
            delegate?.get()?.view?.contactScreen?.horizontalRecyclerView?.visibility = View.VISIBLE
        }

        mContactsAdapter?.setCheckBoxSelectedMap(checkBoxSelectedMap)
        // The subtitle shows the prefilled count against the limit; for example, 3 members show "3
        // / 4".
        val tabText = "${items.size} / 4"
        contactScreen?.tvSubTitle?.text = tabText
        mContactsHorizontalAdapter?.mItems = items
        mContactsHorizontalAdapter?.delegate = WeakReference(this)
        contactScreen?.horizontalRecyclerView?.adapter = mContactsHorizontalAdapter
    }

    /**
     * The routing-result callbacks change nothing; speakerBtnClick reads the route directly.
     */
    override fun audioRoutedToSpeakerPhone() {
    }

    override fun audioRoutedToHeadset() {
    }

    override fun audioRoutedToBluetooth() {
    }

    /**
     * Implemented by the hosting fragment, which is held weakly. Every UI change in the view model
     * goes through view, so once view is null the handlers change nothing on screen.
     */
    interface ConferenceCallViewModelDelegate {
        val view: ConferenceCallFragmentView?
        fun changeListItems(value: Int): RecyclerView.LayoutManager?
        fun muteSelected(enabled: Boolean)
        fun showToast(errorInfo: Int)
        fun hangupConferenceCall()
        fun hideKeyboard()
        /**
         * isCloseAll is true only from the host-change flow in closeCallBtnClick.
         */
        fun openCloseMembersPage(visibility: Int, isCloseAll: Boolean)
        fun touchScreen()
        /**
         * Receives true when audio moves to the speaker, and false when it falls back to the
         * headset route with no wired headset.
         */
        fun processProximityEventChange(isEnable: Boolean)
    }
}
