package com.zalrebex.project.interfaces

/** The search shared by the tabs of the shared media screen. */
interface SharedMediaTabsSearchListener {
    fun getCurrentFragmentTag(): String
    fun changeSearchMode(searchMode: Boolean)
    fun getSearchMode(): Boolean
    fun setSearchText(text: String?)
    fun getSearchText(): String?
}
