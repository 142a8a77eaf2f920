package com.zalrebex.project.emojies

import android.view.View
import android.widget.PopupWindow

/**
 * The popup that holds the skin tone picker above a pressed emoji.
 */
class EmojiPopupWindow(contentView: View, width: Int, height: Int) : PopupWindow(contentView, width, height)
