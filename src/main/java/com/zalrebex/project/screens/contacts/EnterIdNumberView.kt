/*
 * A single-row input for typing an ID number and saving it. The init block adds four children to
 * this FrameLayout in order: the edit field, a caption, a "save" label and a progress spinner that
 * starts hidden. Tapping save swaps the label for the spinner, builds a fresh InfoNumberModel from
 * the field's text and passes it to the delegate along with a callback. The callback brings the
 * label back, and clears the field if the save succeeded. The delegate is held weakly, so if it is
 * unset or has been collected, focus and save events are dropped and the spinner stays visible
 * after a save tap.
 */
package com.zalrebex.project.screens.contacts

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.getDp
import com.zalrebex.project.getTextWithoutDividerIfNeeded
import com.zalrebex.project.hide
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.show
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class EnterIdNumberView(context: Context) : FrameLayout(context) {

    /**
     * Every call through the delegate uses ?.get()?, so a null reference or a collected delegate
     * quietly skips the call.
     */
    var delegate: WeakReference<EnterInternalNumberViewDelegate>? = null
    lateinit var numberEditText: EditText
    private lateinit var internalNumberTextView: TextView
    lateinit var saveTextView: TextView
    /**
     * Assigned only in onSaveClick, so reading it before the first save throws
     * UninitializedPropertyAccessException.
     */
    lateinit var model: InfoNumberModel
    var saveProgress: ProgressBar? = null

    init {
        this.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // Must run before createNumberTypeTextView, which sets numberEditText.gravity; in the
        // other order the lateinit field would throw.
        createNumberTextView()
        createNumberTypeTextView()
        // The save label and the spinner share the END slot, and only one of them is visible at a
        // time.
        createMoreTextView()
        createSaveProgressBar()
    }

    private fun createMoreTextView() {
        saveTextView = TextView(context).apply {
            text = context?.getString(R.string.save)
            setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            // If the context lookup yields null, the side padding falls back to 0.
            val padding = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
            setPadding(padding, 12.getDp(), padding, 0)
            val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.END
            this.layoutParams = layoutParams
            setOnClickListener {
                onSaveClick()
            }
        }

        this.addView(saveTextView)
    }

    private fun createNumberTextView() {
        this.numberEditText = EditText(context).apply {
            textDirection = View.TEXT_DIRECTION_ANY_RTL
            id = R.id.info_number_item_number_text_view
            maxLines = 1
            setBackgroundResource(android.R.color.transparent)
            hint = context.getString(R.string.default_zangi_number_hint_text)
            setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            // When Constants.IS_CONTACTS_SEND_TO_SERVER is true the field accepts free text;
            // otherwise it uses the phone input type.
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                inputType = EditorInfo.TYPE_CLASS_TEXT
            } else {
                inputType = EditorInfo.TYPE_CLASS_PHONE
            }
            val textBox = LayoutParams(164.getDp(), LayoutParams.WRAP_CONTENT)
            layoutParams = textBox
            // Only gaining focus is reported to the delegate; losing focus is ignored.
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) delegate?.get()?.onInternalTextEditGotFocuse()
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Every edit re-applies the divider extension, the same one used by setText and by
                // the reset after a successful save.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    numberEditText.setTextWithDividerIfNeeded(s)
                }
            })
        }
        this.addView(numberEditText)
    }

    private fun createNumberTypeTextView() {
        this.internalNumberTextView = TextView(context).apply {
            id = R.id.info_number_item_number_type_text_view
            text = context?.getString(R.string.title_internal_number)
            setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)

            // The height is half the row, and the top margin is half the row plus 2 dp, so the
            // caption sits just below the vertical midpoint.
            val textBox = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, enterInternalNumberViewHeight / 2)
            textBox.setMargins(0, enterInternalNumberViewHeight / 2 + 2.getDp(), 0, 0)
            textBox.addRule(RelativeLayout.CENTER_VERTICAL)
            layoutParams = textBox
        }

        numberEditText.gravity = Gravity.CENTER_VERTICAL
        this.addView(internalNumberTextView)
    }

    private fun createSaveProgressBar() {
        saveProgress = ProgressBar(context).apply {
            val padding = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
            setPadding(padding, 12.getDp(), padding, 0)
            val layoutParams = LayoutParams(40.getDp(), 40.getDp())
            layoutParams.gravity = Gravity.END
            this.layoutParams = layoutParams
        }
        // Hidden at start so that only the save label shows until a save begins.
        saveProgress?.hide()

        this.addView(saveProgress)
    }

    private fun onSaveClick() {
        saveProgress?.show()
        saveTextView.hide()
        // A new instance is created on each tap, so the delegate never receives a model that this
        // view changes later.
        model = InfoNumberModel()
        // fullNumber and number both receive the same text with dividers removed.
        model.fullNumber = numberEditText.getTextWithoutDividerIfNeeded().toString()
        model.number = numberEditText.getTextWithoutDividerIfNeeded().toString()
        model.isInternal = true
        model.isIdNumber = true

        // The callback restores the label whatever the result; on false the typed text is kept so
        // the user can retry.
        delegate?.get()?.onIdNumberSaveClick(model) {
            saveProgress?.hide()
            saveTextView.show()
            if (it) {
                numberEditText.setTextWithDividerIfNeeded("")
            }
        }
    }

    fun getText(): String {
        return numberEditText.getTextWithoutDividerIfNeeded().toString()
    }

    /**
     * Returns false without asking for focus when the field is disabled; otherwise returns the
     * result of requestFocus.
     */
    fun getFocus(): Boolean {
        return if (numberEditText.isEnabled) {
            numberEditText.requestFocus()
        } else {
            false
        }
    }

    fun isEnabled(isEnabled: Boolean) {
        numberEditText.isEnabled = isEnabled
    }

    fun resset() {
        // Clears the field with setText directly instead of the divider extension, though the text
        // watcher still runs on the change.
        numberEditText.setText(null)
    }

    fun setText(text: String) {
        numberEditText.setTextWithDividerIfNeeded(text)
    }

    companion object {
        /**
         * Computed once when the companion object initialises, and shared by every instance for
         * laying out the caption.
         */
        val enterInternalNumberViewHeight = 70.getDp()
    }


    interface EnterInternalNumberViewDelegate {
        fun onIdNumberSaveClick(model: InfoNumberModel, callback: (Boolean) -> Unit)
        fun onInternalTextEditGotFocuse()
    }
}
