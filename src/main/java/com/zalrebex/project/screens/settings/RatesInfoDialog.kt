/*
 * Shows the rates for one phone number in an AlertDialog whose whole layout is built in code, then
 * fills in the country line and per-minute prices when a background lookup finishes. The
 * constructor stacks the views in a RelativeLayout, shows or hides the call-out and call-back rows
 * from two constant flags, and starts PriceForCallBackAndCallOutAsync. That task's onPostExecute
 * hands the result back through ViewUpdate.updateOnPostExecute on the main thread. The call-out
 * subtitle follows VirtualNetworkManager.networkCallName via CallOutSubTextObserver while the
 * dialog is attached to a window. Detaching removes that observer and cancels the lookup, so a
 * late result reaches onCancelled instead of this dialog.
 */
package com.zalrebex.project.screens.settings

import android.app.Activity
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.country.CountryCodes
import com.zalrebex.project.core.model.http.CallBackCallOutPriceName
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import java.io.IOException
import java.util.Locale

/**
 * number is shown as given and converted to E.164 without the plus only for the price lookup;
 * email goes only to the call-out action; id is the theme passed to AlertDialog.
 */
class RatesInfoDialog(
    private val activity: Activity, private val baseScreen: BaseScreen,
    private val number: String, private val email: String?, id: Int
) : AlertDialog(activity, id), ViewUpdate {
    /**
     * Root of the built layout, also handed to BaseScreen together with progressLayout while a
     * call back runs.
     */
    private val rootView: View
    /**
     * Horizontal bar with max 100 inside progressLayout, reset to 0 in the constructor and passed
     * to BaseScreen.showCallBackProgress.
     */
    private val progressBar: ProgressBar
    /**
     * Hidden row under the call-back row that holds progressBar; passed to BaseScreen when a call
     * back starts, and hidden by hideCallBackProgress if makeCallBack returns false.
     */
    private val progressLayout: RelativeLayout
    /**
     * Centred spinner overlay, made visible when the price lookup starts and hidden in
     * updateOnPostExecute.
     */
    private val progressBarLayout: FrameLayout
    private val countryFlag: ImageView
    /**
     * Counter behind getNewViewId; since it is incremented before use, the first id handed out is
     * 2.
     */
    private var newViewId = 1
    private val countryNameAndCode: TextView
    private val callOutPrice: TextView
    private val callBackPrice: TextView
    private val contactPhoneNumber: TextView
    /**
     * Kept so onDetachedFromWindow can cancel the lookup.
     */
    private var priceForCallBackCallOutPriceAsync: PriceForCallBackAndCallOutAsync? = null
    /**
     * Stays null when activity is not an AppCompatActivity, which also turns off the attach and
     * detach handling of the observer.
     */
    private var callOutSubTextObserver: CallOutSubTextObserver<Any?>? = null
    /**
     * Both flags are read once per dialog and decide in the constructor whether each row is shown
     * and clickable.
     */
    private val isCallBackEnabled = Constants.IS_CALL_BACK_ENABLED
    private val isCallOutEnabled = Constants.IS_CALL_OUT_ENABLED


    init {
        // Runs in the constructor, before the dialog creates its content, which
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // set title
        setTitle(activity.getString(R.string.rates_title))

        // set message
        setMessage(activity.getString(R.string.reates_contacts_page))
        // Kotlin uppercase() uses the invariant locale, not the device one.
        val cancel = activity.getString(R.string.cancel).uppercase()
        // The listener does nothing itself; the dialog still closes because AlertDialog dismisses
        // itself after a button click.
        setButton(DialogInterface.BUTTON_NEGATIVE, cancel, RatesInfoDialogClickListener)

        rootView = RelativeLayout(activity)
        (rootView as RelativeLayout).layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Horizontal margin for the phone block and the left margin of both row icons.
        val defPadding =
            activity.resources.getDimension(R.dimen.alert_dialog_padding).toInt()
        // Top block holding the number and, under it, the flag and country line.
        val phoneNumberLayout = RelativeLayout(activity)
        phoneNumberLayout.id = getNewViewId()
        var layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(defPadding, 0, defPadding, 0)
        phoneNumberLayout.layoutParams = layoutParams
        phoneNumberLayout.minimumHeight = 90.getDp()
        phoneNumberLayout.gravity = Gravity.CENTER

        contactPhoneNumber = TextView(activity)
        contactPhoneNumber.id = getNewViewId()
        contactPhoneNumber.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        contactPhoneNumber.setTextColor(activity.resources.getColor(R.color.color_black))
        contactPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        phoneNumberLayout.addView(contactPhoneNumber)

        val countryCodeAndNameLayout = LinearLayout(activity)
        countryCodeAndNameLayout.id = getNewViewId()
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Works because phoneNumberLayout is a RelativeLayout and contactPhoneNumber already has
        // an id.
        layoutParams.addRule(RelativeLayout.BELOW, contactPhoneNumber.id)
        countryCodeAndNameLayout.layoutParams = layoutParams
        countryCodeAndNameLayout.gravity = Gravity.CENTER_VERTICAL

        countryFlag = ImageView(activity)
        countryCodeAndNameLayout.addView(countryFlag)
        var layoutParams2 = LinearLayout.LayoutParams(18.getDp(), 18.getDp())
        countryFlag.layoutParams = layoutParams2

        countryNameAndCode = TextView(activity)
        countryCodeAndNameLayout.addView(countryNameAndCode)
        // addView must come first: it gives the TextView default LinearLayout.LayoutParams,
        // whereas before it layoutParams is null and this cast would fail.
        layoutParams2 = countryNameAndCode.layoutParams as LinearLayout.LayoutParams
        layoutParams2.setMargins(16.getDp(), 0, 0, 0)
        countryNameAndCode.setTextColor(activity.resources.getColor(R.color.color_black_sub_text_color))
        countryNameAndCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        phoneNumberLayout.addView(countryCodeAndNameLayout)
        (rootView as RelativeLayout).addView(phoneNumberLayout)

        // Call-out row with icon, price and subtitle; it is clickable only when
        // IS_CALL_OUT_ENABLED is set.
        val freeCallLayout = LinearLayout(activity)
        freeCallLayout.id = getNewViewId()
        (rootView as RelativeLayout).addView(freeCallLayout)
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Ids from getNewViewId let each row sit below the previous one: phone block, call-out
        // row, call-back row, progress row.
        layoutParams.addRule(RelativeLayout.BELOW, phoneNumberLayout.id)
        freeCallLayout.layoutParams = layoutParams
        freeCallLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        freeCallLayout.gravity = Gravity.CENTER_VERTICAL
        freeCallLayout.minimumHeight =
            activity.resources.getDimension(R.dimen.list_item_hight).toInt()
        freeCallLayout.orientation = LinearLayout.HORIZONTAL
        val freeCallIcon = ImageView(activity)
        freeCallLayout.addView(freeCallIcon)
        layoutParams2 = LinearLayout.LayoutParams(45.getDp(), 45.getDp())
        layoutParams2.setMargins(
            defPadding,
            0,
            activity.resources.getDimension(R.dimen.padding).toInt(),
            0
        )
        freeCallIcon.layoutParams = layoutParams2
        freeCallIcon.scaleType = ImageView.ScaleType.CENTER
        freeCallIcon.setImageResource(R.drawable.ic_zangiout)

        val callOutPriceLayout = LinearLayout(activity)
        freeCallLayout.addView(callOutPriceLayout)
        callOutPriceLayout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        callOutPriceLayout.orientation = LinearLayout.VERTICAL

        // Empty until updateOnPostExecute writes the outCall price into it.
        callOutPrice = TextView(activity)
        callOutPriceLayout.addView(callOutPrice)
        val paramsCallOut = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsCallOut.gravity = Gravity.CENTER
        callOutPrice.layoutParams = paramsCallOut
        callOutPrice.gravity = Gravity.CENTER
        callOutPrice.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
        callOutPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        val callOutPriceSubText = TextView(activity)
        callOutPriceLayout.addView(callOutPriceSubText)
        callOutPriceSubText.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        callOutPriceSubText.setTextColor(activity.resources.getColor(R.color.def_text_color))
        callOutPriceSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)

        // Same choice as CallOutSubTextObserver.onChanged, made once here so that a plain
        // Activity, which gets no observer, still shows a subtitle.
        if (!TextUtils.isEmpty(VirtualNetworkManager.networkCallName.value)) {
            callOutPriceSubText.text = VirtualNetworkManager.networkCallName.value
        } else {
            callOutPriceSubText.text = activity.resources.getString(R.string.call_out)
        }

        // Only an AppCompatActivity is used as the LifecycleOwner. A plain Activity keeps the
        // initial text. The observer is removed when the dialog leaves the window and added again
        // if it is shown again.
        if (activity is AppCompatActivity) {
            callOutSubTextObserver = CallOutSubTextObserver<Any?>(callOutPriceSubText, activity)
            // LiveData delivers the current value once the activity is started, so the observer
            // may overwrite the text set above.
            VirtualNetworkManager.networkCallName.observe(activity, callOutSubTextObserver!!)
        }

        // Call-back row; clicking it runs callBack(number) only when IS_CALL_BACK_ENABLED is set.
        val changeCallBackPriceLayout = LinearLayout(activity)
        changeCallBackPriceLayout.id = getNewViewId()
        (rootView as RelativeLayout).addView(changeCallBackPriceLayout)
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.BELOW, freeCallLayout.id)
        changeCallBackPriceLayout.layoutParams = layoutParams
        changeCallBackPriceLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        changeCallBackPriceLayout.gravity = Gravity.CENTER_VERTICAL
        changeCallBackPriceLayout.minimumHeight =
            activity.resources.getDimension(R.dimen.list_item_hight).toInt()
        changeCallBackPriceLayout.orientation = LinearLayout.HORIZONTAL
        val callBackIcon = ImageView(activity)
        changeCallBackPriceLayout.addView(callBackIcon)

        val lBox = LinearLayout.LayoutParams(45.getDp(), 45.getDp())
        lBox.setMargins(
            defPadding,
            0,
            activity.resources.getDimension(R.dimen.padding).toInt(),
            0
        )
        callBackIcon.layoutParams = lBox
        callBackIcon.scaleType = ImageView.ScaleType.CENTER
        callBackIcon.setImageResource(R.drawable.ic_callback)

        val callBackPriceLayout = LinearLayout(activity)
        changeCallBackPriceLayout.addView(callBackPriceLayout)
        callBackPriceLayout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        callBackPriceLayout.orientation = LinearLayout.VERTICAL

        // Empty until updateOnPostExecute writes the callBack price into it.
        callBackPrice = TextView(activity)
        callBackPriceLayout.addView(callBackPrice)
        val paramsCallBack = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsCallBack.gravity = Gravity.CENTER
        callBackPrice.layoutParams = paramsCallBack
        callBackPrice.gravity = Gravity.CENTER
        callBackPrice.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
        callBackPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        val callBackPriceSubText = TextView(activity)
        callBackPriceLayout.addView(callBackPriceSubText)
        callBackPriceSubText.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        callBackPriceSubText.setTextColor(activity.resources.getColor(R.color.def_text_color))
        callBackPriceSubText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        // Unlike the call-out subtitle, this one is fixed and never observed.
        callBackPriceSubText.text = activity.resources.getString(R.string.call_back)

        progressLayout = RelativeLayout(activity)
        (rootView as RelativeLayout).addView(progressLayout)
        val paramsProgress = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsProgress.addRule(RelativeLayout.BELOW, changeCallBackPriceLayout.id)
        progressLayout.layoutParams = paramsProgress
        progressLayout.visibility = View.GONE

        // The horizontal style makes this a determinate bar; its max is set to 100 just below.
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        progressLayout.addView(progressBar)
        val paramsProgress2 = RelativeLayout.LayoutParams(
                200.getDp(),
                7.getDp()
        )
        paramsProgress2.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar.layoutParams = paramsProgress2
        progressBar.max = 100

        // Centred over the rows rather than placed below them, so the spinner sits in the middle
        // of the dialog during the price lookup.
        progressBarLayout = FrameLayout(activity)
        (rootView as RelativeLayout).addView(progressBarLayout)
        val paramsBar = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        paramsBar.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBarLayout.layoutParams = paramsBar
        progressBarLayout.visibility = View.GONE

        // This local spinner shadows the field of the same name; the field, reached as
        // this.progressBar, stays the horizontal bar.
        val progressBar = ProgressBar(activity)
        progressBarLayout.addView(progressBar)
        val paramsBar2 = FrameLayout.LayoutParams(
                50.getDp(),
                50.getDp()
        )
        paramsBar2.gravity = Gravity.CENTER
        progressBar.layoutParams = paramsBar2
        // setView must be called before the dialog is first shown.
        setView(rootView)

        this.progressBar.progress = 0
        // The raw number is displayed; only the lookup below uses the E.164 form.
        contactPhoneNumber.text = number

        if (isCallBackEnabled) {
            changeCallBackPriceLayout.visibility = View.VISIBLE

            changeCallBackPriceLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    callBack(number)
                }
            })
        } else {
            changeCallBackPriceLayout.visibility = View.GONE
        }

        if (isCallOutEnabled) {
            freeCallLayout.visibility = View.VISIBLE
            freeCallLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    CallHelper.zangiOut(activity, number, email)
                }
            })
        } else {
            freeCallLayout.visibility = View.GONE
        }
        // Started from the constructor, so the lookup begins as soon as the dialog object exists,
        // even before show is called.
        getPriceForCallBackAndCallOut(ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false))
    }

    // Ids are needed so RelativeLayout rules can place views below each other
    private fun getNewViewId(): Int {
        // Pre-increment from 1 hands out 2 to 6, in order, to phoneNumberLayout,
        // contactPhoneNumber, countryCodeAndNameLayout, freeCallLayout and
        // changeCallBackPriceLayout.
        ++newViewId
        return newViewId
    }

    private fun getPriceForCallBackAndCallOut(number: String) {
        // updateOnPostExecute hides the spinner again on success and on failure alike.
        progressBarLayout.visibility = View.VISIBLE
        priceForCallBackCallOutPriceAsync = PriceForCallBackAndCallOutAsync(this)
        // Runs on MainApplication.getMainExecutor() with the E.164 number as the single parameter
        // that doInBackground reads.
        priceForCallBackCallOutPriceAsync?.executeOnExecutor(MainApplication.getMainExecutor(), number)
    }

    private fun hideCallBackProgress() {
        // Hides the container only; progressBar keeps whatever progress value it had.
        progressLayout.visibility = View.GONE
    }

    fun callBack(number: String) {
        // A non-null result from getZangiBlockNumber shows the blocked-contact alert instead of
        // placing a call back.
        val engine = Engine.getInstance()
        val zangiBlockNumber = engine.zangiBlockContactService.getZangiBlockNumber(number)
        if (zangiBlockNumber == null) {
            // Progress is shown before makeCallBack, and a false return hides it again at once; a
            // true return leaves the progress row visible.
            baseScreen.showCallBackProgress(progressLayout, rootView, this.progressBar)
            val callBackResult = baseScreen.makeCallBack(number, progressLayout, rootView)
            if (!callBackResult) {
                hideCallBackProgress()
            }
        } else {
            CallHelper.blockedContactCallOrSendMessageAlert(activity, number, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = this.window
        // Runs after super.onCreate so the window exists; -2 is WRAP_CONTENT, so only the width
        // comes from AlertDialogUtils.getAlertSize().
        window?.setLayout(AlertDialogUtils.getAlertSize(), -2)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // LiveData ignores a second registration with the same owner, so the first attach after
        // init adds nothing, while an attach after a detach restores the observer.
        val observer = callOutSubTextObserver
        if (observer != null && activity is AppCompatActivity) {
            VirtualNetworkManager.networkCallName.observe(activity, observer)
        }
    }

    public override fun onDetachedFromWindow() {
        // Removing the observer stops it from writing to the subtitle of a dialog that is no
        // longer on screen.
        callOutSubTextObserver?.let { VirtualNetworkManager.networkCallName.removeObserver(it) }
        // cancel(false) does not interrupt a request already in progress; it only makes AsyncTask
        // call onCancelled instead of onPostExecute, so updateOnPostExecute no longer touches the
        // detached views.
        if (priceForCallBackCallOutPriceAsync != null) {
            if (!priceForCallBackCallOutPriceAsync?.isCancelled!!) {
                priceForCallBackCallOutPriceAsync?.cancel(false)
            }
        }
        super.onDetachedFromWindow()
    }

    override fun updateOnPostExecute(priceData: ServiceResult<CallBackCallOutPriceName>?) {
        // Hidden first so the spinner goes away on every outcome, including the two error returns
        // below.
        progressBarLayout.visibility = View.GONE
        // A null result comes from an IOException in doInBackground or from a null ServiceResult;
        // either way only the toast is shown and the views stay as built.
        if (priceData == null) {
            BaseScreen.showCustomToast(activity, R.string.not_connected_server_error)
            return
        }
        if (priceData.body == null || activity.resources == null) {
            BaseScreen.showCustomToast(activity, R.string.not_connected_server_error)
            return
        }
        // The country name is mapped to a code through CountryCodes, and that code selects the
        // flag image from assets.
        countryFlag.setImageBitmap(ProjectUtils.getFlagFromAssets(CountryCodes.getInstance().getCode(priceData.body.countryName)))

        // An empty phoneCode leaves the country line as it was.
        if (priceData.body.phoneCode.length > 0) {
            val countryNameText: String
            // Example: countryName X and phoneCode 7 give "X   +7" left to right and "7+   X" in
            // RTL, with the digits formatted by localeFormatNumber.
            if (OrientationManager.isRtl()) {
                countryNameText = ProjectUtils.localeFormatNumber(priceData.body.phoneCode) + "+   " + priceData.body.countryName
            } else {
                countryNameText = priceData.body.countryName + "   +" + ProjectUtils.localeFormatNumber(priceData.body.phoneCode)
            }
            countryNameAndCode.text = countryNameText
        }
        // Despite the names, callOutPrice gets outCall.price and callBackPrice gets
        // callBack.price. The price has four decimals in the default locale, so 0.05 becomes
        // 0.0500, or 0,0500 where the comma is the decimal separator.
        val mInCallBackPriceFormatted = String.format(Locale.getDefault(), "%.4f", priceData.body.outCall.price)
        val mOutCallPriceFormatted = String.format(Locale.getDefault(), "%.4f", priceData.body.callBack.price)

        // The text is the price, a space, the currency code and then the value_minute string, with
        // nothing between the code and that string.
        callOutPrice.text = mInCallBackPriceFormatted + " " + priceData.body.currencyCode + activity.resources.getString(R.string.value_minute)
        callBackPrice.text = mOutCallPriceFormatted + " " + priceData.body.currencyCode + activity.resources.getString(R.string.value_minute)
    }

    /**
     * Nested, not inner, so the task holds the dialog only through the ViewUpdate reference.
     */
    class PriceForCallBackAndCallOutAsync(private val viewUpdate: ViewUpdate) :
        AsyncTask<String, Void, ServiceResult<CallBackCallOutPriceName>>() {

        override fun doInBackground(vararg string: String): ServiceResult<CallBackCallOutPriceName>? {
            var res: ServiceResult<CallBackCallOutPriceName>?
            try {
                // Only IOException is caught; it turns into a null result that updateOnPostExecute
                // reports with a toast.
                res = ZangiHTTPServices.getInstance().getNumberPriceForCallOutCallBack(string[0], false)
            } catch (e: IOException) {
                res = null
                e.printStackTrace()
            }
            return res
        }

        /**
         * Runs on the main thread, and AsyncTask skips it once the task has been cancelled.
         */
        override fun onPostExecute(result: ServiceResult<CallBackCallOutPriceName>?) {
            super.onPostExecute(result)
            viewUpdate.updateOnPostExecute(result)
        }
    }
}
