/*
 * Keeps a process-wide registry of MessageCalculation objects keyed by string, each holding a
 * mutable MessageCalculationStatus. Every map access locks syncObj. getCalculationObject also
 * locks a per-key object while it reads or builds the entry, so callers racing on the same key
 * share the one stored object.
 */
package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.sms.ZangiMessage

import java.util.HashMap

class MessageCalculation {
    var status: MessageCalculationStatus = MessageCalculationStatus()

    companion object {
        var syncObjects: HashMap<String, Any> = HashMap()
        private var syncObj = Object()
        private var calculationObjects: HashMap<String, MessageCalculation> = HashMap()

        fun addCalculationObject(key: String, calculation: MessageCalculation) {
            synchronized(syncObj) {
                calculationObjects[key] = calculation
            }
        }

        fun getCalculationObject(key: String, message: ZangiMessage? =  null, isCreate: Boolean = true): MessageCalculation? {
            var calculation: MessageCalculation? = null
            // The per-key lock is fetched or created under syncObj and is dropped from syncObjects
            // once the lookup ends.
            val syncObject = synchronized(syncObj) { syncObjects.getOrPut(key) { Object() } }

            synchronized(syncObject) {
                calculation = synchronized(syncObj) {
                    calculationObjects[key]
                }

                // Nothing is built when isCreate is false or message is null, so an unknown key
                // then yields null.
                if (calculation == null && isCreate && message != null) {
                    calculation = message.getCalculationObject()
                    // getOrPut keeps any entry stored meanwhile, for example by
                    // addCalculationObject, so the caller always gets the mapped object.
                    calculation = synchronized(syncObj) { calculationObjects.getOrPut(key) { calculation!! } }
                }
            }

            synchronized(syncObj) { syncObjects.remove(key) }

            return calculation
        }

        fun removeAll() {
            synchronized(syncObj) {
                calculationObjects.clear()
            }
        }

        fun removeCalculationObject(key: String) {
            synchronized(syncObj) {
                calculationObjects.remove(key)
            }
        }
    }
}
