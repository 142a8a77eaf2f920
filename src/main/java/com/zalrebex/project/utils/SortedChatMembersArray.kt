/*
 * Orders chat members for display: members whose JID contains the configured username come first,
 * then names without "+" before names with it, then numeric-looking names after other names, and
 * the rest case-insensitively. compare checks these rules in that order, and the first rule that
 * separates the two members decides the result.
 */
package com.zalrebex.project.utils

import com.zalrebex.project.Engine
import com.zalrebex.project.core.model.sms.ChatMember

import java.util.Comparator
import java.util.regex.Pattern

class SortedChatMembersArray: Comparator<ChatMember> {


    val username = Engine.getInstance().configurationService.getString(
            "IDENTITY_USERNAME." + "com.zalrebex.zangi.core.c.b", "")

    /**
     * Matches an optional sign, digits and an optional decimal part, such as "12", "-3" or
     * "+374.5"; matches() requires the whole name to fit.
     */
    val regexNumber = "[-+]?\\d*\\.?\\d+"


    var patternsNumber: Pattern = Pattern.compile(regexNumber)


    private fun isNumber(string: String): Boolean {
        val cousreMatcher = patternsNumber.matcher(string)
        return cousreMatcher.matches()
    }

    override fun compare(member1: ChatMember, member2: ChatMember): Int {
        if (member2.memberJid.contains(username) && !member1.memberJid.contains(username)) {
            return 1;
        }
        if (member1.memberJid.contains(username) && !member2.memberJid.contains(username)) {
            return -1;
        }
        // A name containing "+" sorts after one without it, so "+374 55" goes after "Anna".
        if (member2.displayName.contains("+") && !member1.displayName.contains("+")) {
            return -1
        }
        if (member1.displayName.contains("+") && !member2.displayName.contains("+")) {
            return 1
        }
        // For two numeric names only the first characters are compared, so "19" and "123" compare
        // equal.
        if (isNumber(member2.displayName)) {
            return if (isNumber(member1.displayName)) {
                member1.displayName[0].compareTo(member2.displayName[0])
            } else {
                -1
            }
        }
        // member2 is not numeric at this point, so a true result means member1 is numeric and goes
        // after member2.
        if (isThereAnyNumber(member1.displayName, member2.displayName)) {
            if (isNumber(member1.displayName)) {
                return 1
            } else {
                return -1
            }
        }

        return member1.displayName.uppercase().compareTo(member2.displayName.uppercase())
    }

    private fun isThereAnyNumber(str1: String, str2: String): Boolean {
        return isNumber(str1) || isNumber(str2)
    }

}
