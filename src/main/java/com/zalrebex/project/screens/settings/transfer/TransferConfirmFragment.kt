/*
 * Shows a confirmation screen for sending balance to a phone number, then performs the transfer
 * and announces it in a chat message. The companion factory fills the contact, number, label and a
 * combined "amount currency" string, and onCreateView binds the views and fills them through
 * setupView. A confirm tap, when online and registered, dims the layout and runs transferBalance
 * on a background task. A "true" result leads to sendMessage, which stores and sends the message,
 * opens the conversation and finishes the activity; any other result shows an alert and restores
 * the layout.
 */
package com.zalrebex.project.screens.settings.transfer

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.sms.MessageConversationType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils

import java.util.Locale

class TransferConfirmFragment : BaseScreen() {
    val TAG = TransferConfirmFragment::class.java.canonicalName
    private val avatarInitialLoader = ContactAvatarAndInitialLoder(MainApplication.getMainContext(), R.drawable.ic_default_contact_avatar)

    private var countTextView: TextView? = null
    private var amountText: TextView? = null
    private var avatarImage: ImageView? = null
    private var contactName: TextView? = null
    private var number: TextView? = null
    private var numberLable: TextView? = null
    /**
     * Set to true when a transfer request starts and cleared in onPostExecute, so it marks a
     * request in flight.
     */
    private var isSelected: Boolean = false
    private var transferConfirmLayout: LinearLayout? = null
    var progressBar: FrameLayout? = null

    var zangiContact: Contact? = null
    var selectedNumber: String? = null
    var label: String? = null

    /**
     * Reading replaces every comma with a dot and writes that back into the field, so "12,50" is
     * both returned and kept as "12.50".
     */
    var amountForTransfer: String? = null
    get() {
        field = field?.replace(",", ".")
        return field
    }
    // value holds "<amount> <currency code>"
    set(value) {
        // Splits on spaces, with the first piece becoming the amount and the second the currency
        // code, so "10 USD" gives "10" and "USD". A value with no space throws on array[1], and
        // null throws at the !!.
        val array = value!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        field = array[0]
        currencyCode = array[1]
    }
    /**
     * Written only by the amountForTransfer setter, so it is null until an amount string is
     * assigned.
     */
    var currencyCode: String? = null
        private set
    var screenManager: TransferManager? = null


