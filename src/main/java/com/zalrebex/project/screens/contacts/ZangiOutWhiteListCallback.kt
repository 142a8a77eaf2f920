/*
 * A callback run when the white-list request completes, which then calls the fragment's zangiOut.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.screens.WhiteListRequestCallBack

class ZangiOutWhiteListCallback internal constructor(private val parent: ZangiOutClickListener) : WhiteListRequestCallBack {
    override fun requestDone() {
        parent.fragment.zangiOut()
    }
}
