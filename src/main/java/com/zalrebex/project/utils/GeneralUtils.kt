/*
 * Builds the display text for a balance-transfer message. Jackson parses the message's msgInfo
 * JSON into a BalanceTransferInfo, and the text is chosen by error code. A success code of -1
 * yields a sent or received text naming the other party. Codes 0, 1 and 2 give failure strings,
 * and any other code gives an empty string. A parse or format failure falls back to the received
 * text built from the raw msgInfo and sender.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.text.TextUtils
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.BalanceTransferInfo
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.BaseScreen
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

class GeneralUtils {
    companion object {
        fun constructBalanceMessage(context: Context, message: ZangiMessage): String {
            var balanceMessage: String
            try {
                val mapper = ObjectMapper()
                val balanceTransferInfo: BalanceTransferInfo = mapper.readValue(message.msgInfo, object : TypeReference<BalanceTransferInfo>() {})
                var amount = balanceTransferInfo.getAmount()
                // The balance string captures amount and currency before amount is reused below to
                // hold the other party's name.
                val balance = "$amount " + BaseScreen.getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, "")
                balanceMessage = when (balanceTransferInfo.getErrCode()) {
                    -1 -> {
                        val from = balanceTransferInfo.getFrom()
                        val to = balanceTransferInfo.getTo()
                        val me = ZangiEngineUtils.getCurrentRegisteredUserId()
                        // The sent text is used when the current user is the sender, and the
                        // received text when they are the receiver. If they are neither, the text
                        // is empty.
                        val text = if (from == me) {
                            val contact = ContactsManager.getContactByNumber(to)
                            if (contact == null || TextUtils.isEmpty(contact.firstName)) {
                                // Without a contact first name, the number is shown with a plus
                                // prefix, e.g. "123" becomes "+123".
                                amount = if (to.startsWith("+")) to else "+$to"
                            } else {
                                amount = contact.firstName
                            }
                            context.getString(R.string.balance_transfer_text).format(balance, amount)
                        } else if (to == me) {
                            val contact = ContactsManager.getContactByNumber(from)
                            if (contact == null || TextUtils.isEmpty(contact.firstName)) {
                                // For a received transfer, a non-empty email replaces the number
                                // when no contact name exists.
                                if (balanceTransferInfo.getEmail().isEmpty()) {
                                    amount = if (from.startsWith("+")) from else "+$from"
                                } else {
                                    amount = balanceTransferInfo.getEmail()
                                }
                            } else {
                                amount = contact.firstName ?: throw NullPointerException()
                            }
                            context.getString(R.string.received).format(balance, amount)
                        } else {
                            ""
                        }
                        // Posted for every success-code message, even when the text is empty.
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.BALANCE_TRANSFER, null)
                        text
                    }
                    0 -> {
                        context.getString(R.string.balance_failed_no_user_text)
                    }
                    1 -> {
                        context.getString(R.string.balance_failed_in_call_text)
                    }
                    2 -> {
                        context.getString(R.string.balance_failed_default_text)
                    }
                    else -> {
                        ""
                    }
                }
            } catch (e: java.lang.Exception) {
                balanceMessage = context.getString(R.string.received).format(message.msgInfo, message.from)
            }
            return balanceMessage
        }
    }
}
