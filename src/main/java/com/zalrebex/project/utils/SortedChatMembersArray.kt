package com.zalrebex.project.utils

import com.zalrebex.project.Engine
import com.zalrebex.project.core.model.sms.ChatMember

import java.util.Comparator
import java.util.regex.Pattern

/**
 * Orders chat members: the current user first, then other names by case-insensitive comparison,
 * then purely numeric names, and names containing "+" last.
 */
class SortedChatMembersArray: Comparator<ChatMember> {


    /**
     * Read once, when the comparator is created.
     */
    val username = Engine.getInstance().configurationService.getString(
            "IDENTITY_USERNAME." + "com.zalrebex.zangi.core.c.b", "")

    /**
     * Matches a whole optionally signed integer or decimal, such as "-12", "+3.5" or ".5".
     */
    val regexNumber = "[-+]?\\d*\\.?\\d+"


    var patternsNumber: Pattern = Pattern.compile(regexNumber)


    private fun isNumber(string: String): Boolean {
        val cousreMatcher = patternsNumber.matcher(string)
        return cousreMatcher.matches()
    }

    override fun compare(str1: ChatMember, str2: ChatMember): Int {
        if (str2.memberJid.contains(username) && !str1.memberJid.contains(username)) {
            return 1;
        }
        if (str1.memberJid.contains(username) && !str2.memberJid.contains(username)) {
            return -1;
        }
        if (str2.displayName.contains("+") && !str1.displayName.contains("+")) {
            return -1
        }
        if (str1.displayName.contains("+") && !str2.displayName.contains("+")) {
            return 1
        }
        // Two numeric names are ordered only by their first characters.
        if (isNumber(str2.displayName)) {
            return if (isNumber(str1.displayName)) {
                str1.displayName[0].compareTo(str2.displayName[0])
            } else {
                -1
            }
        }
        if (isThereAnyNumber(str1.displayName, str2.displayName)) {
            if (isNumber(str1.displayName)) {
                return 1
            } else {
                return -1
            }
        }

        return str1.displayName.uppercase().compareTo(str2.displayName.uppercase())
    }

    private fun isThereAnyNumber(str1: String, str2: String): Boolean {
        return isNumber(str1) || isNumber(str2)
    }

}
