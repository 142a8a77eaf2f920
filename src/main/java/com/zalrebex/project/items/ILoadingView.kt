package com.zalrebex.project.items

/** A row that shows a spinner while its action (an invite, say) runs. */
interface ILoadingView {
    fun startAnimation()
    fun stopAnimation()
}