    /**
     * Builds a single-chat message to msisdn at the fixed message domain, with the amount, number
     * and currency in the body. With amount "10", msisdn "123" and "USD", msg is "10 123 USD" and
     * msgInfo is "10 USD".
     */
    private fun sendMessage(msisdn: String) {
        Log.i(TAG, "!!!!! sendMessage XMPP_MESSAGES_SAVED")
        val message = ZangiMessage()
        val to: String = msisdn + "@msg.server.example"
        message.to = to
        message.chat = to
        message.from = username
        message.msg = amountForTransfer + " " + msisdn + " " +  currencyCode
        message.isIncoming = false
        message.isGroup = false
        message.conversationType = MessageConversationType.SINGLE_CHAT
        message.msgInfo = amountForTransfer + " " + currencyCode
        val milliseconds = System.currentTimeMillis()
        message.time = milliseconds
        // The id is the current time in milliseconds after the "msgId" prefix, the same value as
        // the message time.
        message.msgId = "msgId" + milliseconds
        // The message is stored, marked for encryption, before the packet is sent. The
        // conversation is then opened and the hosting activity finished, which ends this screen.
        BaseScreen.getMessagingService().storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT)
        BaseScreen.getMessagingService().sendMessagePacket(message, message.to)
        startConversation(msisdn)
        activity?.finish()
    }

    private fun setupView(){
        // The localized label is filled with the currency code, while the amount itself goes in
        // its own view.
        amountText?.text = String.format(Locale.getDefault(), getString(R.string.amount_to_transfer_text), currencyCode)
        countTextView?.text =amountForTransfer
        if (zangiContact != null) {
            contactName?.text = zangiContact?.getName()
        }
        number?.text = selectedNumber
        // A known label is passed through localisationLabels, and a missing label falls back to
        // the generic mobile title.
        if (label != null){
            numberLable?.text = ProjectUtils.localisationLabels(label!!, MainApplication.getMainContext())
        }else {
            numberLable?.setText(R.string.title_mobile)
        }
    }

    /**
     * The username argument is the selected number, and the same value is later used as the
     * message recipient.
     */
    private fun transferBalance(username: String, amount: String){
        object : AsyncTask<Void, Void, ServiceResult<Boolean>?>() {
            internal var serviceResult: ServiceResult<Boolean>? = null
            override fun doInBackground(vararg voids: Void): ServiceResult<Boolean>? {
                serviceResult = ZangiHTTPServices.getInstance().balanceTransfer(username, amount, false)
                return serviceResult
            }

            override fun onPostExecute(result: ServiceResult<Boolean>?) {
                super.onPostExecute(result)
                // Cleared before any branch, so the confirm item accepts a new tap after every
                // result, success included.
                isSelected = false
                // Only a body whose text is "true" counts as success. Any other body, a "user not
                // found" message or a missing result each show an alert, hide the progress bar and
                // restore full opacity.
                if (result?.body != null) {
                    if (result.body.toString() == "true") {
                        sendMessage(username)
                    } else {
                        AlertDialogUtils.showAlertWithMessage(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                        progressBar?.visibility = View.GONE
                        transferConfirmLayout?.alpha = 1f
                    }
                }else if (result?.message != null  && result.message == "user not found"){
                    AlertDialogUtils.showAlertWithMessage(context, R.string.not_zangi_number_title, R.string.not_zangi_number_text, true)
                    progressBar?.visibility = View.GONE
                    transferConfirmLayout?.alpha = 1f
                }else{
                    AlertDialogUtils.showAlertWithMessage(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                    progressBar?.visibility = View.GONE
                    transferConfirmLayout?.alpha = 1f
                }
            }
        }.execute()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.transfer_confirm_fragment_menu, menu)
    }

    @SuppressLint("WrongViewCast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.transfer_confirm_layout, container, false)
        setHasOptionsMenu(true)
        screenManager?.setCamGoContactList(true);
        (activity as AppCompatActivity).supportActionBar!!.title = getString(R.string.confirm_transfer_title)
        countTextView = view.findViewById(R.id.amount_count_text)
        amountText = view.findViewById(R.id.amount_text)
        avatarImage = view.findViewById(R.id.avatar_icon)
        contactName = view.findViewById(R.id.contact_name)
        number = view.findViewById(R.id.selected_number)
        numberLable = view.findViewById(R.id.mobile_type)
        progressBar  = view.findViewById(R.id.progress_bar)
        transferConfirmLayout = view.findViewById(R.id.confirm_layout)
        setupView()
        // zangiContact can be null when the number matched no saved contact, and the default
        // avatar drawable is passed for that case.
        avatarInitialLoader.loadImage(zangiContact, avatarImage, R.drawable.ic_default_contact_avatar)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm_item){
            // A confirm tap while a request is pending is ignored, so the balance transfer cannot
            // be sent twice from this screen.
            if (isSelected) {
                return false
            }
            // A transfer starts only when the network is online and signaling is registered.
            // Otherwise an info message is shown and isSelected stays false.
            if (Engine.getInstance().networkService.isOnline && BaseScreen.getSignalingService().isRegistered){
                isSelected = true
                progressBar?.visibility = View.VISIBLE
                transferConfirmLayout?.alpha = 0.5f
                // Both values come from instance, and the !! throws if the fragment was built
                // without them.
                transferBalance(selectedNumber!!, amountForTransfer!!)
            }else{
                showInfoMessage(R.string.not_connected)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The confirm step of a transfer started from the contact list: the number (and the saved
         * contact it belongs to, for name and picture), its label, and the amount in currencyCode.
         */
        fun instance(name: String, amount: String, number: String, label: String?, position: Int?, currencyCode: String?): TransferConfirmFragment {
            val fragment = TransferConfirmFragment()
            // Looked up by number, so the result may be null, and setupView then leaves the name
            // view unchanged.
            fragment.zangiContact = ContactsManager.getContactByNumber(number)
            fragment.selectedNumber = number
            fragment.label = label
            // Joined with a space so the amountForTransfer setter splits it back into the amount
            // and currencyCode.
            fragment.amountForTransfer = "$amount $currencyCode"
            return fragment
        }
    }
}
