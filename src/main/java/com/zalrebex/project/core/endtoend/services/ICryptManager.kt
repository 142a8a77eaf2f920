/*
 * Declares the operations of a crypt manager: encrypting a message map for a user with the outcome
 * reported through a callback, decrypting a received map into a new map, reading and saving a
 * user's subscription status, asking the server for several users' statuses, and deleting or
 * uploading keys.
 */
package com.zalrebex.project.core.endtoend.services

import com.zalrebex.project.core.endtoend.SendKeysJson
import com.zalrebex.project.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.project.core.endtoend.enums.MessageField
import com.zalrebex.project.core.endtoend.enums.UserE2EInfo

import java.util.TreeMap

interface ICryptManager {
    fun encrypt(isCryptEnabled: Boolean, toUsername: String, text: String?, map: TreeMap<MessageField, Any?>, cryptCallback: (data: String, status: UserE2EInfo, errorMessage: String, map: TreeMap<MessageField, Any?>, sendKeysJson: SendKeysJson) -> Unit)
    fun decrypt(from : String, text : String, map : TreeMap<MessageField, Any?>?, type: Int, isWeb:Boolean): TreeMap<MessageField, Any?>
    fun requestUserSubscriptionStatusFromServer(users: MutableList<String>)
    fun setCryptSubscription(number: String, subscription: CryptSubscriptionStatus)
    fun getCryptSubscription(number: String): CryptSubscriptionStatus
    fun deleteSecurityKey(number: String)
    fun deleteMyKeys()
    fun addKeysToServer()
}
