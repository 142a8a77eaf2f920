/*
 * Holds one row of a forwarding list: its id, a contact or conversation, a view type, a checkbox
 * flag and numbers. Rows with the same non-empty infoId compare equal, and all such rows share one
 * hash.
 */
package com.zalrebex.project.utils

class ForwardItemInfo(var infoId: String, var contact: com.zalrebex.project.core.model.contact.Contact?, var conversation: com.zalrebex.project.core.model.sms.Conversation?, var contentType: ViewType, var contentTypeName: String?, var checkBoxFlag: Boolean) {
    enum class ViewType(val x: Int) {
        FAVORITE_TYPE(0),
        CONTACT_TYPE(1),
        CHAT_TYPE(2),
        CREATE_CONTACT_TYPE(3),
        PERSONAL_TYPE(4),
        TITLE_TYPE(5),
        SEARCH_TYPE(6);

        /**
         * Lets a ViewType be looked up by its integer x.
         */
        companion object : EnumCompanion<Int, ViewType>(values().associateBy(ViewType::x))
    }

    var numbers = ArrayList<String>()

    override fun equals(other: Any?): Boolean {
        // The unchecked cast throws for null or any other type.
        val o = other as ForwardItemInfo
        if (o.infoId != "" &&  o.infoId == infoId) return true
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // A constant hash keeps rows matched by id in one bucket, consistent with equals.
        if (infoId != "") return 1234567
        return super.hashCode()
    }
}
