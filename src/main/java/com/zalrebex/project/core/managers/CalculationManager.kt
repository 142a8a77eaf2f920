/*
 * Copies a message's incoming, edited, personal, time and status fields into the status object of
 * a MessageCalculation, changing that object in place.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.MessageCalculationStatus
import com.zalrebex.project.core.model.sms.ZangiMessage

object CalculationManager {

    fun getCalculationObject(calculation: MessageCalculation, message: ZangiMessage) {
        val statusObj = calculation.status
        statusObj.isIncoming = message.isIncoming
        statusObj.isEdited = message.isEdited
        statusObj.isPersonal = message.isPersonal
        statusObj.time = message.time
        setMessageStatus(message, statusObj)
    }

    /**
     * Called last by getCalculationObject. It can also be called alone to update only the status.
     */
    fun setMessageStatus(message: ZangiMessage, statusObj: MessageCalculationStatus) {
        statusObj.messageStatus = message.status
    }
}
