/*
 * Lists chats and contacts so the user can forward messages to them or, when type is not FORWARD,
 * pick a recipient for a balance transfer. getDataSource builds one flat list of section titles
 * and rows in forwardItemInfoList. onCreateView hands that list to either the forward adapter,
 * with a horizontal strip of selected items, or the transfer adapter. onSearchTextChanged filters
 * the same list by prefix and keeps a section title only in front of matching rows. In forward
 * mode the send button gathers messages from the launching intent or the companion messageList,
 * forwards them to each selected destination and finishes the activity. In transfer mode a tapped
 * contact leads through TransferConfirmFragment, clickContact and addGetCreditTransfer to
 * balanceTransfer.
 */
package com.zalrebex.project.screens.sms

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.ForwardHorizontalRecyclerAdapter
import com.zalrebex.project.adapter.ForwardgRecyclerAdapter
import com.zalrebex.project.adapter.TransferContactsAdapter
import com.zalrebex.project.addcontact.AddContact
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.enums.SearchFilterType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiConfigurationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.getDp
import com.zalrebex.project.items.ContactInfoItem
import com.zalrebex.project.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.settings.transfer.TransferConfirmFragment
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ForwardItemInfo
import com.zalrebex.project.utils.SearchUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Acts as delegate for all three adapters; the two forward adapters receive it through a
 * WeakReference, while the transfer adapter gets a direct reference.
 */
class ForwardMessageFragment : BaseScreen(), ForwardgRecyclerAdapter.ForwardgRecyclerAdapterDelegate, ForwardHorizontalRecyclerAdapter.ForwardHorizontalRecyclerAdapterDelegate, TransferContactsAdapter.TransferContactsAdapterDelegate{
    private lateinit var recyclerViewMsg: RecyclerView
    private lateinit var verticalAdapter: ForwardgRecyclerAdapter
    private lateinit var horizontalAdapter: ForwardHorizontalRecyclerAdapter
    private lateinit var layoutManagerHorizontal: LinearLayoutManager
    private lateinit var recyclerViewHorizontal: RecyclerView
    /**
     * Visible only while the forward adapter has at least one selected item; checkSendButton keeps
     * it in step after every selection change.
     */
    private lateinit var sandButton: FloatingActionButton
    /**
     * Looked up on each send tap and hidden only on the paths that take messages from messageList
     * or from a single intent extra.
     */
    private var progressView: View? = null
    /**
     * Receives the TransferConfirmFragment instances built in clickTransferContact; when it is
     * null the confirm screen is never shown.
     */
    var delegate: ForwardMessageFragmentDelegate? = null
    /**
     * Passed unchanged to TransferConfirmFragment and balanceTransfer, and saved as
     * last_balance_transfer_amount after a transfer returns OK.
     */
    var amount = ""
    /**
     * Single message reused for the transfer result: startConversation puts currencyCode into
     * msgInfo and the recipient's name or plus-prefixed number into msg.
     */
    val zMsg = ZangiMessage()
    /**
     * elapsedRealtime of the last accepted send tap, compared against the 1500 ms window in
     * sendButtonClickFuncktionaliti.
     */
    private var mLastClickTime: Long = 0

    var currencyCode = ""
    /**
     * Snapshot of the transfer adapter's data source taken in clickTransferContact; clickContact
     * indexes it with position, so both must refer to the same row.
     */
    var list: List<ForwardItemInfo>? = null
    /**
     * Row index of the last transfer tap; clickContact reads it with !!, so clickTransferContact
     * has to run first.
     */
    private var position: Int? = -1
    private lateinit var transferVerticalAdapter: TransferContactsAdapter
    /**
     * Confirm screen currently shown; addGetCreditTransfer shows and hides its progressBar around
     * the transfer request.
     */
    var fragment: TransferConfirmFragment? = null
    /**
     * Set when a blocked-number alert is raised during a send so the screen is not finished;
     * onResume clears it again.
     */
    private var isBlockedContactDialogVisibale = false
    /**
     * Messages to forward, filled by sendButtonClickFuncktionaliti before chatItemClickFunctional
     * or startConversation read them.
     */
    private var zangiMessages: MutableList<ZangiMessage>? = null

    /**
     * Implemented by the host so this screen can be swapped for the transfer confirm screen.
     */
    interface ForwardMessageFragmentDelegate {
        fun replaceFragment(fragment: Fragment)
    }

