/*
 * Builds one contact-number row in code and binds an InfoNumberModel to it. The row is a
 * fixed-height vertical LinearLayout holding a RelativeLayout, which holds a main column. The
 * column's top row has the number EditText and a frame for the edit button and progress bar. Its
 * bottom row has the number type label, a badge and a status label. configureItem fills these
 * views from the model. The edit button switches between a read-only mode and an editing mode, and
 * saving sends the model to the delegate, whose callback commits or rolls back the number. Clicks
 * reach the delegate through a WeakReference, so events are dropped once it is gone.
 */
package com.zalrebex.project.items

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.getDp
import com.zalrebex.project.getTextWithoutDividerIfNeeded
import com.zalrebex.project.hide
import com.zalrebex.project.hidden
import com.zalrebex.project.screens.contacts.InfoNumberModel
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.show
import java.lang.ref.WeakReference

/**
 * The init block builds the whole view tree, so every lateinit view exists after construction
 * except the lazily created edit button and progress bar.
 */
class InfoNumberItem(context: Context) : LinearLayout(context) {

    private lateinit var generalLayout: RelativeLayout
    private lateinit var mainLayout: LinearLayout
    private lateinit var topL: FrameLayout
    private lateinit var bottomL: RelativeLayout
    private lateinit var numberTextView: EditText
    private lateinit var internalTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var editButtonAndProgressLayout: FrameLayout
    /**
     * Created on first call to getEditedButton; its tag holds the current mode.
     */
    private var _editedButton: TextView? = null
    private var _progressBar: ProgressBar? = null
    internal lateinit var moreLayout: LinearLayout
    private lateinit var moreTextView: TextView
    private lateinit var numberTypeTextView: TextView
    /**
     * configureItem sets this to the bound model, and the save path requires it to be non-null.
     */
    var itemSource: InfoNumberModel? = null
    var delegate: WeakReference<InfoNumberItemDelegate>? = null

    interface InfoNumberItemDelegate {
        fun onItemClicked(item: InfoNumberItem, view: View)
        fun onItemLongClicked(item: InfoNumberItem)
        fun onMoreItemClicked(item: InfoNumberItem)
        fun onIdNumberSaveClick(model: InfoNumberModel, onResult: ((Boolean) -> Unit))
        fun onEditModeStart()
        fun onEditModeEnd()
    }

