package com.zalrebex.project.ui.custom

/** A progress view of a chat cell, found by the id of what it shows the progress of. */
interface IConversationCellProgressModel {
    val progressViewId: String
    var progress: Float
}
