/*
 * Builds one editable phone-number row for the add-contact screen and checks each typed number
 * against the server, colouring the bottom divider red, green or neutral to show the result. The
 * init block lays out the delete icon, type label, spinner, input field and divider, then
 * subscribes to registration events. configureItem binds an AddContactNumbersItem, and the row
 * writes number, isLoading and isCheckedInternalNumber back into it. Each text change runs through
 * onTextChanged, which validates locally and may send a CheckNumbersRequest.
 * checkNumberRequestResponse then settles the spinner and divider on the main thread.
 */
package com.zalrebex.project.addcontact

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.AddContactNumbersItem
import com.zalrebex.project.core.utils.CheckNumbersObjectResponse
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.dp
import com.zalrebex.project.getTextWithoutDividerIfNeeded
import com.zalrebex.project.hidden
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.screens.safeMarginEnd
import com.zalrebex.project.utils.ProjectUtils

import java.util.ArrayList

/**
 * When isFromEdit is true, the row is read-only: the input and label are disabled and the delete
 * icon is gone.
 */
@SuppressLint("ViewConstructor")
class NumbersAdapterView(context: Context, private val isFromEdit: Boolean) : RelativeLayout(context) {

    /**
     * The item bound by configureItem, or null before binding; every eco write is skipped while it
     * is null.
     */
    private var eco: AddContactNumbersItem? = null
    private var inputField: EditText? = null
    private var tvNumberLabel: TextView? = null
    private var deleteButton: ImageView? = null
    private var progressBar: LottieAnimationView? = null
    /**
     * Its colour carries the check state: app_red_1 means invalid, unregistered or failed,
     * color_green means registered, and divider_color means neutral or pending.
     */
    private var divider: View? = null