    init {
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        isClickable = true
        orientation = VERTICAL
        // Each row is a fixed 60 dp tall, so the two inner rows (27 dp and 32 dp) must fit inside
        // it.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDp(60)).apply {
            gravity = Gravity.CENTER
        }
        setOnClickListener {
            delegate?.get()?.onItemClicked(this, it)
        }
        setOnLongClickListener {
            delegate?.get()?.onItemLongClicked(this)
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return@setOnLongClickListener true
        }
        createGeneralLayout()
    }

    private fun changeToIdNormalMode() {
        getEditedButton().text = context?.getString(R.string.edit)
        // Tag 0 marks the normal mode, 1 the save mode
        getEditedButton().tag = 0
        // Disabling the field makes the number read-only until save mode is entered again.
        numberTextView.isEnabled = false
        hideSoftKeyPad(numberTextView)
    }

    private fun changeToIdSaveMode() {
        getEditedButton().text = context?.getString(R.string.save)
        getEditedButton().tag = 1
        numberTextView.isEnabled = true
        // Moves the cursor to the end of the text, or to 0 if the field is empty.
        numberTextView.setSelection(numberTextView.text?.length ?: 0)
        showKeyPad(numberTextView, true)
    }

    /**
     * The three bottom-row views must be created in this order, because each one's layout rule
     * refers to the id of the view created before it.
     */
    private fun createBottomL() {
        bottomL = RelativeLayout(context)
        bottomL.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getDp(32))
        createNumberTypeTextView()
        createInternalTextView()
        createStatusTextView()
        mainLayout.addView(bottomL)
    }

    private fun createEditButtonAndProgressLayout() {
        editButtonAndProgressLayout = FrameLayout(context)
        // The 27 dp height matches the number field's height, so the button lines up with the
        // text.
        val fLP = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, getDp(27))
        fLP.gravity = Gravity.END
        editButtonAndProgressLayout.layoutParams = fLP
        topL.addView(editButtonAndProgressLayout)
    }

    private fun createEditedButton() {
        _editedButton = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            text = context?.getString(R.string.edit)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            tag = 0
            setOnClickListener {
                onEditButtonClick()
            }
        }
        editButtonAndProgressLayout.addView(_editedButton!!)
    }

    /**
     * Builds the view tree from the outside in: main layout, then top row, then bottom row, and
     * only then adds the finished RelativeLayout to this row.
     */
    private fun createGeneralLayout() {
        generalLayout = RelativeLayout(context)
        val relativeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeLayoutParams.topMargin = getDp(6)
        relativeLayoutParams.bottomMargin = getDp(6)
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        generalLayout.layoutParams = relativeLayoutParams
        createMainLayout()
        addView(generalLayout)
    }

    private fun createInternalTextView() {
        internalTextView = TextView(context).apply {
            id = R.id.info_number_item_internal_text_view
            setBackgroundResource(R.drawable.zangi_number_icon_grey)
            setPadding(getDp(9), 0, getDp(9), getDp(1))
            text = context?.getString(R.string.titel_zangi_lowCase)
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
        }
        val relativeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getDp(14))
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        // The badge is placed after the number type label, so numberTypeTextView must already
        // exist and have its id set.
        val numberTypetextViewId = numberTypeTextView.id
        // END_OF and marginStart exist only from API 17 (JELLY_BEAN_MR1); older versions fall back
        // to RIGHT_OF and leftMargin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeLayoutParams.addRule(RelativeLayout.END_OF, numberTypetextViewId)
        } else {
            relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, numberTypetextViewId)
        }
        val marginStart = getDp(9)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            relativeLayoutParams.marginStart = marginStart
        } else {
            relativeLayoutParams.leftMargin = marginStart
        }
        internalTextView.layoutParams = relativeLayoutParams
        bottomL.addView(internalTextView)
    }

    private fun createMainLayout() {
        mainLayout = LinearLayout(context).apply {
            id = R.id.info_number_item_main_layout
            orientation = VERTICAL
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        }
        createTopL()
        createBottomL()
        generalLayout.addView(mainLayout)
    }

    private fun createMoreLayout() {
        moreLayout = LinearLayout(context).apply {
            id = R.id.info_number_item_more_layout
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
            isClickable = true
            minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.sub_title_height) ?: 0
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                val leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginStart = leftMargin
                } else {
                    this.leftMargin = leftMargin
                }
                this.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
            }
            setOnClickListener {
                delegate?.get()?.onMoreItemClicked(this@InfoNumberItem)
            }
        }
        createMoreTextView()
        generalLayout.addView(moreLayout)
    }

    private fun createMoreTextView() {
        moreTextView = TextView(context)
        moreTextView.run {
            text = context?.getString(R.string.rates_title)
            setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            val padding: Int = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
            this.setPadding(padding, 0, padding, 0)
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
        moreLayout.addView(moreTextView)
    }

    private fun createNumberTextView() {
            numberTextView = EditText(context)
            numberTextView.run {
                hint = "number"
                // A hint is set but drawn fully transparent, so it never shows.
                setHintTextColor(Color.TRANSPARENT)
                id = R.id.info_number_item_number_text_view
                maxLines = 1
                setBackgroundResource(android.R.color.transparent)
                setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                setTextIsSelectable(true)
                layoutParams = FrameLayout.LayoutParams(getDp(164), getDp(27))
                gravity = Gravity.CENTER_VERTICAL
                inputType = InputType.TYPE_CLASS_PHONE
                // The earlier TYPE_CLASS_PHONE is always replaced here: free text when
                // IS_CONTACTS_SEND_TO_SERVER is on, otherwise a phone keypad.
                if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                    inputType = InputType.TYPE_CLASS_TEXT
                } else {
                    inputType = InputType.TYPE_CLASS_PHONE
                }
                setPadding(0, 0, 0, 0)
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {}

                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

                    // Each edit is passed to onTextChange, which rewrites the whole field through
                    // setTextWithDividerIfNeeded.
                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                        this@InfoNumberItem.onTextChange(text, start, before, count)
                    }
                })
            }
            topL.addView(numberTextView)
    }

    private fun createNumberTypeTextView() {
        numberTypeTextView = TextView(context)
        numberTypeTextView.run {
            id = R.id.info_number_item_number_type_text_view
            text = context?.getString(R.string.title_mobile)
            setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            this.layoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
        }
        // This reaches into numberTextView, so createTopL must run before createBottomL or the
        // lateinit access throws. The field also starts disabled here.
        numberTextView.gravity = Gravity.CENTER_VERTICAL
        numberTextView.isEnabled = false
        bottomL.addView(numberTypeTextView)
    }

    private fun createProgressBar() {
        _progressBar = ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(getDp(24), getDp(24)).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            // Hidden until a save is in progress, when onEditButtonClick swaps it with the edit
            // button.
            visibility = View.GONE
        }
        editButtonAndProgressLayout.addView(_progressBar!!)
    }

    private fun createStatusTextView() {
        statusTextView = TextView(context).apply {
            id = R.id.info_number_item_status_text_view
            text = context?.getString(R.string.online)
            setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            val relativeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // On API 17 and above both marginStart and leftMargin get the same value; older
            // versions get only leftMargin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeLayoutParams.marginStart = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
            }
            relativeLayoutParams.leftMargin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
            layoutParams = relativeLayoutParams
        }
        val layoutParams = statusTextView.layoutParams as RelativeLayout.LayoutParams
        val internalTextViewId = internalTextView.id
        // The status label sits after the badge, so internalTextView must already have its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.END_OF, internalTextViewId)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, internalTextViewId)
        }
        bottomL.addView(statusTextView)
    }

    private fun createTopL() {
        topL = FrameLayout(context)
        topL.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        createNumberTextView()
        createEditButtonAndProgressLayout()
        mainLayout.addView(topL)
    }

    /**
     * Creates the button on first use. That is only valid after init, because it is added to
     * editButtonAndProgressLayout.
     */
    private fun getEditedButton(): TextView {
        if (_editedButton === null) {
            createEditedButton()
        }
        return _editedButton!!
    }

    /**
     * Same lazy pattern as getEditedButton; the bar starts GONE.
     */
    private fun getProgressBar(): ProgressBar {
        if (_progressBar === null) {
            createProgressBar()
        }
        return _progressBar!!
    }

    /**
     * Does nothing unless the field has focus. The context must be an Activity, or the cast
     * throws; the window token comes from that Activity's focused view.
     */
    private fun hideSoftKeyPad(et: EditText) {
        if (et.isFocused) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow((context as Activity).currentFocus?.windowToken, 0)
        }
    }

    /**
     * Tag 0 starts editing. Any other tag means save: the button is swapped for the progress bar
     * and the new number goes to the delegate.
     */
    private fun onEditButtonClick() {
        // The tag is boxed, so this compares by equals: the Int 0 matches the stored 0, and 1 goes
        // to the save branch.
        if (getEditedButton().tag == 0) {
            delegate?.get()?.onEditModeStart()
            changeToIdSaveMode()
        } else {
            getEditedButton().visibility = View.GONE
            getProgressBar().visibility = View.VISIBLE
            // Keeps the previous number so a failed save can restore it.
            this.itemSource?.oldFullNumber = this.itemSource?.fullNumber
            // Stores the number with the display dividers removed, not the formatted text.
            this.itemSource?.fullNumber = numberTextView.getTextWithoutDividerIfNeeded().toString() ?: ""
            // itemSource must be non-null here, so configureItem has to have been called before
            // the user can save.
            this.delegate?.get()?.onIdNumberSaveClick(itemSource!!, {isSuccess ->
                getEditedButton().visibility = View.VISIBLE
                getProgressBar().visibility = View.GONE
                // On failure the model goes back to the old number and the row stays in save mode
                // so the user can retry. On success it returns to read-only mode and the delegate
                // is told editing has ended.
                if (!isSuccess) {
                    this.itemSource?.fullNumber = this.itemSource?.oldFullNumber
                } else {
                    changeToIdNormalMode()
                    delegate?.get()?.onEditModeEnd()
                }
                // Cleared on both outcomes, so oldFullNumber is only non-null while a save is
                // pending.
                this.itemSource?.oldFullNumber = null
            })
        }
    }

    /**
     * configureItem sets itemSource to model before calling this, so both refer to the same object
     * here. There are three outcomes: for a contact with an e-mail and display-email off, the full
     * number is shown; for a contact with an e-mail otherwise, the e-mail is shown; in every other
     * case the number is shown.
     */
    private fun setNumber(model: InfoNumberModel) {
        if (model.contactNumber == null) {
            return
        }
        // Requires a non-empty fullNumber. For example, an e-mail contact with an empty fullNumber
        // falls through to the branch that shows the e-mail.
        if (this.itemSource?.contactNumber != null && this.itemSource?.contactNumber!!.isHaveEmail && model.contactNumber?.fullNumber != null && model.contactNumber?.fullNumber != "" && !Constants.IS_DISPLAY_EMAIL_TURN_ON) {
            numberTextView.setTextWithDividerIfNeeded(ContactsManager.getNumberWithPlusIfNeeded(
                model.contactNumber!!.fullNumber,
                model.contactNumber?.isZangi == 1 &&  !Constants.IS_DISPLAY_EMAIL_TURN_ON
            ))
        } else if (this.itemSource?.contactNumber != null && this.itemSource?.contactNumber!!.isHaveEmail){
            numberTextView.setText(model.contactNumber!!.email)
        } else {
            numberTextView.setTextWithDividerIfNeeded(model.contactNumber!!.number)
            // This setText replaces the text from the line above, and it also goes through the
            // text watcher, which applies the divider formatting again.
            numberTextView.setText(ContactsManager.getAndChangeNumberIfNeeded(model.contactNumber!!.number))
        }
    }

    /**
     * A null status hides the label. Any other text is shown, in blue when it equals the localized
     * "online" string and grey otherwise.
     */
    private fun setStatus(status: String?) {
        if (status == null) {
            statusTextView.hide()
            return
        }
        if (status == context.resources.getString(R.string.online)) {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        } else {
            statusTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
        }
        statusTextView.show()
        statusTextView.text = status
    }

    /**
     * Asks for the keyboard at once, then again after 100 ms through ShowKeyPadRunnable, which can
     * also request focus and put the cursor at the end.
     */
    private fun showKeyPad(view: View?, requestFocus: Boolean) {
        if (null == view) {
            return
        }
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed(ShowKeyPadRunnable(requestFocus, view, imm), 100)
        imm.showSoftInput(view, 0)
    }

    /**
     * Can be called again on the same row; each branch below sets text, sizes and visibility
     * explicitly, so values from an earlier model are overwritten.
     */
    fun configureItem(item: InfoNumberModel) {
        // Must be assigned before setNumber, which reads itemSource to decide what to show.
        itemSource = item
        setNumber(item)
        internalTextView.hidden(!item.isInternal)
        setStatus(item.status)
        if (item.isHighlighted) {
            numberTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        } else {
            numberTextView.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        }
        // Edit controls appear only for ID numbers, and only when IS_CONTACTS_SEND_TO_SERVER is
        // off. Otherwise the frame is hidden and the label shows the contact's label.
        if (item.isIdNumber && !Constants.IS_CONTACTS_SEND_TO_SERVER) {
            editButtonAndProgressLayout.show()
            getEditedButton().hidden(false)
        } else {
            editButtonAndProgressLayout.hide()
            numberTypeTextView.text = item.contactNumber?.label
        }
        // For a contact with isZangi == 1 (display-email and server sending off), the label
        // becomes the internal-number title, the badge is hidden even if isInternal set it
        // visible, and the fonts grow to 16 and 20 dp. Otherwise they return to 13 and 16 dp.
        if (item.contactNumber != null && item.contactNumber!!.isZangi == 1 && !Constants.IS_DISPLAY_EMAIL_TURN_ON && !Constants.IS_CONTACTS_SEND_TO_SERVER) {
            numberTypeTextView.text = context.resources.getString(R.string.title_internal_number)
            internalTextView.visibility = View.GONE
            numberTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        } else {
            numberTypeTextView.text = item.contactNumber?.label
            numberTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }
    }

    /**
     * Only text is used. Each change reformats the entire field, not just the edited range.
     */
    fun onTextChange(text: CharSequence?, start: Int, before: Int, count: Int) {
        numberTextView.setTextWithDividerIfNeeded(text)
    }
}
