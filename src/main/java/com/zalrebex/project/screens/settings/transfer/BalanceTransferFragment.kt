/*
 * Shows the user's balance and lets them pick an amount to transfer, either by typing it or by
 * dragging a seek bar, then hands that amount to the transfer manager for the contact-list step.
 * onResume starts a background thread that fetches the balance, stores it in balancePrice and
 * currencyCode, and posts the result to the views on the UI thread. The text watcher and the
 * seek-bar listener keep each other in step. Each one detaches the other while it writes, so a
 * change does not loop back. The confirm menu item follows the amount, shown above zero and hidden
 * at zero or when the field is empty.
 */
package com.zalrebex.project.screens.settings.transfer

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ZangiUserBalance
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.BaseScreen

import java.util.Locale

class BalanceTransferFragment : BaseScreen() {

    private val TAG = BalanceTransferFragment::class.java.canonicalName

    internal var confirmMenu: MenuItem? = null
    private var balance: ServiceResult<ZangiUserBalance>? = null
    /**
     * Numeric balance, 0.0 until a fetch succeeds; it is both the upper limit for typed amounts
     * and the value the seek bar reaches at 100.
     */
    private var balancePrice: Double = 0.0

    private var balanceCount: String? = null
    /**
     * Set by parseDouble; onCreateView writes it back into the edit text when the view is rebuilt.
     */
    private var amountDouble: Double? = null
    var currencyCode: String? = null

    private var amountForTransfer: String? = null


    private var balanceText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var amountText: TextView? = null
    var editText: EditText? = null
        private set
    private var seekBar: SeekBar? = null
    private lateinit var mView: View
    var screenManager: TransferManager? = null

    private val textWatcher: TextWatcher = object : TextWatcher {
        // text holds the field content before each edit and is written back when an amount above
        // the balance is rejected; selection holds the field length after the edit.
        internal var text: String = ""
        internal var selection: Int = 0
        internal var editable: String = ""

        override fun afterTextChanged(s: Editable?) {
            // An emptied field hides the confirm item.
            if (editText?.text?.length == 0) {
                confirmMenu?.isVisible = false
            }
            editable = s.toString()
            if (s == null && (s as String?).equals("")) {
                confirmMenu?.isVisible = false
            } else {
                // Both checks run, and an integer like "5" passes both and reaches the same
                // decision twice. A value like "5.5" passes only isDouble.
                if (isDouble(editable)) {
                    if (editable.toDouble() > balancePrice) {
                        showInfoMessage(R.string.import_amount_is_much_text)
                        // Writing the old text back fires this watcher again, this time with a
                        // value that was already accepted.
                        editText?.setText(text)
                        editText?.setSelection(selection)
                    } else {
                        if (editable.toDouble() == 0.0) {
                            confirmMenu?.isVisible = false
                        } else if (editable.toDouble() > 0) {
                            confirmMenu?.isVisible = true
                        }
                    }
                }

                if (isInt(editable)) {
                    if (editable.toInt() > balancePrice) {
                        showInfoMessage(R.string.import_amount_is_much_text)
                        editText?.setText(text)
                        editText?.setSelection(selection)
                    } else {
                        if (editable.toInt() == 0) {
                            confirmMenu?.isVisible = false
                        } else if (editable.toInt() > 0) {
                            confirmMenu?.isVisible = true
                        }
                    }
                }
            }
            // Re-attach the listener detached in beforeTextChanged
            seekBar?.setOnSeekBarChangeListener(onSeekBarChangeListener)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // The seek-bar listener is detached so that setting progress in onTextChanged does not
            // rewrite the text being typed.
            text = editText?.text.toString()
            seekBar?.setOnSeekBarChangeListener(null)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            selection = editText?.length() ?: 0
            // With balance 20.0 and text "5", progress becomes 5 * 100 / 20 = 25.
            seekBar?.progress = getProgress()
        }

    }

