package com.zalrebex.project.core.utils

/** A view that shows the progress of a log upload. */
interface ILogView {
    fun setProgress(progress: String)
}
