/*
 * Adapts a Kotlin lambda to View.OnClickListener, passing the clicked view straight through.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.view.View

internal class ViewClickListenerAdapter(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        function.invoke(v)
    }

}
