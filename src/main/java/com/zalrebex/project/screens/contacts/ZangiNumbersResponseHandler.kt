/*
 * Handles a number check response for the contact info screen. A registered number can swap the
 * matching zangiContact entry for its stored version. Each returned number queues one callback
 * through mainThread.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.core.utils.mainThread

class ZangiNumbersResponseHandler constructor (val view: ContactInfoFragmentView) : (CheckNumbersResponse) -> Unit {

    override fun invoke(result: CheckNumbersResponse) {
        // Registered numbers queue ContactListChangedCallback and the others queue
        // ShowKeyPadCallback, so a mixed response queues both kinds.
        for (registeredNumber in result.numbers) {
            if (registeredNumber.registered) {
                if (view.zangiContact != null) {
                    for (contactNumber in view.zangiContact!!.contactNumbers) {
                        // An entry matches on an equal fullNumber or, failing that, an equal
                        // email; null fields never match.
                        if (contactNumber.fullNumber == null || contactNumber.fullNumber != registeredNumber.fullNumber) {
                            if (contactNumber.email == null || contactNumber.email != registeredNumber.email) {
                                continue
                            }
                        }
                        // If storage has nothing for this number, the old entry stays; either way
                        // the scan stops at the first match.
                        val updatedNumber = ZangiEngine.getInstance().storageService.getContactNumber(registeredNumber.fullNumber, registeredNumber.email)
                        if (updatedNumber != null) {
                            view.zangiContact!!.removeContactNumberObject(contactNumber)
                            view.zangiContact!!.addContactNumberObject(updatedNumber)
                        }
                        break
                    }
                }
                mainThread(ContactListChangedCallback(this))
            } else {
                mainThread(ShowKeyPadCallback(this))
            }
        }
    }
}
