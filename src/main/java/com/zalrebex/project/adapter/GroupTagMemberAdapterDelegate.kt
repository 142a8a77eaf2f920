package com.zalrebex.project.adapter

/** A member was picked from the tag list. */
interface GroupTagMemberAdapterDelegate {
    fun didSelectItem(index: Int)
}
