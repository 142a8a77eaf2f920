package com.zalrebex.project.interfaces

import android.view.View

/** A tap on a message text, with the link under the finger (empty when none). */
interface LinkMovementMethodClickListener {
    fun OnClickListener(mainView: View, link: String, position: Int)
}
