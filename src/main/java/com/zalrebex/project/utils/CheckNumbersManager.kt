/*
 * Sends the full numbers of a conversation's members to the server as a check-numbers request and
 * saves what comes back. checkNumbers gathers the numbers through getMembersNumbers and sends them
 * asynchronously. In the callback, getResponsesArray casts the raw result to a list of maps,
 * getCheckNumbersObjectResponsesArray wraps each map, and updateContactNumbersProfiles creates or
 * reuses a contact number for each entry, attaches its profile info and stores it. Request errors
 * are only logged, and a null conversation or one without usable numbers sends nothing.
 */
package com.zalrebex.project.utils

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.CheckNumbersObjectResponse
import com.zalrebex.project.core.utils.Log

object CheckNumbersManager {
    private val TAG = CheckNumbersManager::class.java.canonicalName
    fun checkNumbers(conversation: Conversation?) {
        if(conversation == null){
            return
        }
        // The request is sent only when at least one member has a usable number, so the server is
        // never sent an empty list.
        val numbers = getMembersNumbers(conversation)
        if(numbers.isNotEmpty()) {
            val request = CheckNumbersRequest(numbers, ArrayList())
            request.sendRequestAsync { result, error, _ ->
                if (error != null) {
                    Log.e(TAG, error.message)
                } else {
                    // If the result is not a list of maps, the callback ends here and no contact
                    // number is updated.
                    val responsesArray = getResponsesArray(result) ?: return@sendRequestAsync
                    updateContactNumbersProfiles(getCheckNumbersObjectResponsesArray(responsesArray))
                }
            }
        }
        else{
            Log.i(TAG, "Conversation doesn't have mambers")
        }
    }

    /**
     * Keeps the response order; the cast to non-null values is unchecked, so nothing is converted
     * or verified at runtime.
     */
    fun getCheckNumbersObjectResponsesArray(responsesArray: List<HashMap<String, Any?>>): List<CheckNumbersObjectResponse>{
        val checkNumbersObjectResponseList = ArrayList<CheckNumbersObjectResponse>()
        for(responsesItem in responsesArray){
            @Suppress("UNCHECKED_CAST")
            checkNumbersObjectResponseList.add(CheckNumbersObjectResponse(responsesItem as HashMap<String, Any>))
        }
        return checkNumbersObjectResponseList
    }

    /**
     * Skips members with no contact number and members whose full number is null or empty.
     */
    fun getMembersNumbers(conversation: Conversation): List<String>{
        val membersNumbers = ArrayList<String>()
        for(member in conversation.getMembers()){
            val contactNumber = member.contactNumber
            if(contactNumber == null) continue
            val vnNumber = contactNumber.fullNumber
            if(vnNumber != null && vnNumber != ""){
                membersNumbers.add(vnNumber)
            }
        }
        return membersNumbers
    }

    @Suppress("UNCHECKED_CAST")
    fun getResponsesArray(result: Any?): ArrayList<HashMap<String, Any?>>?{
        // The as? cast returns null instead of throwing when the result is not an ArrayList, but
        // the element types are not checked.
        return  result as? ArrayList<HashMap<String, Any?>>
    }

    fun updateContactNumbersProfiles(responseObjectsArray: List<CheckNumbersObjectResponse>){
        for(responseObjectsItem in responseObjectsArray){
            // Registered entries go through createInternalNumberIfNeeded and others through
            // createContactNumberIfNeeded; a null from either is passed unchanged to the profile
            // and storage calls.
            val contactNumber: ContactNumber? = if(responseObjectsItem.registered){
                ContactNumberDao.createInternalNumberIfNeeded(responseObjectsItem.fullNumber, responseObjectsItem.email)
            } else{
                ContactNumberDao.createContactNumberIfNeeded(responseObjectsItem.fullNumber, responseObjectsItem.email)
            }
            ContactsManager.createContactNumberProfile(contactNumber, responseObjectsItem.profileInfo, null)
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
        }
    }
}
