/*
 * Collects top-level helpers for views and numbers. They cover KB conversion, a lifecycle guard
 * before running a block, a one-time callback after the first real layout, dp/sp/px conversion
 * through ProjectUtils, and phone-number formatting of view text through ContactsManager. The file
 * also has linear interpolation and visibility shortcuts. The formatting setters also force
 * TEXT_DIRECTION_ANY_RTL on the view, and the EditText variant repositions the cursor after
 * reformatting.
 */
package com.zalrebex.project

import android.os.Build
import android.text.Editable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.utils.ProjectUtils

/**
 * Integer division truncates, so 1500 gives 1 and 1023 gives 0.
 */
fun toKb(i: Int): Int {
    return i / 1024
}

/**
 * Keeps fractions, so 1536.0 gives 1.5.
 */
fun toKb(d: Double): Double {
    return d / 1024
}

/**
 * The block runs only while the activity is not finishing and the fragment is added. Its result is
 * discarded.
 */
fun <R> FragmentActivity.isAlive(fragment: Fragment, block: (FragmentActivity) -> (R)) {
    if (isFinishing.not() && fragment.isAdded) {
        block(this)
    }
}

/**
 * Layout passes that report a zero width or height leave the listener in place. The first pass
 * with both sizes positive removes it and runs the block, so the block runs at most once.
 */
inline fun <T : View> T.afterMeasured(crossinline block: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                block()
            }
        }
    })
}

fun getDp(px: Int): Int {
    // Delegates to ProjectUtils.dpToPx. getSp, getPx and both Float overloads delegate the same
    // way to spToPx, pxToDp and dpToPx.
    return ProjectUtils.dpToPx(px)
}

fun getSp(px: Int): Int {
    return ProjectUtils.spToPx(px)
}

fun getPx(dp: Int): Int {
    return ProjectUtils.pxToDp(dp)
}

fun getDp(px: Float): Float {
    return ProjectUtils.dpToPx(px)
}

/**
 * The JvmName is needed because this extension and the top-level getDp(Int) would otherwise both
 * compile to a static getDp(int) in the same file class.
 */
@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

@JvmName("floatGetDp")
fun Float.getDp(): Float = getDp(this)

@JvmName("intGetPx")
fun Int.getPx(): Int = getPx(this)

val Int.dp: Int
    /**
     * The property getter would also compile to getDp(int), so it gets its own JvmName too.
     */
    @JvmName("intDp") get() = getDp(this)

val Float.dp: Float
    @JvmName("floatDp") get() = getDp(this)

fun getSp(px: Float): Float {
    return ProjectUtils.spToPx(px)
}

fun EditText.getTextWithoutDividerIfNeeded(): Editable {
    textDirection = View.TEXT_DIRECTION_ANY_RTL
    val number = ContactsManager.getAndReChangeNumberIfNeeded(this.text.toString())
    // Returns a new builder rather than the view's own Editable, so editing the result leaves the
    // view unchanged.
    return SpannableStringBuilder(number)
}

fun TextView.getTextWithoutDividerIfNeeded(): Editable {
    textDirection = View.TEXT_DIRECTION_ANY_RTL
    val number = ContactsManager.getAndReChangeNumberIfNeeded(this.text.toString())
    return SpannableStringBuilder(number)
}

fun EditText.setTextWithDividerIfNeeded(charSequence: CharSequence?, bufferType: TextView.BufferType?) {
    textDirection = View.TEXT_DIRECTION_ANY_RTL
    // A null argument becomes the string "null" before formatting.
    val text = ContactsManager.getAndChangeNumberIfNeeded(charSequence.toString())
    // Separator characters are stripped only from the ends of the text; separators in the middle
    // stay.
    this.setText(text?.trim { it == ContactsManager.LINE_STRING || it == ContactsManager.SPACE_STRING }, bufferType)
}