    internal var onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        internal var amountDouble: String = ""
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress 25 with balance 20.0 gives 5.0, formatted as "5.0000". The default locale
            // may use a comma, so the replace makes the text parse as a Double.
            amountDouble = "%.4f".format(getCurrentAmount(progress))
            amountDouble = amountDouble.replace(",", ".")
            // The watcher is removed while writing so this text skips validation and does not
            // reset the progress.
            editText?.removeTextChangedListener(textWatcher)
            editText?.setText(amountDouble)
            editText?.addTextChangedListener(textWatcher)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // The confirm item is updated only when the drag ends. amountDouble stays empty if the
            // bar was never moved.
            if (amountDouble.isNotEmpty())
                confirmMenu?.isVisible = amountDouble.toDouble() > 0
            editText?.setSelection(editText?.text?.length ?: 0)
        }

    }


    init {
        screenType = SCREEN_TYPE.BALANCE_TRANSFER

    }

    private fun getBalance() {
        // Cleared first so that the confirm action treats the balance as missing until this fetch
        // finishes.
        balance = null
        // The network call runs off the main thread; views are touched only inside runOnUiThread.
        Thread(Runnable {
            var balance: ServiceResult<ZangiUserBalance>? = null
            try {
                balance = ZangiHTTPServices.getInstance().getBalance(true)
                this@BalanceTransferFragment.balance = balance
            } catch (ex: Exception) {
                Log.e(TAG, "Error" + ex.message)
            }
            // On an exception or a null result the method returns without changing any view.
            if (balance == null) {
                balanceCount = null
                return@Runnable
            }
            if (balance!!.isOk() && balance!!.body != null && balance!!.body!!.balance != null) {
                currencyCode = balance!!.body!!.currencyCode
                balancePrice = balance!!.body!!.balance!!.toDouble()
                // A currency code is stored only when none has been saved yet.
                if (getStorageService().getStringSetting(Constants.CURRENCY_CODE_VALUE, "").isEmpty()) {
                    getStorageService().setSettings(Constants.CURRENCY_CODE_VALUE, balance?.body?.currencyCode)
                }
                // A balance of 12.5 in "USD" shows as "12.50 USD", with the locale's decimal
                // separator.
                balanceCount = String.format(Locale.getDefault(), "%.2f %s", balancePrice, balance?.body?.currencyCode)
                val fragmentActivity = activity
                // activity is null once the fragment is detached, and then the view update is
                // skipped.
                fragmentActivity?.runOnUiThread {
                    balanceText?.text = balanceCount
                    progressBar?.visibility = View.GONE
                    amountText?.text = String.format(Locale.getDefault(), fragmentActivity.getString(R.string.amount_to_transfer_text), balance?.body?.currencyCode)
                }
            } else {
                // On a failed or empty response the loader stays visible and the amount field is
                // cleared.
                balanceCount = null
                val fragmentActivity = activity
                fragmentActivity?.runOnUiThread {
                    progressBar?.visibility = View.VISIBLE
                    amountText?.text = fragmentActivity.getString(R.string.amount_to_transfer_text)
                    editText?.setText("")
                }
            }
        }).start()
    }


    /**
     * Converts a percentage to an amount: progress 50 with balance 8.0 gives 4.0.
     */
    private fun getCurrentAmount(i: Int): Double {
        return (i * balancePrice / 100)
    }

    /**
     * The reverse of getCurrentAmount, using whole units only: "5.9" counts as 5.
     */
    private fun getProgress(): Int {
        val count = editText?.text.toString()
        var numbers = 0
        if (isDouble(count)) {
            numbers = count.toDouble().toInt()
        } else if (isInt(count)) {
            numbers = count.toInt()
        }
        return (numbers * 100 / balancePrice).toInt()
    }

    private fun isDouble(s: String): Boolean {
        return try {
            s.toDouble()
            true
        } catch (e: Exception) {
            false
        }

    }

    private fun isInt(s: String): Boolean {
        return try {
            s.toInt()
            true
        } catch (e: Exception) {
            false
        }

    }


    /**
     * Returns 0.0 for empty or non-numeric text and keeps the parsed value in amountDouble.
     */
    private fun parseDouble(): Double {
        amountDouble = editText?.text.toString().toDoubleOrNull()
        return amountDouble ?: 0.0
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.transfer_fragment_menu, menu)
        // confirmMenu stays null until the menu exists, so earlier toggles through ?. do nothing.
        confirmMenu = menu.findItem(R.id.next_button)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        mView = inflater.inflate(R.layout.balance_transfer_layout, container, false)
        val activity = activity as AppCompatActivity
        activity.supportActionBar?.title = getString(R.string.balance_tranfer_fragment_title)
        balanceText = mView.findViewById<View>(R.id.balance) as TextView
        progressBar = mView.findViewById<View>(R.id.balance_loader) as ProgressBar
        amountText = mView.findViewById<View>(R.id.amount_text) as TextView
        seekBar = mView.findViewById<View>(R.id.seek_bar) as SeekBar
        editText = mView.findViewById<View>(R.id.amount_count_edit_text) as EditText
        if (amountDouble != null) {
            editText?.setText("" + amountDouble)
        }
        // The watcher is attached after the restored text is set, so that text is not checked
        // against a balance that may still be 0.0.
        editText?.addTextChangedListener(textWatcher)
        editText?.setSelection(editText?.text?.length ?: 0)
        seekBar?.setOnSeekBarChangeListener(onSeekBarChangeListener)
        // Every non-EditText view in the tree gets a touch listener that hides the keyboard.
        touchOutsideEditText(mView)
        // Both navigation flags on the manager are cleared each time this view is built.
        screenManager?.camGoContactList = false
        screenManager?.canGoBalanceTransfer = false
        return mView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.next_button) {
            val engine = Engine.getInstance()
            val networkService = engine.networkService
            // The checks run in order: connection and registration, then a fetched balance, then
            // the amount range. An amount above balancePrice gets no message here.
            if (networkService.isOnline && getSignalingService().isRegistered) {
                if (balance?.body != null) {
                    if (parseDouble() > 0 && parseDouble() <= balancePrice) {
                        hideKeyPad(view)
                        // The amount goes on as the string form of a Double, such as "5.0".
                        amountForTransfer = parseDouble().toString()
                        screenManager?.show(BalanceTransferActivity.StackEnum.CONTACT_LIST, amountForTransfer, null, null, "")
                    } else if (parseDouble() <= 0) {
                        showInfoMessage(R.string.no_transfer_count)
                    }
                } else {
                    showInfoMessage(R.string.not_connected)
                }
            } else {
                showInfoMessage(R.string.iab_no_connection)
            }
        }
        // Every item, including the confirm item, is also passed on to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The balance is fetched again on each resume, so the shown figure is refreshed whenever
        // the user returns to this screen.
        getBalance()
    }

    /**
     * Walks the view tree recursively. The listener returns false, so each touch still reaches the
     * view's own handling.
     */
    fun touchOutsideEditText(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener(View.OnTouchListener { _, _ ->
                hideKeyPad(mView)
                false
            })
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                touchOutsideEditText(innerView)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