    init {
        id = R.id.number_adapter_main_layout
        // Height comes from the list-item dimension and falls back to 0 if resources are
        // unavailable.
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size) ?: 0
        )
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        // The delete button must be created before the label, because createTvNumberLabel reads
        // deleteButton!!.id and would throw if it were still null.
        createDeleteButton()
        createTvNumberLabel()
        createProgressBar()
        createContactNumber()
        createDivider()
        addObservers()
    }

    /**
     * After a successful registration, a number whose check is still marked as loading is checked
     * again using the field's current text.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.REGISTRATION_SUCCESS) { _ ->
            if (eco != null && eco?.isLoading == true) {
                onTextChanged(inputField?.text.toString())
            }
        }
    }

    private fun createContactNumber() {
        this.inputField = EditText(context)
        inputField?.id = R.id.number_adapter_contact_number
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_VERTICAL)
        // A start margin of 150dp leaves room for the 24dp delete icon, the 6dp label margin and
        // the label's 120dp maximum width (24 + 6 + 120 = 150).
        val marginStart = 150.dp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginStart
        } else {
            params.leftMargin = marginStart
        }

        // The 36dp end margin keeps the text clear of the 25dp spinner, which is aligned to the
        // parent's right edge.
        params.safeMarginEnd = 36.dp
        inputField?.layoutParams = params
        inputField?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        inputField?.textSize = 18f
        // The hint depends on the same IS_CONTACTS_SEND_TO_SERVER flag that makes onTextChanged
        // skip the server check.
        inputField?.hint = if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            context.getString(R.string.zangi_number_text)
        } else {
            context.getString(R.string.add_contact_phone)
        }
        inputField?.setPadding(0, 4.dp, 0, 0)
        inputField?.ellipsize = TextUtils.TruncateAt.END
        // In edit mode the number cannot be changed.
        if (isFromEdit) {
            inputField?.isClickable = false
            inputField?.isEnabled = false
        }
        inputField?.setHintTextColor(ContextCompat.getColor(context, R.color.color_add_contact_hint_text))
        inputField?.inputType = InputType.TYPE_CLASS_PHONE
        inputField?.background = null
        inputField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The raw text is first passed through
                // ContactsManager.getAndReChangeNumberIfNeeded, with a null result treated as an
                // empty string, before the row's own onTextChanged handles it.
                val number = ContactsManager.getAndReChangeNumberIfNeeded(s.toString()) ?: ""

                this@NumbersAdapterView.onTextChanged(number)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        addView(inputField)
    }

    private fun createDeleteButton() {
        this.deleteButton = ImageView(context)
        deleteButton?.id = R.id.number_adapter_delete_button
        val params = LayoutParams(24.dp, 24.dp)
        params.addRule(CENTER_VERTICAL)
        deleteButton?.layoutParams = params
        // The icon is hidden in edit mode, and createTvNumberLabel then drops the rule that places
        // the label after it.
        if (isFromEdit) {
            deleteButton?.visibility = View.GONE
        }
        deleteButton?.setImageResource(R.drawable.ic_remove_contact_item)
        addView(deleteButton)
    }

    private fun createDivider() {
        this.divider = View(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, 1.dp)
        params.addRule(ALIGN_PARENT_BOTTOM)
        divider?.layoutParams = params
        divider?.setBackgroundColor(
            ContextCompat.getColor(
                MainApplication.mainContext,
                R.color.divider_color
            )
        )
        addView(divider)
    }

    private fun createProgressBar() {
        this.progressBar = LottieAnimationView(this.context)
        progressBar?.id = R.id.lottie_progress_bar_id
        progressBar?.setAnimation("blue_loading_animation.json")
        val params = LayoutParams(25.dp, 25.dp)
        params.addRule(CENTER_VERTICAL)
        // The spinner is pinned to the right edge, vertically centred and hidden until
        // startProgress shows it.
        params.addRule(ALIGN_PARENT_RIGHT)
        val marginStart = 150.dp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginStart
        } else {
            params.leftMargin = marginStart
        }
        progressBar?.layoutParams = params
        progressBar?.hidden(true)
        addView(progressBar)
    }

    private fun createTvNumberLabel() {
        this.tvNumberLabel = TextView(context)
        tvNumberLabel?.id = R.id.number_adapter_tv_label
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_VERTICAL)
        if (!isFromEdit) {
            // The label sits 6dp after the delete icon, using END_OF and marginStart on newer API
            // levels and RIGHT_OF and leftMargin on older ones.
            val id = deleteButton!!.id
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.END_OF, id)
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, id)
            }
            val dp = 6.dp
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.marginStart = dp
            } else {
                params.leftMargin = dp
            }
        }

        tvNumberLabel?.layoutParams = params
        tvNumberLabel?.text = context.getString(R.string.title_mobile)
        // Capping the label at 120dp on a single ellipsized line keeps it inside the input field's
        // 150dp start margin.
        tvNumberLabel?.maxWidth = 120.dp
        tvNumberLabel?.setSingleLine(true)
        if (isFromEdit) {
            tvNumberLabel?.isClickable = false
            tvNumberLabel?.isEnabled = false
        }
        tvNumberLabel?.ellipsize = TextUtils.TruncateAt.END
        tvNumberLabel?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.conversation_screen_contact_name_color
            )
        )
        tvNumberLabel?.textSize = 16f
        addView(tvNumberLabel)
    }

    /**
     * Shows and loops the animation, and starts playback only when it is not already running, so
     * repeated calls do not restart it.
     */
    private fun startProgress() {
        progressBar?.hidden(false)
        progressBar?.loop(true)
        if (progressBar?.isAnimating == false) {
            progressBar?.playAnimation()
        }
    }

    /**
     * The reverse of startProgress: it hides the view, stops looping and cancels only a running
     * animation.
     */
    private fun stopProgress() {
        progressBar?.hidden(true)
        progressBar?.loop(false)
        if (progressBar?.isAnimating == true) {
            progressBar?.cancelAnimation()
        }
    }

    /**
     * Called from the request callback, so all view work is posted through mainThread. The outcome
     * is red unless the first returned number matches both the field's current text and
     * checkedNumber and is registered.
     */
    fun checkNumberRequestResponse(o: Any?, checkedNumber: String) {
        mainThread {
            eco?.isLoading = false
            stopProgress()
            // Entries that are not a list of maps become a null list for CheckNumbersResponse.
            val checkNumberResponse = CheckNumbersResponse(o as? List<HashMap<String, Any>>)
            // The field text is normalised like the request number: E.164 without plus, or the raw
            // text if conversion fails, with any "+" then removed. For example, "+37499123456"
            // becomes "37499123456" to compare with fullNumber.
            var phoneNumber = inputField?.getTextWithoutDividerIfNeeded().toString()
            val zip: String? = ZangiEngineUtils.getZipCode()
            val originalNumber: String =
                ZangiEngineUtils.getE164WithoutPlus(phoneNumber, zip, false) ?: phoneNumber
            phoneNumber = if (originalNumber.startsWith("+")) {
                originalNumber.replace("+", "")
            } else {
                originalNumber
            }
            // A response for a number the user has since edited turns the divider red and leaves
            // isCheckedInternalNumber unchanged, which onTextChanged set to false before sending.
            if (checkNumberResponse.numbers.size != 0 && checkNumberResponse.numbers[0].fullNumber != phoneNumber) {
                divider?.setBackgroundColor(
                    ContextCompat.getColor(
                        MainApplication.mainContext,
                        R.color.app_red_1
                    )
                )
                return@mainThread
            }
            // An empty result list is treated as not found.
            if (checkNumberResponse.numbers.size == 0) {
                divider?.setBackgroundColor(
                    ContextCompat.getColor(
                        MainApplication.mainContext,
                        R.color.app_red_1
                    )
                )
                return@mainThread
            }
            // Ignore a response that belongs to a different number than the one checked
            if (checkedNumber != checkNumberResponse.numbers[0].fullNumber && checkedNumber != "+" + (checkNumberResponse.numbers[0].fullNumber ?: "")) {
                return@mainThread
            }
            // An unregistered number is marked as not an internal number.
            if (!checkNumberResponse.numbers[0].registered) {
                eco?.isCheckedInternalNumber = false
                divider?.setBackgroundColor(
                    ContextCompat.getColor(
                        MainApplication.mainContext,
                        R.color.app_red_1
                    )
                )
                return@mainThread
            }
            // On success, the item stores the field text, not the normalised number that was sent.
            val phone = eco
            if (phone != null) {
                phone.number = inputField?.getTextWithoutDividerIfNeeded().toString()
            }

            eco?.isCheckedInternalNumber = true
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.mainContext,
                    R.color.color_green
                )
            )
        }
    }

    /**
     * itemSource is bound without a null check, and the input takes focus on each bind.
     */
    fun configureItem(itemSource: AddContactNumbersItem) {
        this.eco = itemSource
        inputField?.setTextWithDividerIfNeeded(eco!!.number)
        inputField?.requestFocus()
        inputField?.setTextIsSelectable(true)
        tvNumberLabel?.text = eco?.type

        // A pending check shows the spinner, and the flag is cleared here. As a result, a later
        // REGISTRATION_SUCCESS no longer retries this item unless onTextChanged sets the flag
        // again.
        if (eco != null && eco?.isLoading == true) {
            startProgress()
            eco?.isLoading = false
        } else {
            stopProgress()
        }

        // Green is restored only for a checked number when server sending is off; every other case
        // starts neutral, even a previously red number.
        if (eco != null && eco?.isCheckedInternalNumber == true && !Constants.IS_CONTACTS_SEND_TO_SERVER) {
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.mainContext,
                    R.color.color_green
                )
            )
        } else {
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.mainContext,
                    R.color.divider_color
                )
            )
        }
    }

    /**
     * Stores the text in the item and field, then checks it. For example, "1234" turns red at
     * once, and "+3749912a" fails the numeric test. Only text of five or more characters that is
     * numeric after removing "+" reaches the server.
     */
    fun onTextChanged(text: String) {
        this.eco?.number = text
        inputField?.setTextWithDividerIfNeeded(text)
        // In server-sending mode every number counts as accepted, and no request or colour change
        // happens.
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            this.eco?.isCheckedInternalNumber = true
            return
        }
        if (text.length < 5) {
            this.eco?.isCheckedInternalNumber = false
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.mainContext,
                    R.color.app_red_1
                )
            )
            return
        }
        if (!ProjectUtils.isNumeric(text.replace("+", ""))) {
            this.eco?.isCheckedInternalNumber = false
            divider?.setBackgroundColor(
                ContextCompat.getColor(
                    MainApplication.mainContext,
                    R.color.app_red_1
                )
            )
            return
        }
        // The number sent is the E.164 form without plus, or the raw text when conversion returns
        // null. checkNumberRequestResponse receives this value as checkedNumber.
        val originalNumber = ZangiEngineUtils.getE164WithoutPlus(text, ZangiEngineUtils.getZipCode(), false)
        val numberToSend = originalNumber ?: text
        startProgress()
        divider?.setBackgroundColor(
            ContextCompat.getColor(
                MainApplication.mainContext,
                R.color.divider_color
            )
        )
        // The item stays unchecked and loading until a response arrives, so rebinding or a
        // registration event can restart the spinner or the check.
        this.eco?.isCheckedInternalNumber = false
        this.eco?.isLoading = true
        val numbers = ArrayList<String>()
        numbers.add(numberToSend)
        // The request carries one number and an empty second list.
        val request: CheckNumbersRequest = CheckNumbersRequest(numbers, ArrayList())
        // On error the spinner stops and the divider turns red, while isLoading stays true until a
        // retry.
        request.sendRequestAsync { o, e, _ ->
            if (e == null) {
                checkNumberRequestResponse(o, numberToSend)
            } else {
                mainThread {
                    stopProgress()
                    divider?.setBackgroundColor(
                        ContextCompat.getColor(
                            MainApplication.mainContext,
                            R.color.app_red_1
                        )
                    )
                }
            }

        }
    }

}