fun TextView.setTextWithDividerIfNeeded(charSequence: CharSequence?, bufferType: TextView.BufferType?) {
    textDirection = View.TEXT_DIRECTION_ANY_RTL
    // Unlike the EditText version, the result is neither trimmed nor compared with the current
    // text before it is set.
    this.setText(
            ContactsManager.getAndChangeNumberIfNeeded(charSequence.toString()),
            bufferType)
}

fun TextView.setTextWithDividerIfNeeded(charSequence: CharSequence?) {
    textDirection = View.TEXT_DIRECTION_ANY_RTL
    val number = ContactsManager.getAndChangeNumberIfNeeded(charSequence.toString())
    // Skips setText when the formatted text already matches, which avoids extra change events.
    if (this.text.toString() != number) {
        this.setText(number)
    }
}

fun EditText.setTextWithDividerIfNeeded(charSequence: CharSequence?) {
    // doesnt allow set text if the new one is same with old one
    textDirection = View.TEXT_DIRECTION_ANY_RTL

    val beforeCursor = this.selectionStart
    val charSequenseTemp = ContactsManager.getAndChangeNumberIfNeeded(charSequence.toString())
    val charSequenseNew = charSequenseTemp?.trim { it == ContactsManager.LINE_STRING || it == ContactsManager.SPACE_STRING }
    if (this.text.toString() != charSequenseNew) {
        val currentValue = this.text.toString()
        this.setText(charSequenseNew)
        if (this.text == null || charSequenseNew == null) {
            return
        }
        try {
            val lengthDiff = this.text.toString().length - currentValue.length

            // For example, with the cursor at 3, "123" becoming "12 3" gives a diff of 1 and a
            // cursor of 4. An unchanged length moves the cursor back one, so 5 becomes 4.
            val newCursor = beforeCursor + if (lengthDiff == 0) -1 else lengthDiff

            // The position is clamped to the text length. A negative position makes setSelection
            // throw, and that is logged and swallowed here.
            this.setSelection(Math.min(newCursor, this.text?.length!!))
        } catch (e: Exception) {
            Log.e("ReplaceTensEditText.TAG", e.message ?: "")

        }
    }

    // if the symbol before the cursor is a space or a line,
    // the cursor is moved -1 to stand right before it
    if (this.selectionStart > 0) {
        if (this.text.toString()[this.selectionStart - 1] == ContactsManager.SPACE_STRING || this.text.toString()[this.selectionStart - 1] == ContactsManager.LINE_STRING) {
            // Steps back only one character, even when several separators come before the cursor.
            this.setSelection(this.selectionStart - 1)
        }
    }

    if (this.selectionStart == 0) {
        // A cursor at the start jumps to the end; for empty text it stays at 0.
        this.setSelection(this.text.length)
    }
}

/**
 * Unclamped, so 10f.lerp(20f, 0.25f) gives 12.5 and a fraction of 2 gives 30.
 */
fun Float.lerp(value: Float, fraction: Float) = this + fraction * (value - this)

// The setters below intentionally do nothing.
fun Int.setDp(dp: Int){
}

fun Float.setSp(sp: Float){
}

fun Int.setSp(sp: Int){
}

fun Float.setDp(dp: Float){
}

fun Int.setPx( px: Int){
}

fun View.show(){
    visibility = View.VISIBLE

}
fun View.hidden(gone : Boolean){
    // Chooses only between GONE and VISIBLE, never INVISIBLE.
    if (gone)
        visibility = View.GONE
    else
        visibility = View.VISIBLE

}
fun View.hide(){
    visibility = View.GONE
}
fun View.isShow() : Boolean{
    return visibility == View.VISIBLE
}
fun View.isHide() : Boolean{
    // INVISIBLE counts as hidden, so exactly one of isShow and isHide is true. Both read only this
    // view's own flag, not its parents'.
    return visibility == View.GONE || visibility == View.INVISIBLE
}
