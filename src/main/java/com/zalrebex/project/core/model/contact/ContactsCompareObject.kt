/*
 * Builds a comparison snapshot of a Contact (its names, deleted flag and copies of its numbers)
 * and defines equality between two snapshots. Equality first requires matching names and deleted
 * flag. It then checks that every non-ID number in the longer list has a counterpart in the other
 * list under a loose match. A loose match is exact text, or the same digits after dropping a
 * leading zero from one side. Mismatches are logged with the differing values before returning
 * false.
 */
package com.zalrebex.project.core.model.contact

import com.zalrebex.project.core.utils.Log

private const val TAG = "ContactsCompareObject"

/**
 * contact must not be null; the init block reads its names safely but then dereferences it with
 * !!.
 */
class ContactsCompareObject(contact: Contact?) {
    var numbers: ArrayList<CompareNumber> = ArrayList()
    var firstName: String? = null
    var lastName: String? = null
    var isDeleteObject: Boolean = false

    init {
        this.firstName = contact?.firstName
        this.lastName = contact?.lastName
        this.isDeleteObject = contact?.isDeletedObject ?: false
        if (contact!!.contactNumbers.size > 0) {
            for (num in contact.contactNumbers) {
                val numForCompare = CompareNumber()
                numForCompare.fullNumber = num.fullNumber
                numForCompare.number = num.number
                // Numbers without a label are stored as "mobile".
                numForCompare.label = num.label ?: "mobile"
                numForCompare.isIdNumber = num.isIdNumber
                numbers.add(numForCompare)
            }
        }
    }

    /**
     * Drops firstNumber's first character and tests whether secondNumber ends with the rest; for
     * example, "0912345" and "374912345" match via "912345".
     */
    private fun deleteZeroAndCheckTheSame(firstNumber: String, secondNumber: String): Boolean {
        val number = firstNumber.substring(1)
        return secondNumber.endsWith(number)
    }

    /**
     * Keeps numbers that are not ID numbers and have a non-empty fullNumber or email.
     */
    private fun getNumbersWithOutIdNumbers(): List<CompareNumber> {
        val list = ArrayList<CompareNumber>()
        for (num in numbers) {
            if (!num.isIdNumber && ((num.fullNumber != null && num.fullNumber != "") || (num.email != null && num.email != ""))) {
                list.add(num)
            }
        }
        return list
    }

    private fun isTheSame(firstNumber: String?, secondNumber: String?): Boolean {
        // Null or empty on either side never matches, so two missing emails do not count as equal.
        if (firstNumber == null || firstNumber == "" || secondNumber == null || secondNumber == "") {
            return false
        }

        if (firstNumber == secondNumber) {
            return true
        }

        // The zero check runs in both directions, so it does not matter which argument holds the
        // zero-prefixed form.
        if (firstNumber.startsWith("0")) {
            if (deleteZeroAndCheckTheSame(firstNumber, secondNumber))
                return true
        }

        if (secondNumber.startsWith("0")) {
            if (deleteZeroAndCheckTheSame(secondNumber, firstNumber))
                return true
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        val m = other as ContactsCompareObject
        if (m.firstName != firstName) {
            Log.i(TAG, "compare -> firstName m -> ${m.firstName} != self $firstName")
            return false
        }
        if (m.lastName != lastName) {
            Log.i(TAG, "compare -> lastName m -> ${m.lastName} != self $lastName")
            return false
        }
        if (m.isDeleteObject != isDeleteObject) {
            Log.i(TAG, "compare -> isDeleteObject m -> ${m.isDeleteObject} != self $isDeleteObject")
            return false
        }

        val listToCompare: List<CompareNumber>
        val objListForCompare: List<CompareNumber>
        // Walking the longer list means an extra number on either side gets looked up in the other
        // list; with equal sizes, this object's list is walked.
        if (m.numbers.size > this.numbers.size) {
            listToCompare = m.numbers
            objListForCompare = this.numbers
        } else {
            listToCompare = this.numbers
            objListForCompare = m.numbers
        }
        for (num in listToCompare) {
            if (num.isIdNumber)
                continue
            // A number matches if its number, email or fullNumber loosely equals the same field of
            // any entry in the other list.
            val isHaveNum = objListForCompare.any { isTheSame(it.number, num.number) || isTheSame(it.email, num.email) || isTheSame(it.fullNumber, num.fullNumber) }


            if (!isHaveNum) {
                // Logs every fullNumber of this object against the missing one before the mismatch
                // is reported.
                for (mNum in this.numbers) {
                    Log.i(TAG, "compare -> m.numbers m -> number ${mNum.fullNumber} != self ${num.fullNumber}")
                }
                if (num.isIdNumber) {
                    val localNum = m.getNumbersWithOutIdNumbers().size
                    val serverNum = getNumbersWithOutIdNumbers().size
                    if (localNum != serverNum) {
                        Log.i(TAG, "compare -> numbers m -> ${m.firstName} numbers ${m.numbers.size} != ${this.numbers.size}")
                        return false
                    }
                } else {
                    return false
                }
            }
        }
        return true
    }
}
