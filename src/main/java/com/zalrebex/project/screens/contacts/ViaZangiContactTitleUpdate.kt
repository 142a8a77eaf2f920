/*
 * Sets the block row title to "unblock" or "block" depending on isBlockedNumbers. The check runs
 * on the calling thread, and setTitleText runs on the main thread. A null block layout leaves the
 * title unchanged.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.R
import com.zalrebex.project.core.utils.mainThread

internal class ViaZangiContactTitleUpdate(private val fragmentView: ContactInfoFragmentView) :
    () -> Unit {
    override fun invoke() {
        updateTitle()
    }

    private fun updateTitle() {
        if (fragmentView.isBlockedNumbers()) {
            mainThread {
                fragmentView.blockContactLayout?.let { fragmentView.setTitleText(it, R.string.unblock_contact) }
            }
        } else {
            mainThread {
                fragmentView.blockContactLayout?.let { fragmentView.setTitleText(it, R.string.block_contact) }
            }
        }
    }
}
