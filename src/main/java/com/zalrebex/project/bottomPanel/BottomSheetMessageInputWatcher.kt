/*
 * Text watcher for the bottom sheet's message input that keeps the sheet's state in step with each
 * edit. After each change it replaces emoji unless text was removed, and it routes the text either
 * to the gif search or to the normal draft. It also sets the smile button's tag and hides the send
 * button when the input is empty. It starts background link detection on non-empty text and
 * notifies the group tag chooser. The sheet's lastText, isTouchEmoji and mTimer fields carry state
 * between calls.
 */
package com.zalrebex.project.bottomPanel

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThreadNormal
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.project.voice.managers.VoiceManager

internal class BottomSheetMessageInputWatcher(private val sheet: BottomSheet) : TextWatcher {
    private val TAG = "BottomSheet"

    override fun afterTextChanged(editable: Editable?) {
        // True when the text got shorter, e.g. lastText "abc" and editable "ab", so emoji
        // replacement is skipped for deletions.
        val isRemoveText = (editable != null) && (sheet.lastText.length > editable.length)
        if (sheet.lastText.toString() != editable?.toString()) {
            sheet.lastText = editable.toString()
            // An edit flagged by isTouchEmoji skips emoji replacement once and clears the flag.
            if (!sheet.isTouchEmoji) {
                if (!isRemoveText) {
                    Emoji.replaceEmoji(editable, sheet.messageInputFontMetrics, ProjectUtils.dpToPx(25), false)
                }
            } else {
                sheet.isTouchEmoji = false
            }
        }
        sheet.pastedText = editable.toString()
        if (sheet.fireAfterChange) {
            sheet.messageInputAfterTextChanged(editable)
        }

        val chatSmilesView = sheet.chatSmilesView
        val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState

        // Gif search mode needs both the GIF bottom bar state and the gif hint. With the 500 ms
        // timer built by BottomSheetTimerRunnable, cancelling and restarting means the gif list
        // refreshes only after typing pauses for 500 ms.
        if (bottomBarState == BottomBar.BottomBarState.GIF && sheet.messageInput?.hint == sheet.messageInputHintForGif) {
            sheet.messageInputTextForGifs = editable.toString()
            // Restart the delay before the gif search is refreshed
            sheet.mTimer?.cancel()
            sheet.mTimer?.start()
            // Tag choice: CLEAR if there is text, else SMILE when the keyboard is open, else
            // KEYBOARD.
            if (!TextUtils.isEmpty(sheet.pastedText)) {
                sheet.smileButton.tag = SmileTag.CLEAR
            } else if (sheet.keyboardIsOpen) {
                sheet.smileButton.tag = SmileTag.SMILE
            } else {
                sheet.smileButton.tag = SmileTag.KEYBOARD
            }
        } else {
            val chatSmilesView = sheet.chatSmilesView
            // Outside gif search the tag is SMILE when the keyboard is open, no smiles view
            // exists, or its visibility differs from the sheet's, and KEYBOARD otherwise.
            if (sheet.keyboardIsOpen || chatSmilesView == null || chatSmilesView.visibility != sheet.visibility) {
                sheet.smileButton.tag = SmileTag.SMILE
            } else {
                sheet.smileButton.tag = SmileTag.KEYBOARD
            }
        }

        // Empty text outside the GIF state, and not in SMS or edit mode, swaps the send button for
        // the voice controls.
        if (TextUtils.isEmpty(sheet.pastedText)) {
            if (sheet.chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF
                    && !sheet.isOutgoingSMS && !sheet.isEditMode)
            {
                sheet.changeSendButtonVisability(false)
                sheet.changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().isHidden = false
            }
        }

        if(!TextUtils.isEmpty(sheet.pastedText)) {
            // Look for links in the entered text off the main thread
            asyncThreadNormal {
                try {
                    UrlDetectManager.detectAndGetUrl(sheet.context, editable.toString(), null, true)
                } catch (ex: Exception) {
                    Log.e(TAG, "crash")
                }
            }
        }

        if (sheet.canTagGroup()) {
            // The chooser is looked up by the current conversation, and nothing happens when there
            // is no conversation or no entry for it.
            val viewController = sheet.conversation?.let { GroupMemberTagChooseViewController.map[it] }
            viewController?.textChanged()
        }
        sheet.requestLayout()
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        sheet.messageInputBeforeTextChanged(sequence, count, after)
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // A change with zero start, removed and added counts is ignored.
        if (start == 0 && before == 0 && count == 0) {
            return
        }
        sheet.messageInput?.maxLines = 5
        val chatSmilesView = sheet.chatSmilesView
        // In the GIF state the typed text is a search query, so it is not stored as the draft.
        if (chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF) {
            sheet.draftText = sequence.toString()
        }
        sheet.messageInputOnTextChanged(sequence)
    }
}
