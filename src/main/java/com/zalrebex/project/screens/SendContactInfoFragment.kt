/*
 * Builds a screen for sending one contact's chosen numbers and emails as a contact message in the
 * current conversation. onCreateView first lets the base class create mainView, the tool bar and
 * appBar, then builds the views in code beneath them. It then takes the contact that
 * ContactsManagerHelper holds and clears it there. The contact's entries go to
 * SendContactNumbersAdapter after empty ones are dropped. The send button reads the edited name
 * and the entries checked in the adapter and sends them through the messaging service. It then
 * removes any MultiSelectListFragment instances and goes back.
 */
package com.zalrebex.project.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.SendContactNumbersAdapter
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo
import com.zalrebex.project.getDp
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.ArrayList

class SendContactInfoFragment : FragmentWithToolBar() {
    val TAG: String = SendContactInfoFragment::class.java.canonicalName

    private var infoTV: TextView? = null
    private var nameIT: EditText? = null
    private var floatingBtn: FloatingActionButton? = null
    private var numbersRecyclerView: RecyclerView? = null
    private lateinit var numbersAdapter: SendContactNumbersAdapter

    private var layoutManager: LinearLayoutManager? = null
    /**
     * The list item passed through ContactsManagerHelper; when none was passed, onCreateView wraps
     * zangiContact in a new item so the name can still be read from it.
     */
    private var contact: MultiSelectListItem? = null
    private var zangiContact: Contact? = null
    /**
     * The filtered entries; this same list object is handed to the adapter.
     */
    private var currentNumbers: ArrayList<ContactNumber>? = null
    private var isRTL: Boolean = false

