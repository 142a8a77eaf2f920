/*
 * On API 23 and above, the exit goes through the fragment's white-list prompt and happens when
 * that prompt finishes. Older devices exit at once.
 */
package com.zalrebex.project.screens.contacts

import android.os.Build
import android.view.View

internal class ZangiOutClickListener(val fragment: ContactInfoFragmentView) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.showWhiteListPopUpIfNeeded(ZangiOutWhiteListCallback(this))
        } else {
            fragment.zangiOut()
        }
    }
}