    /**
     * Rebuilds forwardItemInfoList from scratch on the calling thread. In forward mode the order
     * is: create-contact row, then a You title and the personal chat when personal messages are
     * enabled, then favorites, recent chats and contacts, each group preceded by its title only
     * when it is non-empty. Transfer mode leaves out the create row, the personal rows and recent
     * chats. Example: forward mode with personal messages off, 2 favorites, no eligible chats and
     * 3 contacts gives create row, favorites title, 2 rows, contacts title, 3 rows.
     */
    private fun getDataSource() {
        forwardItemInfoList.clear()
        Log.i(TAG ,"getDataSource -> START")
        // Fetched with an empty search text; every element is cast to Conversation in the loop
        // below, so an element of any other type throws ClassCastException.
        val messageList = SearchUtils.getChatSearchList("", false)
        Log.i(TAG ,"getDataSource -> MSG LIST FINISH")
        val zangiContactRef = ZangiEngine.getInstance().storageService.getZangiContacts()
        Log.i(TAG ,"getDataSource -> DB FINISH")
        val myProfile = Engine.getInstance().zangiProfileService.myProfile
        // Conversation for the user's own number, filled only when a profile exists; it backs the
        // PERSONAL_TYPE row added further down.
        val conversations = Conversation()
        myProfile?.let {
            val e164 = ZangiEngineUtils.getE164WithoutPlus(myProfile.key, ZangiEngineUtils.getZipCode(), false);
            conversations.createSingleChat(e164)
        }
        // Collected separately so each group can be placed under its own title in a fixed order,
        // whatever order the sources return.
        val favorites = LinkedList<ForwardItemInfo>()
        val contact = LinkedList<ForwardItemInfo>()
        val lastMessages = LinkedList<ForwardItemInfo>()

        for (i in 0 until messageList.size) {
            val messageListTemp = messageList[i] as Conversation
            // Personal and kicked conversations and those whose number is on the block list are
            // skipped; of the rest, only those with isFromServer false become recent rows.
            if (!messageListTemp.isPersonal && !messageListTemp.isKicked && engine.zangiBlockContactService.getZangiBlockNumber(messageListTemp.e164number) == null) {
                if (!messageListTemp.isFromServer!!) {
                    lastMessages.add(ForwardItemInfo("", null, messageListTemp, ForwardItemInfo.ViewType.CHAT_TYPE,null, false))
                }
            }
        }
        Log.i(TAG ,"getDataSource -> MSG LIST FINISH")

        if (zangiContactRef != null ) {
            for (i in 0 until zangiContactRef.size) {
                // With personal messages disabled the user's own contact is left out; when they
                // are enabled it may appear as a favorite or a contact.
                if ((!Constants.IS_PERSONAL_MESSAGES_ENABLED && zangiContactRef[i].isMe())) {
                    continue
                }
                // Only contacts flagged isZangi are listed; favorites go to the favorites group
                // and the rest to the contacts group.
                if (zangiContactRef[i].isZangi) {
                    if (zangiContactRef[i].isFavorite) {
                        favorites.add(ForwardItemInfo(zangiContactRef[i].identifire, zangiContactRef[i],null, ForwardItemInfo.ViewType.FAVORITE_TYPE, null, false))
                    } else {
                        contact.add(ForwardItemInfo(zangiContactRef[i].identifire, zangiContactRef[i], null, ForwardItemInfo.ViewType.CONTACT_TYPE,null, false))
                    }
                }
            }
        }

        Log.i(TAG ,"getDataSource -> contact LIST FINISH")

        // Create-contact row, placed first and added only in forward mode.
        val forwardCreatItem = ForwardItemInfo("0", null, null, ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE,null, false)
        if (type == ObjType.FORWARD) {
            forwardItemInfoList.add(forwardCreatItem)
        }

        // The You title and the personal chat appear only when the flag is on and the mode is
        // forward; without a profile the row carries an unfilled Conversation.
        if (Constants.IS_PERSONAL_MESSAGES_ENABLED && type == ObjType.FORWARD) {
            val myName = ForwardItemInfo("0", null, null, ForwardItemInfo.ViewType.TITLE_TYPE, MainApplication.mainContext.getString(R.string.you), false)
            forwardItemInfoList.add(myName)

            val forwardCreatItem = ForwardItemInfo("0", null, conversations, ForwardItemInfo.ViewType.PERSONAL_TYPE,null, false)
            forwardItemInfoList.add(forwardCreatItem)
        }

        // An empty favorites group gets no title, so searches never see an orphan favorites
        // header.
        if (favorites.size > 0) {
            val favoriteHeader = ForwardItemInfo("0", null, null, ForwardItemInfo.ViewType.TITLE_TYPE, getString(R.string.favorites), false)
            forwardItemInfoList.add(favoriteHeader)

        }

        forwardItemInfoList.addAll(favorites)

        // Recent chats are collected in both modes but shown only in forward mode.
        if (lastMessages.size > 0 && type == ObjType.FORWARD) {
            val recentHeader = ForwardItemInfo("0", null, null, ForwardItemInfo.ViewType.TITLE_TYPE, getString(R.string.recent_chats), false)
            forwardItemInfoList.add(recentHeader)
        }

        if (type == ObjType.FORWARD) forwardItemInfoList.addAll(lastMessages)

        if (contact.size > 0) {
            val contactHeader = ForwardItemInfo("0", null, null, ForwardItemInfo.ViewType.TITLE_TYPE, getString(R.string.indicator_contacts), false)
            forwardItemInfoList.add(contactHeader)
        }

        forwardItemInfoList.addAll(contact)

        Log.i(TAG ,"getDataSource -> FINISH")
    }

