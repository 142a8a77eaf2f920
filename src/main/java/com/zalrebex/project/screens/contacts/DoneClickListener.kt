/*
 * Runs the action for the Done tap of a multi-select contact list in an AsyncTask, off the UI
 * thread, and stores that task on the fragment. All inputs come from the fragment: the selection
 * lists, the selection type, the zip code and the engine. Results also go back to the fragment. A
 * tap first cancels the fragment's previous task. onPreExecute then locks the controls.
 * doInBackground branches on multySelectType, and onPostExecute either leaves the screen or
 * unlocks the controls, depending on the Boolean it returns.
 */
package com.zalrebex.project.screens.contacts

import android.os.AsyncTask
import android.view.View
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.AlertDialogUtils
import java.util.Locale

class DoneClickListener(private val fragment: MultiSelectListFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        // cancel(false) does not interrupt a doInBackground that is already running, but AsyncTask
        // then calls onCancelled instead of onPostExecute, so only the newest task moves the
        // screen.
        val existingDoneTask = fragment.doneAsyncTask
        if (existingDoneTask != null && !existingDoneTask.isCancelled) {
            existingDoneTask.cancel(false)
        }

        // The task runs on MainApplication.mainExecutor through executeOnExecutor, not on
        // AsyncTask's default serial executor. The reference is stored on the fragment so that the
        // next tap can cancel this task.
        fragment.doneAsyncTask = object : AsyncTask<Void, Boolean, Boolean>() {
            override fun onPreExecute() {
                super.onPreExecute()
                fragment.progressLayout?.visibility = View.VISIBLE
                fragment.actionButton?.isEnabled = false
            }

            override fun doInBackground(vararg params: Void): Boolean? {
                // Returning false here also reaches onPostExecute, which hides the progress and
                // re-enables the button instead of leaving the screen.
                if (fragment.multiSelectArrayList == null) return false

                val selectedList = fragment.selectedList
                when (fragment.multySelectType) {
                    MultySelectType.INVITE_FRIENDS -> {
                        var numbers = ""
                        
                        // Builds a comma-separated list, e.g. two single-number contacts give
                        // "111,222". It walks selectedList, so contacts that a search hides are
                        // invited too.
                        for (item in selectedList!!) {
                            if (item.isSelected) {
                                val contact = item.contact
                                var selectedNumbers: String? = ""
                                // A contact with zero numbers adds nothing. A contact with several
                                // numbers contributes only the entry that fvNumbers holds for its
                                // identifire, and is skipped when there is none.
                                if (contact.contactNumbers.size > 1) {
                                    selectedNumbers = fragment.fvNumbers[contact.identifire]
                                    if (selectedNumbers != null) numbers = if (numbers.length > 0) numbers + "," + selectedNumbers else selectedNumbers
                                } else if (contact.contactNumbers.size == 1) {
                                    numbers = if (numbers.length > 0) {
                                        numbers + "," + contact.firstContactNumber!!.number
                                    } else {
                                        numbers + contact.firstContactNumber!!.number
                                    }
                                    if (numbers == null) numbers = ""
                                }
                            }
                        }
                        fragment.inviteBySMS(numbers)
                    }

                    // Both favorite types hand the whole selectedList to the fragment, which picks
                    // out the selected rows itself.
                    MultySelectType.ADD_TO_FAVORITES_All, MultySelectType.ADD_TO_FAVORITES_ZANGI ->
                        fragment.addToFavorit(selectedList)

                    MultySelectType.CONVERSTAION_CONTACTS -> {
                        for (x in fragment.multiSelectArrayList!!.indices) {
                            if (fragment.multiSelectArrayList!![x].isSelected) {
                                val avatar: String? = fragment.multiSelectArrayList!![x].zangiNumber.number
                                val firstName =
                                    fragment.multiSelectArrayList!![x].zangiNumber.firstContact?.displayName

                                // A row is sent only when it has a number and a conversation is
                                // open. Null fullNumber, email and label become empty strings, and
                                // isZangi == 1 becomes the Boolean flag.
                                if (avatar != null && ConversationManager.getCurrentConversation() != null) {
                                    fragment.engine.messagingService.sendContact(
                                        ConversationManager.getCurrentConversation()!!.conversationJid,
                                        null,
                                        listOf(fragment.multiSelectArrayList!![x].zangiNumber.let { ContactMessageInfo(it.fullNumber ?: "", avatar, it.email ?: "", it.label ?: "", it.isZangi == 1) }),
                                        firstName,
                                        ConversationManager.getCurrentConversation()!!.isGroup,
                                        null
                                    )
                                }
                            }
                        }
                    }

                    MultySelectType.BLOCK_CONTACTS -> {
                        // A selected row with a zangiNumber adds one number, normalized to E.164
                        // without the plus using mZipCode, and adds nothing if normalization gives
                        // null. A row without one adds every non-null fullNumber of its contact,
                        // unnormalized.
                        val blockNumbers = ArrayList<String?>()
                        for (x in fragment.multiSelectArrayList!!.indices) {
                            if (fragment.multiSelectArrayList!![x].isSelected) {
                                if (fragment.multiSelectArrayList!![x].zangiNumber != null) {
                                    ZangiEngineUtils.getE164WithoutPlus(
                                        fragment.multiSelectArrayList!![x].zangiNumber.number,
                                        fragment.mZipCode,
                                        false
                                    )?.let { e164 ->
                                        blockNumbers.add(e164)
                                    }
                                } else {
                                    if (fragment.multiSelectArrayList!![x].contact != null) {
                                        for (number in fragment.multiSelectArrayList!![x].contact.contactNumbers) {
                                            number.fullNumber?.let { fullNumber ->
                                                blockNumbers.add(fullNumber)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Collects every number currently blocked, so that the ones no longer
                        // selected can be unblocked.
                        val zangiBlockedContacts = fragment.engine
                            .zangiBlockContactService.allBlockNumbers
                        val newBlockList = ArrayList<String?>()
                        for (i in zangiBlockedContacts.indices) {
                            val blockedNumber = zangiBlockedContacts[i].blockedNumber
                            newBlockList.add(blockedNumber)
                        }
                        // The selected numbers are removed only when more numbers are blocked than
                        // selected. For example, blocked [A,B,C] with selected [A] unblocks [B,C].
                        // Blocked [A] with selected [A,B] unblocks [A] and the next call blocks it
                        // again.
                        if (newBlockList.size > blockNumbers.size) newBlockList.removeAll(blockNumbers)
                        fragment.engine
                            .zangiBlockContactService.unBlockContactNumber(
                                newBlockList,
                                fragment.mZipCode
                            )
                        // Calls are hung up for the selected numbers between the unblock and the
                        // block step.
                        fragment.hangUpCallWithBlockContact(blockNumbers)
                        fragment.engine.zangiBlockContactService.blockContactNumber(
                            blockNumbers,
                            fragment.mZipCode
                        )
                    }
                    MultySelectType.INVITE_FRIENDS_FOR_GET_GIFT -> {

                        // Only selected numbers that normalize to E.164 with the current zip code
                        // are counted toward the minimum.
                        val e164Numbers: MutableList<String> = mutableListOf()
                        val multiContacts: MutableList<Any> = mutableListOf()
                        for (item in fragment.multiSelectArrayList!!) {
                            if (item.isSelected) {
                                ZangiEngineUtils.getE164WithoutPlus(
                                    item.zangiNumber.number,
                                    ZangiEngineUtils.getZipCode(),
                                    false
                                )?.let {
                                    e164Numbers.add(it)
                                    multiContacts.add(item.zangiNumber)
                                }
                            }
                        }
                        // For example, with MIN_ALLOWED_COUNT 5 and only 3 numbers that normalize,
                        // isResult is false.
                        val isResult = e164Numbers.size >= fragment.MIN_ALLOWED_COUNT

                        if (isResult) {
                            v.post {

                            }
                        } else {
                            // The alert is posted to the view because doInBackground runs off the
                            // UI thread. The format string gets MIN_ALLOWED_COUNT.
                            v.post {
                                val msg =
                                    java.lang.String.format(
                                        Locale.getDefault(),
                                        fragment.getString(R.string.min_invitation_count),
                                        fragment.MIN_ALLOWED_COUNT
                                    )
                                AlertDialogUtils.showAlertWithMessage(fragment.context, msg, true)
                            }
                        }
                        // Returning false keeps the screen open with the controls re-enabled so
                        // that more contacts can be picked.
                        return isResult
                    }

                    else -> {
                    }
                }
                // Every other type, including the else branch that does nothing, reports success
                // and so closes the screen.
                return true
            }

            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                // A null result is treated like false.
                if (result == true) {
                    fragment.back()
                } else {
                    fragment.progressLayout?.visibility = View.GONE
                    fragment.actionButton?.isEnabled = true
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }
}