    /**
     * Needs mainView and appBar to be non-null, so it runs only after super.onCreateView. Each
     * view gets its id before the next view's BELOW rule uses it, which stacks the text, name
     * field and list in that order under the app bar.
     */
    private fun createView() {
        infoTV = TextView(context)
        infoTV!!.id = R.id.send_contact_info_tv

        val infoLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        infoLayoutParams.addRule(RelativeLayout.BELOW, appBar!!.id)
        infoTV!!.layoutParams = infoLayoutParams
        infoTV!!.setPadding(25.getDp(), 25.getDp(), 25.getDp(), 12.getDp())
        infoTV!!.text = context?.resources?.getString(R.string.send_contact_info_text)
        infoTV!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        infoTV!!.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.color_black_for_send_contact))

        mainView!!.addView(infoTV)

        //nameEdit
        nameIT = EditText(context)
        nameIT!!.id = R.id.send_contact_edit_text

        val editLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        editLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        editLayoutParams.addRule(RelativeLayout.BELOW, infoTV!!.id)
        editLayoutParams.setMargins(69.getDp(), 0, 21.getDp(), 0)
        nameIT!!.layoutParams = editLayoutParams
        nameIT!!.gravity = Gravity.BOTTOM
        nameIT!!.setText(R.string.abc_action_bar_home_description)
        nameIT!!.setTextColor(ContextCompat.getColor(context ?: MainApplication.mainContext, R.color.color_black))
        nameIT!!.isPressed = true
        nameIT?.setSelection(nameIT!!.text.length)

        mainView!!.addView(nameIT)

        // numbers recycler view
        context?.let {
            numbersRecyclerView = RecyclerView(it)
        }
        numbersRecyclerView?.id = R.id.send_contact_recycle_view
        val numbersLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        numbersLayoutParams.addRule(RelativeLayout.BELOW, nameIT!!.id)
        numbersRecyclerView?.setPadding(0, 28.getDp(), 21.getDp(), 0)
        numbersRecyclerView?.layoutParams = numbersLayoutParams
        layoutManager = LinearLayoutManager(context)

        mainView!!.addView(numbersRecyclerView)

        //floating btn
        floatingBtn = FloatingActionButton(context!!)
        floatingBtn!!.id = R.id.send_contact_floating_btn

        val btnLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // These margins are raw pixels, while the other sizes here go through getDp.
        btnLayoutParams.setMargins(0, 0, 50, 50)
        floatingBtn!!.layoutParams = btnLayoutParams
        floatingBtn!!.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.app_main_blue_color))
        floatingBtn!!.setImageResource(R.drawable.ic_send_button)
        floatingBtn!!.scaleType = ImageView.ScaleType.CENTER_CROP

        mainView!!.addView(floatingBtn)

    }

    /**
     * Keeps an entry when at least one of number, fullNumber or email is non-empty. For example,
     * an entry with number "" and fullNumber null but email set is kept, while one with all three
     * empty or null is dropped. A null list gives an empty list.
     */
    private fun modifyContactNumbers(list: List<ContactNumber>?): ArrayList<ContactNumber> {
        val stringsList: ArrayList<ContactNumber> = ArrayList()
        if (list == null) {
            return stringsList
        }
        for (number: ContactNumber in list) {
            if (TextUtils.isEmpty(number.number) && TextUtils.isEmpty(number.fullNumber) && TextUtils.isEmpty(number.email)) continue
            stringsList.add(number)
        }
        return stringsList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar!!.title = getString(R.string.info_title)
        isBackScrollEnabled = true
        createView()

        // Read before the adapter is built, because the adapter takes it as a constructor
        // argument.
        isRTL = OrientationManager.isRtl()

        // Reads the hand-off values and clears them at once, so the next opening of this screen
        // cannot pick up the same contact again.
        val helper = ContactsManagerHelper
        contact = helper.multiSelectListItem
        zangiContact = helper.zangiCurrentContact
        helper.multiSelectListItem = null
        helper.zangiCurrentContact = null
        currentNumbers = modifyContactNumbers(zangiContact?.contactNumbers)

        // If both hand-off values were null, the wrapped contact is null and the name field gets a
        // null display name.
        if (contact == null) {
            contact = MultiSelectListItem()
            contact!!.contact = zangiContact
        }
        nameIT?.setText(contact?.contact?.displayName)

        this.numbersRecyclerView?.layoutManager = LinearLayoutManager(this.activity)
        numbersAdapter = SendContactNumbersAdapter(context, currentNumbers, isRTL)
        this.numbersRecyclerView?.adapter = numbersAdapter

        // Sending stops silently at each guard: empty name, no checked entries, or no current
        // conversation. In those cases the screen stays open.
        this.floatingBtn?.setOnClickListener {
            val contactMessageInfo: ArrayList<ContactMessageInfo> = ArrayList()
            var contactName: String? = nameIT?.text.toString()
            if (contactName!!.isEmpty()) return@setOnClickListener

            // The keys of the adapter's checked map are the selected entries; a null map leaves
            // contactMessageInfo empty, so the click ends at the empty check below.
            val numbers = numbersAdapter.checkedNumbersMap?.keys
            numbers?.forEach { number: ContactNumber? ->
                val contactMsgInfo: ContactMessageInfo? = number?.let {
                    // Null fields are replaced in place on the ContactNumber objects themselves,
                    // which also changes the entries the adapter shows. A missing label becomes
                    // the localized mobile title.
                    if (it.fullNumber == null) {
                        it.fullNumber = ""
                    }
                    if (number.number == null) {
                        number.number = ""
                    }
                    if (number.email == null) {
                        number.email = ""
                    }
                    if (number.label == null) {
                        number.label = MainApplication.mainContext.getString(R.string.title_mobile)
                    }

                    // zangi is true only when isZangi equals exactly 1; any other value, including
                    // 0, gives false.
                    ContactMessageInfo(
                            fullNumber = number.fullNumber ?: "",
                            number = number.number ?: "",
                            email = number.email ?: "",
                            type = number.label ?: "",
                            zangi = it.isZangi == 1
                    )

                }
                 contactMsgInfo?.let {
                    contactMessageInfo.add(it)
                }

            }
            if (contactMessageInfo.isEmpty()) return@setOnClickListener

            // The pending reply message is attached to this send and then cleared, so it is used
            // for one message only.
            if (ConversationManager.currentConversation != null) {
                val replyMessage = ConversationManager.mReplyMessage
                engine.getMessagingService().sendContact(ConversationManager.currentConversation!!.conversationJid, null, contactMessageInfo, contactName, ConversationManager.currentConversation!!.isGroup, replyMessage)
                ConversationManager.mReplyMessage = null
            } else {
                return@setOnClickListener
            }

            // All MultiSelectListFragment instances go in one transaction.
            // executePendingTransactions applies it at once, so they are already gone when back()
            // runs.
            val mainFragment = activity!!.supportFragmentManager
            val mainFragmentTransaction = mainFragment.beginTransaction()
            mainFragment.fragments.filterIsInstance<MultiSelectListFragment>().forEach { mainFragmentTransaction.remove(it) }
            mainFragmentTransaction.commit()
            mainFragment.executePendingTransactions()
            back()
        }

        return mainView

    }

}