    /**
     * On CONTACT_LIST_CHANGED the list is rebuilt and whichever adapter matches type is told to
     * redraw, with no setItems call, unlike onContactsChanged. Registered from onCreateView once
     * the adapters exist and removed in onDestroyView.
     */
    fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED) { _ ->
            getDataSource()
            if (type == ObjType.FORWARD) {
                verticalAdapter.notifyDataSetChanged()
            } else {
                transferVerticalAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it rebuilds the list and hands it to
     * verticalAdapter, which is initialized only in forward mode.
     */
    fun onContactsChanged() {
        if (!isAdded || context == null) {
            return
        }
        // Posting to the main handler runs the rebuild and the adapter update on the main thread,
        // whatever thread calls this.
        MainApplication.mainHandler.post {
            getDataSource()
            verticalAdapter.setItems(forwardItemInfoList)
            verticalAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Removes every observer registered for this object, so the CONTACT_LIST_CHANGED handler stops
     * firing once the view is gone.
     */
    fun removeObservers() {
        NotificationCenter.removeObserver(this)
    }

    /**
     * Opens AddContact with a ContactInfoItem holding one empty number, passed through the static
     * AddContact.contactInfoItem rather than the intent, under request code 100.
     */
    override fun onCreateContactItemClick() {
        val contactInfoItem = ContactInfoItem()
        val intent = Intent(context, AddContact::class.java)
        val numbers = ArrayList<String>()
        numbers.add("")
        contactInfoItem.numbers = numbers
        AddContact.contactInfoItem = contactInfoItem
        this.startActivityForResult(intent, 100)
    }

    /**
     * getDataSource runs before either adapter is built, so each adapter is created over the
     * filled list. In forward mode the horizontal adapter is given verticalAdapter.selectedItems,
     * and onItemClick and horizontalItemClick index the strip by that list's size. Any type other
     * than FORWARD, including null, takes the transfer branch.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.message_forward_fragment, container, false)
        sandButton = mView.findViewById(R.id.sand_button)
        // Repeated taps are throttled inside sendButtonClickFuncktionaliti, not here.
        sandButton.setOnClickListener {
            sendButtonClickFuncktionaliti(mView)
        }
        recyclerViewMsg = mView.findViewById(R.id.forward_list)

        val layoutManager = LinearLayoutManager(context)
        recyclerViewMsg.setLayoutManager(layoutManager)
        getDataSource()
        if (type == ObjType.FORWARD) {
            verticalAdapter = ForwardgRecyclerAdapter(activity!!, forwardItemInfoList)
            verticalAdapter.delegate = WeakReference(this)
            recyclerViewMsg.setAdapter(verticalAdapter);
            verticalAdapter.layoutManager = WeakReference(layoutManager)
            layoutManagerHorizontal = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            recyclerViewHorizontal = mView.findViewById(R.id.horizontal_recycler)
            recyclerViewHorizontal.setLayoutManager(layoutManagerHorizontal)
            // Side padding of 6 dp combined with clipToPadding off lets the selected items scroll
            // through the padded edges.
            recyclerViewHorizontal.setPadding(getDp(6), 0, getDp(6), 0)
            recyclerViewHorizontal.setClipToPadding(false);
            horizontalAdapter = ForwardHorizontalRecyclerAdapter(context!!, verticalAdapter.selectedItems)
            horizontalAdapter.delegate = WeakReference(this)
            recyclerViewHorizontal.setItemAnimator(DefaultItemAnimator())
            recyclerViewHorizontal.setAdapter(horizontalAdapter)
            // Held weakly, so ConversationManager does not keep this screen alive after it closes.
            ConversationManager.forwardScreen = WeakReference(this)

        } else {
            transferVerticalAdapter = TransferContactsAdapter(activity!!, forwardItemInfoList)
            // Unlike the forward adapters, the transfer adapter gets this fragment as a direct
            // reference.
            transferVerticalAdapter.delegate = this
            recyclerViewMsg.setAdapter(transferVerticalAdapter)
        }
        // Observers are added only after the adapters exist, because the handler calls
        // notifyDataSetChanged on them.
        addObservers()
        return mView
    }

    /**
     * Clears the companion messageList, which sendButtonClickFuncktionaliti otherwise uses as a
     * fallback message source, and unregisters the observers.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        messageList = null;
        removeObservers()
    }

    /**
     * Clearing the flag lets a later send finish the screen again after a blocked-number alert.
     */
    override fun onResume() {
        super.onResume()
        isBlockedContactDialogVisibale = false
    }

    /**
     * A new selection is taken to be the last entry of selectedItems, so only that slot of the
     * strip is refreshed and scrolled into view with a 2 px offset. Example: selecting a third
     * item refreshes slot 2. A deselection can shift several entries, so the whole strip is
     * redrawn.
     */
    override fun onItemClick(position: Int, selection: Boolean) {
        if (selection) {
            horizontalAdapter.notifyItemChanged(verticalAdapter.selectedItems.size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(verticalAdapter.selectedItems.size - 1, 2)
        } else {
            horizontalAdapter.notifyDataSetChanged()
        }
        checkSendButton()
    }

    /**
     * The strip position goes to removeCheck on the vertical adapter, then the strip animates the
     * removal and rebinds the slots from position onward.
     */
    override fun horizontalItemClick(position: Int) {
        verticalAdapter.removeCheck(position)
        horizontalAdapter.notifyItemRemoved(position)
        horizontalAdapter.notifyItemRangeChanged(position, verticalAdapter.selectedItems.size)
        checkSendButton()
    }

    /**
     * Three paths. A contact with several numbers opens a chooser dialog. A contact with one
     * number goes straight to TransferConfirmFragment. A row without a contact is first checked against
     * the server on a background thread. A contact with no numbers fails at index 0.
     */
    override fun clickTransferContact(position: Int?) {
        // Stored for clickContact, which reads the same row again from list.
        this.position = position
        list = transferVerticalAdapter.dataSource
        var zangiContact: Contact?
        var name = ""
        val item = list!![position!!]

        zangiContact = item.contact
        val id = zangiContact?.identifire
        // A non-empty identifier reloads the contact from storage; if storage returns null, the
        // row is handled like one without a contact.
        if (id != null && id != "") {
            zangiContact = BaseScreen.getStorageService().getContactByIdentifire(id)
        }
        if (zangiContact != null) {
            name = zangiContact.getName()!!

            val contactNumberList = zangiContact.contactNumbers
            // With more than one number, the dialog adapter lists the contact's numbers and the
            // tapped index which selects the entry used below.
            if (contactNumberList.size > 1) {
                val builder = AlertDialogUtils.getAlertDialog(context)
                val adapter = AledtDialogAdapter(context, zangiContact, AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)
                builder.setAdapter(adapter, DialogInterface.OnClickListener { dialog, which ->
                    val label = contactNumberList[which].label ?: ""
                    // An entry with an e-mail is shown by that e-mail, while transferNumber always
                    // keeps the number field, or an empty string when it is null.
                    val number = if (TextUtils.isEmpty(contactNumberList[which].email)) {
                        contactNumberList[which].number
                    } else {
                        contactNumberList[which].email
                    }
                    transferNumber = contactNumberList[which].number ?: ""
                    fragment = TransferConfirmFragment.instance(name, amount, number ?: "", label, position, currencyCode)
                    delegate?.replaceFragment(fragment as TransferConfirmFragment)
                })
                val dialog = builder.create()
                dialog.show()
                // Sized after show to the shared alert width with wrapped height.
                dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                val number = if (TextUtils.isEmpty(contactNumberList[0].email)) {
                    contactNumberList[0].number ?: ""
                } else {
                    contactNumberList[0].email ?: ""
                }
                transferNumber = contactNumberList[0].number ?: ""
                val label = contactNumberList[0].label ?: ""
                fragment = TransferConfirmFragment.instance(name, amount, number, label, position, currencyCode)
                if (delegate != null) {
                    delegate!!.replaceFragment(fragment as TransferConfirmFragment)
                }
            }

        } else {
            // Without a contact, contentTypeName serves as both the display name and the number,
            // for example the SEARCH_TYPE row carrying the typed query.
            name = item.contentTypeName!!
            val number = item.contentTypeName!!
            val label = item.contact?.contactNumbers?.firstOrNull { it.number == number }?.label ?: ""
            transferNumber = number

            // The server check runs off the main thread; its result is applied through
            // runOnUiThread and dropped if the fragment has no activity by then.
            Thread {
                val usersPhone = ArrayList<String>()
                val users = ArrayList<String>()
                // Entries with '@' are checked as e-mails, all others as phone numbers
                if (transferNumber.contains("@")) {
                    users.add(transferNumber)
                } else {
                    usersPhone.add(transferNumber)
                }
                val originalReq = ZangiHTTPServices.getInstance().checkUserIsZangi(users, usersPhone, false)
                activity?.runOnUiThread {
                    // A body equal to the string INVALID shows invalid_number, a non-empty list
                    // opens the confirm screen, an empty list shows titel_not_zangi_number, and a
                    // null or failed response shows the connection error.
                    if (originalReq != null && originalReq.isOk) {
                        if ((originalReq.body as Any?) == "INVALID") {
                            showInfoMessage(R.string.invalid_number)
                        } else if ((originalReq.body as List<*>).size > 0) {
                            fragment = TransferConfirmFragment.instance(name, amount, number, label, position, currencyCode)
                            if (delegate != null) {
                                delegate!!.replaceFragment(fragment as TransferConfirmFragment)
                            }
                        } else {
                            showInfoMessage(R.string.titel_not_zangi_number)
                        }
                    } else {
                        showInfoMessage(R.string.not_connected_system_error)
                    }
                }
            }.start()

        }
    }

    /**
     * Continues the transfer for the row chosen in clickTransferContact. A row with a contact goes
     * straight to addGetCreditTransfer with transferNumber. A typed number is normalised, looked
     * up in storage and checked on the server only when storage has no record. Every path returns
     * false; results arrive later through addGetCreditTransfer or a message.
     */
    fun clickContact(): Boolean {
        val item = list!![position!!]

        if (item.contact != null) {

            addGetCreditTransfer(transferNumber, item.contact)

        } else {
            var number = item.contentTypeName!!
            // A number with a plus or a leading 0 is converted to E.164 without the plus; any
            // other number is kept as typed. Example: "+15551234" is converted, "15551234" is
            // kept.
            number = if (number.contains("+") || number[0] == '0') {
                ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
            } else {
                number
            }
            val num = BaseScreen.getStorageService().getContactNumber(number)
            // A number already in storage ends here: it goes on to the transfer only when isZangi
            // equals 1, otherwise it stops without a message.
            if (num != null) {
                if (num.isZangi == 1) {
                    addGetCreditTransfer(item.contentTypeName!!, null)
                }
                return false
            }
            // Server check on a worker thread, with every outcome posted to the main handler; for
            // a valid hit a blocked number shows a toast instead of starting the transfer.
            Thread {
                val numbers = ArrayList<String>()
                numbers.add(number)
                val originalReq = ZangiHTTPServices.getInstance().checkNumbersIsZangi(numbers, false)
                if (originalReq != null && originalReq.isOk) {
                    if ((originalReq.body as Any?) == "INVALID" && activity != null) {
                        MainApplication.mainHandler.post {
                            showInfoMessage(R.string.invalid_number)
                        }
                    } else if ((originalReq.body as List<*>).size > 0) {
                        if (Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(item.contentTypeName) != null) {
                            if (activity != null) {
                                MainApplication.mainHandler.post {
                                    BaseScreen.showCustomToast(activity, R.string.could_not_add_blocked_num)
                                }
                            }
                        } else {
                            MainApplication.mainHandler.post {
                                addGetCreditTransfer(item.contentTypeName!!, null)
                            }
                        }
                    } else {
                        if (activity != null) {
                            MainApplication.mainHandler.post {
                                showInfoMessage(R.string.titel_not_zangi_number)
                            }
                        }
                    }
                } else {
                    if (activity != null) {
                        MainApplication.mainHandler.post {
                            showInfoMessage(R.string.not_connected_system_error)
                        }
                    }
                }
            }.start()


        }

        return false
    }


    /**
     * Normalises numb the same way clickContact does, shows the confirm screen's progress bar and
     * calls balanceTransfer on a worker thread. Success needs a non-null response with a body and
     * a status result of OK; anything else hides the progress bar and shows transfer_faild_text.
     * If conversion yields null, the number becomes empty and nothing is sent.
     */
    internal fun addGetCreditTransfer(numb: String, contact: Contact?) {
        var number = numb
        if (number.startsWith("+") || number.startsWith('0')) {
            number = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false) ?: ""
        }
        if (number.length > 0) {
            fragment?.progressBar?.visibility = View.VISIBLE

            Thread {
                val originalReq = ZangiHTTPServices.getInstance().balanceTransfer(number, amount, false)
                // UI updates are skipped if the fragment has lost its activity while the request
                // was running.
                activity?.runOnUiThread {

                    if (originalReq == null || originalReq.body == null || originalReq.status.result != "OK") {
                        fragment?.progressBar?.visibility = View.GONE
                        showInfoMessage(R.string.transfer_faild_text)
                    } else {
                        // The amount is saved only after a response with status OK.
                        BaseScreen.getConfigurationService().putString("last_balance_transfer_amount", amount, true);
                        // The original numb is passed on, not the converted one, because
                        // startConversation runs the conversion itself.
                        startConversation(numb, contact, true)
                        fragment?.progressBar?.visibility = View.GONE
                    }
                }
            }.start()
        }
    }

    /**
     * Reads verticalAdapter, so it may only be called in forward mode.
     */
    private fun checkSendButton() {
        if (verticalAdapter.selectedItems.size > 0) {
            sandButton.visibility = View.VISIBLE
        } else {
            sandButton.visibility = View.GONE
        }
    }

    /**
     * Number picked for a transfer; set in clickTransferContact and read by the background check
     * and by clickContact.
     */
    var transferNumber: String = ""

    /**
     * Filters forwardItemInfoList by a lowercase prefix without changing it. Title rows are
     * remembered as they pass and emitted only before the first matching row of their section, so
     * sections without matches lose their titles. Rows with a named contact match on the name,
     * then on fullNumber, number or e164Number of any of its numbers. Other rows with a
     * conversation match on name, e164number or displayNumber. Create-contact and personal rows
     * are always dropped, and null or empty text restores the full list.
     */
    fun onSearchTextChanged(text: String?) {
        if (text != null && text.length > 0) {
            val searchText = text.lowercase()
            val searchList = LinkedList<ForwardItemInfo>()
            // Section titles, added once before the first match of their section
            var contactsTitel: ForwardItemInfo? = null
            var searchForwardItemInfo: ForwardItemInfo? = null
            var recentTitel: ForwardItemInfo? = null
            forwardItemInfoList.forEach {
                if (it.contentType == ForwardItemInfo.ViewType.FAVORITE_TYPE || it.contentType == ForwardItemInfo.ViewType.CONTACT_TYPE || it.contentType == ForwardItemInfo.ViewType.CHAT_TYPE) {
                    if (it.contact?.getName() != null) {
                        // Only the names are lowercased; number fields are compared unchanged
                        // against the lowercased query.
                        if (it.contact!!.getName()!!.lowercase().startsWith(searchText)) {
                            if (it.contentType == ForwardItemInfo.ViewType.CONTACT_TYPE) {
                                contactsTitel?.let {
                                    searchList.add(it)
                                    contactsTitel = null
                                }
                            } else if (it.contentType == ForwardItemInfo.ViewType.FAVORITE_TYPE) {
                                searchForwardItemInfo?.let {
                                    searchList.add(it)
                                    searchForwardItemInfo = null
                                }
                            }
                            searchList.add(it)
                        } else if (it.contact!!.contactNumbers.size > 0) {
                            // The loop stops at the first matching number, so a contact is added
                            // at most once.
                            for (contactNumber in it.contact!!.contactNumbers) {
                                if (contactNumber.fullNumber!!.startsWith(searchText)) {
                                    if (it.contentType == ForwardItemInfo.ViewType.CONTACT_TYPE) {
                                        contactsTitel?.let {
                                            searchList.add(it)
                                            contactsTitel = null
                                        }
                                    } else if (it.contentType == ForwardItemInfo.ViewType.FAVORITE_TYPE) {
                                        searchForwardItemInfo?.let {
                                            searchList.add(it)
                                            searchForwardItemInfo = null
                                        }
                                    }
                                    searchList.add(it)
                                    break
                                }
                                val number = contactNumber.number
                                if (number != null && number.startsWith(searchText)) {
                                    if (it.contentType == ForwardItemInfo.ViewType.CONTACT_TYPE) {
                                        contactsTitel?.let {
                                            searchList.add(it)
                                            contactsTitel = null
                                        }
                                    } else if (it.contentType == ForwardItemInfo.ViewType.FAVORITE_TYPE) {
                                        searchForwardItemInfo?.let {
                                            searchList.add(it)
                                            searchForwardItemInfo = null
                                        }
                                    }
                                    searchList.add(it)
                                    break
                                }

                                val e164Number = contactNumber.e164Number
                                if (e164Number != null && e164Number.startsWith(searchText)) {
                                    if (it.contentType == ForwardItemInfo.ViewType.CONTACT_TYPE) {
                                        contactsTitel?.let {
                                            searchList.add(it)
                                            contactsTitel = null
                                        }
                                    } else if (it.contentType == ForwardItemInfo.ViewType.FAVORITE_TYPE) {
                                        searchForwardItemInfo?.let {
                                            searchList.add(it)
                                            searchForwardItemInfo = null
                                        }
                                    }
                                    searchList.add(it)
                                    break
                                }
                            }
                        }
                    } else if (it.conversation != null) {
                        val conversationName = it.conversation!!.name
                        if (conversationName != null && conversationName.lowercase().startsWith(searchText)) {
                            if (it.contentType == ForwardItemInfo.ViewType.CHAT_TYPE) {
                                recentTitel?.let {
                                    searchList.add(it)
                                    recentTitel = null
                                }
                            }
                            searchList.add(it)
                        } else {
                            val e164number = it.conversation!!.e164number
                            if (e164number != null && e164number.startsWith(searchText)) {
                                if (it.contentType == ForwardItemInfo.ViewType.CHAT_TYPE) {
                                    recentTitel?.let {
                                        searchList.add(it)
                                        recentTitel = null
                                    }
                                }
                                searchList.add(it)
                            } else {
                                val displayNumber = it.conversation?.displayNumber
                                if (displayNumber != null && displayNumber.startsWith(searchText)) {
                                    if (it.contentType == ForwardItemInfo.ViewType.CHAT_TYPE) {
                                        recentTitel?.let {
                                            searchList.add(it)
                                            recentTitel = null
                                        }
                                    }
                                    searchList.add(it)
                                }
                            }
                        }
                    }
                } else if (it.contentType == ForwardItemInfo.ViewType.TITLE_TYPE) {
                    if (it.contentTypeName == getString(R.string.favorites)) {
                        searchForwardItemInfo = it
                    }
                    if (it.contentTypeName == getString(R.string.recent_chats)) {
                        recentTitel = it
                    }
                    if (it.contentTypeName == getString(R.string.indicator_contacts)) {
                        contactsTitel = it
                    }
                }
            }

            // Forward mode shows the filtered list as it is, even when it is empty.
            if (type == ObjType.FORWARD) {
                verticalAdapter.setItems(searchList)
            } else {
                if (searchList.size == 0) {
                    // In transfer mode an empty result is retried against the contact search by
                    // number before falling back to a raw query row.
                    searchForNumber(searchText, searchList)
                }
                if (searchList.size > 0) {
                    // Walks backwards so removeAt does not shift the indices still to be visited.
                    for (i in searchList.size - 1 downTo 0) {
                        if (searchList[i].contentType == ForwardItemInfo.ViewType.SEARCH_TYPE) {
                            searchList.removeAt(i)
                        }
                    }
                } else {
                    // The only row shown when nothing matched carries the query text;
                    // clickTransferContact then treats it as a typed number. Example: query "555"
                    // with no matches gives one SEARCH_TYPE row with contentTypeName "555".
                    searchList.add(ForwardItemInfo("1000", null, null, ForwardItemInfo.ViewType.SEARCH_TYPE,  searchText, false))
                }

                transferVerticalAdapter.setItems(searchList)
            }
        } else {
            if (type == ObjType.FORWARD) {
                verticalAdapter.setItems(forwardItemInfoList)
            } else {
                transferVerticalAdapter.setItems(forwardItemInfoList)
            }
        }
    }


    /**
     * Returns true when the number may be used. For a blocked number it shows the blocked alert,
     * sets isBlockedContactDialogVisibale so sendButtonClickFuncktionaliti does not finish the
     * screen, and returns false.
     */
    fun checkNumberIsBlocked(number: String?, activity: Activity): Boolean {
        if (Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(number) != null) {
            isBlockedContactDialogVisibale = true
            CallHelper.blockedContactCallOrSendMessageAlert(activity, number, null)
            return false
        }
        return true;
    }

    /**
     * Asks ContactList for contacts matching the text under the last saved menu filter, ALL by
     * default. It then appends each forwardItemInfoList row whose contact identifier equals one of
     * the results, in the list's order. A row that matches several results is appended once per
     * match.
     */
    fun searchForNumber(searchText: String?, searchList: LinkedList<ForwardItemInfo>) {
        val searchFilter = ZangiConfigurationService.getInstance()
                .getInt("lastSelectedMenuOption",
                        SearchFilterType.ALL.getOrdinal())
        val res =
                ContactList.searchContactsWithNumbers(searchText, searchFilter, false)

        forwardItemInfoList.forEach {
            res.forEach {searchContact ->
                if (it.contact?.identifire == searchContact.identifire) {
                    searchList.add(it)
                }
            }
        }


    }


    /**
     * Checks the number and stops on a failed conversion, a missing activity or a blocked number.
     * In transfer mode it fills zMsg, sets RESULT_OK and finishes the activity without forwarding.
     * In forward mode it forwards this.zangiMessages to the converted number, which requires
     * sendButtonClickFuncktionaliti to have filled that list first. When shoutStartConv is true it
     * also opens the chat and finishes the activity.
     */
    private fun startConversation(number: String, contact: Contact?, shoutStartConv: Boolean) {
        Log.i("ssssssssss", "FORWARD -> startConversation START")
        // The number is converted with the current zip code; a null result means it cannot be used
        // and shows invalid_number.
        val e164 = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
        if (e164 == null) {
            showInfoMessage(R.string.invalid_number)
            return
        }

        if (activity == null) {
            return
        }

        if (!checkNumberIsBlocked(e164, activity!!)) {
            return
        }


        // Transfer mode: hand the result back to the calling activity instead of forwarding
        if (type != ObjType.FORWARD) {
            var zangiMessages = ArrayList<ZangiMessage>()
            zMsg.msgInfo = currencyCode
            if (contact != null) {
                // The recipient is the contact's first and last name, or the number with a plus
                // added when missing, for example "4912" becomes "+4912".
                zMsg.msg = contact.firstName + " " + contact.lastName
            } else if (!number.contains("+")) {
                zMsg.msg = "+$number"
            } else zMsg.msg = number
            zangiMessages.add(zMsg)

            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
            return
        }

        var conversationManager = ConversationManager;
        conversationManager.forwardMessages(e164, this.zangiMessages!!, false, !isShare)


        if (shoutStartConv) {
            // The chat is shown in one of three ways: through ConversationManager when it holds an
            // activity, by broadcast when a calling screen exists and ScreenVideoCall.fromVideo is
            // set, or by opening the conversation directly.
            if (conversationManager.activity != null) {
                val intent = Intent()
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", e164)
                val home = HomeActivity.getInstance()
                if (home != null) {
                    conversationManager.openConversationWithIntent(intent, home, R.id.drawer_layout)
                } else {
                    conversationManager.openConversationWithIntent(intent, null, null)
                }
            } else if (CallingFragmentActivity.getInstance() != null && ScreenVideoCall.fromVideo){
                MainApplication.mainContext.sendBroadcast(Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", e164).putExtra("show", true))
                Log.i("SHOW_CHAT_IN_VIDEO_CALL  ","FORVARD_instrue")
            } else {
                if (contact == null) {

                    startConversation(number, false)
                } else {
                    startConversation(number, false)
                }
            }

            // Only when a conversation screen is visible on the display: for forwarding it calls
            // imageBrowserIsOpen, and for sharing it backs out of an open ImageBrowser fragment.
            val conversationScreenRef = if (conversationManager.conversationScreenRef != null) conversationManager.conversationScreenRef!!.get() else null
            if (conversationScreenRef != null && conversationScreenRef.isVisible) {
                val home = HomeActivity.getInstance()
                if (conversationScreenRef.view != null && conversationScreenRef.view!!.getGlobalVisibleRect(Rect()) && home != null) {
                    if (!isShare) {
                         conversationScreenRef.imageBrowserIsOpen(home)
                    } else {
                        val imageBrowserFragment = home.supportFragmentManager.findFragmentByTag(ImageBrowser.TAG)
                        imageBrowserFragment?.let { (imageBrowserFragment as ImageBrowser).onBackPressed() }
                    }
                }
            }
        }

        // Only the single-destination path finishes here; the multi-number loop passes false and
        // leaves finishing to finishFragmentForResult.
        if (shoutStartConv) {
           activity?.setResult(Activity.RESULT_OK)
           activity?.finish()
        }
    }

    /**
     * A val that getDataSource clears and refills, so the instance passed to both adapters and to
     * setItems holds the current rows.
     */
    private val forwardItemInfoList = ArrayList<ForwardItemInfo>()
    /**
     * Selects the mode; anything other than FORWARD, including null, runs the transfer paths.
     */
    var type: ObjType? = null
    /**
     * True when the launching intent's title is forward_title_send_file; it changes the last
     * argument of forwardMessages and what finishFragmentForResult closes.
     */
    private var isShare = false
    /**
     * Message ids from the intent; when present they take priority over serialized messages and
     * messageList.
     */
    private var zangiMessagesMsgIdsList: List<String>? = null

    enum class ObjType(val x: Int) {
        FORWARD(0),
        TRANSFER(1)
    }

    lateinit var mView: View

    private val TAG = ForwardMessageFragment::class.java.canonicalName

    init {
        // Sets the screen type and id on BaseScreen when the fragment is constructed.
        screenType = BaseScreen.SCREEN_TYPE.ABOUT_T
        screenId = TAG
    }

    /**
     * Collects the messages, forwards them to each unique selected destination and finishes the
     * screen unless a blocked alert was raised. Messages come from the first available of: intent
     * ids loaded from storage (missing ids skipped), a non-empty serialized list, the companion
     * messageList, then a single serialized message. Only the last two sources hide the progress
     * view and enforce the 30-message limit.
     */
    fun sendButtonClickFuncktionaliti(mView: View) {
        // Taps within 1500 ms of the last accepted one are ignored; for example, a tap 1000 ms
        // after the previous one is dropped.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
            return
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        val intent = activity?.intent
        // The cast to Int throws when the extra is absent, so the launching intent must always
        // carry FORWARD_MESSAGE_TITLE.
        val title = intent?.getSerializableExtra(Constants.FORWARD_MESSAGE_TITLE) as Int

        if (title ==  R.string.forward_title_send_file) {
            isShare = true
        }

        // Captured before forwarding so it can be compared afterwards when setting keepVoiceDraft.
        val currentConversation = ConversationManager.currentConversation;
        zangiMessagesMsgIdsList = intent?.getStringArrayListExtra(Constants.FORWARD_MESSAGE_OBJECT_IDS_LIST)
        val serializedMessages = intent?.getSerializableExtra(Constants.FORWARD_MESSAGE_OBJECTS)

        progressView = mView.findViewById(R.id.progress_bar_rel)

        if (zangiMessagesMsgIdsList != null) {
            zangiMessages = ArrayList(zangiMessagesMsgIdsList!!.size)
            zangiMessagesMsgIdsList!!.forEach {
                val message = BaseScreen.getStorageService().getMessageById(it)
                if (message != null) {
                    (zangiMessages)!!.add(message)
                }
            }

        } else if (serializedMessages != null && (serializedMessages as ArrayList<ZangiMessage>).size > 0) {
            zangiMessages = serializedMessages as ArrayList<ZangiMessage>
        } else {
            progressView!!.visibility = View.GONE
            if (messageList != null) {
                zangiMessages = messageList
            } else {
                val zangiMessage: ZangiMessage? = intent?.getSerializableExtra(Constants.FORWARD_MESSAGE_OBJECT) as ZangiMessage?
                if (zangiMessage != null) {
                    zangiMessages = ArrayList(1)
                    (zangiMessages as ArrayList<ZangiMessage>).add(zangiMessage)
                }
            }

            // More than 30 messages shows the limit toast and returns before anything is
            // forwarded; exactly 30 still passes.
            if (zangiMessages != null && zangiMessages!!.size > 30) {
                var selectedMessage = context?.getString(R.string.gallery_selected_items_limit, 30)
                Toast.makeText(context, selectedMessage, Toast.LENGTH_SHORT).show()
                return
            }
        }
        Log.i(TAG ,"FORWARD -> forward Item Count")
        // The HashSet makes equal entries forwarded once, while the size checks below still count
        // the full selectedItems list.
        var uniqueItems = HashSet(verticalAdapter.selectedItems)
        for (selectedItem in uniqueItems) {
            if (selectedItem.conversation != null && selectedItem.conversation!!.conversationJid != "") {
                // With several selections each chat gets the messages without being opened; with
                // exactly one the chat is opened and a notification clears its unread state.
                if (verticalAdapter.selectedItems.size > 1) {
                    chatItemClickFunctional(selectedItem.conversation, false)
                } else {
                    chatItemClickFunctional(selectedItem.conversation, true)
                    NotificationCenter.postNotificationName(NotificationCenter.NotificationType.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE, null)
                }
            } else if ((selectedItem.contact != null)) {
                // A contact with several numbers gets the messages on every number without opening
                // a chat; with one number the chat opens; a contact with no numbers is skipped.
                if (selectedItem.numbers.size > 1) {
                    for (number in selectedItem.numbers) {
                        startConversation(number, selectedItem.contact, false)
                    }
                } else if (selectedItem.numbers.size > 0) {
                    startConversation(selectedItem.numbers[0], selectedItem.contact, true)
                }
            }
        }
        // A blocked-number alert leaves the screen open. Otherwise the screen is finished,
        // keepVoiceDraft is set only when the current conversation is unchanged and has a voice
        // draft, and CLEAR_SELECTED_ITEMS is posted.
        if (!isBlockedContactDialogVisibale) {
            finishFragmentForResult()
            val clearSelectionIntent = Intent()
            ConversationManager.keepVoiceDraft = currentConversation == ConversationManager.currentConversation && ConversationManager.hasVoiceDraft
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CLEAR_SELECTED_ITEMS, clearSelectionIntent)
        }
    }

    /**
     * Forwards zangiMessages to an existing conversation. It skips null, system and jid-less
     * conversations as well as blocked numbers, and does nothing when no messages were loaded.
     * With shoutStartConv it also opens the chat the same three ways startConversation does, then
     * calls finishFragmentForResult.
     */
    private fun chatItemClickFunctional(conversation: Conversation?, shoutStartConv: Boolean) {
        Log.i(TAG ,"FORWARD -> chatItemClickFunctional START")
        if (conversation == null) {
            return
        }
        if (conversation.isSystemMessage) {

            return
        }

        conversation.conversationJid ?: return

        if (!checkNumberIsBlocked(conversation.e164number, activity!!)) return
        if (zangiMessages == null) {
            return
        }
        Log.i(TAG ,"FORWARD -> chatItemClickFunctional in function")
        var cManager = ConversationManager;
        // The group flag goes to forwardMessages together with the jid.
        cManager.forwardMessages(conversation.conversationJid!!, zangiMessages!!, conversation.isGroup, !isShare)
        if (shoutStartConv) {
            if (cManager.activity != null) {
                val intent = Intent()
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversation.conversationJid)
                val home = HomeActivity.getInstance()
                if (home != null) {
                    cManager.openConversationWithIntent(intent, home, R.id.drawer_layout)
                } else {
                    cManager.openConversationWithIntent(intent, null, null)
                }
            } else if (CallingFragmentActivity.getInstance() != null && ScreenVideoCall.fromVideo){
                MainApplication.mainContext.sendBroadcast(Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversation.conversationJid).putExtra("show", true))
                Log.i("SHOW_CHAT_IN_VIDEO_CALL  ","FORVARD_rtom videotrue")
            } else {
                conversation.isComplete = true
                startConversation(conversation)
            }

            // Same image browser handling as in startConversation, applied only while a
            // conversation screen is actually visible.
            val conversationScreenRef = if (cManager.conversationScreenRef != null) cManager.conversationScreenRef!!.get() else null
            if (conversationScreenRef != null && conversationScreenRef.isVisible) {
                val home = HomeActivity.getInstance()
                if (conversationScreenRef.view != null && conversationScreenRef.view!!.getGlobalVisibleRect(Rect()) && home != null) {

                    if (!isShare) {
                        conversationScreenRef.imageBrowserIsOpen(home)
                    } else {
                        val imageBrowserFragment = home.supportFragmentManager.findFragmentByTag(ImageBrowser.TAG)
                        imageBrowserFragment?.let { (imageBrowserFragment as ImageBrowser).onBackPressed() }
                    }
                }
            }
            finishFragmentForResult()
        }
    }


    /**
     * With more than one selection it returns RESULT_OK with SENDED and the jids of the selected
     * conversations, then finishes. Contact rows add no jid, and the result is set only when
     * hosted by ForwardMessageActivity. With one or no selection it finishes the activity. It then
     * calls ConversationManager.finishActivity(false) for forwarding or finishes the gallery
     * browser instance for sharing.
     */
    private fun finishFragmentForResult() {
        if (verticalAdapter.selectedItems.size > 1) {
            val conversationJidsStringList = ArrayList<String>(verticalAdapter.selectedItems.size)
            for (info in verticalAdapter.selectedItems) {
                val conversationJid : String? = if (info.conversation != null) {
                    info.conversation!!.conversationJid
                } else {
                    null
                }
                if (conversationJid != null) {
                    conversationJidsStringList.add(conversationJid)
                }
            }
            val result = Intent()
            result.putExtra(SENDED, true)
            result.putExtra("SELECTED_CONVERSATIONS_LIST", conversationJidsStringList)
            if (activity is ForwardMessageActivity) {
                activity?.setResult(Activity.RESULT_OK, result)
            }
            activity?.finish()
        } else {
            activity?.finish()
            if (!isShare) {
                ConversationManager.finishActivity(false)
            } else {
                ApplicationGalleryBrowser.sInstance?.finish()
            }
        }
    }

    /**
     * Used by the private startConversation. It expects a number that converts to E.164, reuses
     * the stored conversation for that chat or creates a single chat, and calls
     * ConversationManager.finishActivity. It then opens the conversation in HomeActivity's drawer
     * layout when HomeActivity exists.
     */
    override fun startConversation(number: String, offlineMsg: Boolean) {
        val e164WithoutPlus = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
        Log.i(TAG, "!!!!!Start conversation with " + e164WithoutPlus!!)
        var conversation = Engine.getInstance().storageService.getConversationItemByChat(e164WithoutPlus)
        if (conversation == null) {
            conversation = Conversation()
            conversation.createSingleChat(e164WithoutPlus)
        }
        ConversationManager.finishActivity()
        val home = HomeActivity.getInstance()
        if (home == null) {
            ConversationManager.openConversation(conversation, null, null, null)
        } else {
            ConversationManager.openConversation(conversation, home, R.id.drawer_layout, null)
        }
    }

    companion object {
        /**
         * Shared by all instances as the fallback message source when the intent carries neither
         * ids nor serialized messages; onDestroyView sets it back to null.
         */
        var messageList: ArrayList<ZangiMessage>? = null
        /**
         * Extra key set to true in the result intent returned after a send to several
         * destinations.
         */
        const val SENDED = "SENDED"
    }
}
