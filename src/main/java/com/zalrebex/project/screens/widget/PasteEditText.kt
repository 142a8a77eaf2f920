/*
 * An edit text that reports pastes, IME pre-key events and cancelled long presses to one
 * OnCutCopyPasteListener, and cursor moves to a weakly held delegate. It also keeps the last added
 * TextWatcher so notFireTextChanged can detach it for one change. An internal watcher registered
 * at construction reattaches it. Typing can be turned off and on by swapping the key listener.
 */
package com.zalrebex.project.screens.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.KeyListener
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

import java.lang.ref.WeakReference

class PasteEditText(context: Context) : AppCompatEditText(context) {
    private var mOnCutCopyPasteListener: OnCutCopyPasteListener? = null
    private var count = 0

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The paste runs first, so the listener sees the text already inserted.
        val consumed = super.onTextContextMenuItem(id)
        if (id == android.R.id.paste) {
            onPaste()
        }
        return consumed
    }

    private fun onPaste() {
        val list = mOnCutCopyPasteListener
        list?.onPaste()
    }

    override fun cancelLongPress() {
        // The first call only sets count to 1. Count then stays 1, so every later call asks the
        // listener to save the draft text.
        if (count == 1) {
            val listener = mOnCutCopyPasteListener
            listener?.saveIncompleteAndDraftText()
            count = 0
        }
        count = 1
        super.cancelLongPress()
    }

    fun editTextPasteListenerHelper(listener: OnCutCopyPasteListener) {
        mOnCutCopyPasteListener = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        if (delegate != null) {
            // A collected delegate yields null, and the call is skipped.
            delegate!!.get()?.cursorIsMoved()
        }
    }

    fun enableInput(enable: Boolean) {
        keyListener = if (enable) keyDelegate else null
    }

    private var watcher: TextWatcher? = null

    override fun addTextChangedListener(watcher: TextWatcher?) {
        super.addTextChangedListener(watcher)
        // Only the most recent watcher is kept, so notFireTextChanged detaches and reattaches only
        // that one.
        this.watcher = watcher
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
    }

    // Clearing the flag runs its setter, which reattaches the watcher, so suppression covers
    // exactly one text change. It is cleared once the after-change callbacks have started.
    private val suppressResetWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (notFireTextChanged) {
                notFireTextChanged = false
            }
        }
    }

    init {
        // Calls super so this internal watcher is not stored in watcher and is never removed by
        // notFireTextChanged.
        super.addTextChangedListener(suppressResetWatcher)
    }

    var notFireTextChanged = false
        set(value) {
            field = value
            if (value) {
                removeTextChangedListener(watcher)
            } else {
                // Setting false always reattaches the stored watcher through the override above.
                this.addTextChangedListener(watcher)
            }
        }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (mOnCutCopyPasteListener != null) {
            mOnCutCopyPasteListener!!.onKeyPreIme(keyCode, event)
        }
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Captures the key listener present at construction, so enableInput(true) can restore it after
     * enableInput(false) has set it to null.
     */
    var keyDelegate: KeyListener? = keyListener

    var delegate: WeakReference<PasteEditTextDelegate>? = null

    interface PasteEditTextDelegate {
        fun cursorIsMoved()
    }

    interface OnCutCopyPasteListener {
        fun onPaste()
        fun saveIncompleteAndDraftText()
        fun onKeyPreIme(keyCode: Int, event: KeyEvent?)
    }
}
