/*
 * Turns each edit of the country-code field into a background country lookup: a change first marks
 * the fragment's autodetection invalid, then the finished text goes to a new CountrySearchTask.
 */
package com.zalrebex.project.screens.register

import android.os.AsyncTask
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import com.zalrebex.project.MainApplication

class CountryCodeTextWatcher(val fragment: EnterUserIDFragment) : TextWatcher {
    private var searchAsyncTask: AsyncTask<*, *, *>? = null

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        fragment.is_autodetection_valid = false
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        searchCountry(s)
    }

    private fun searchCountry(editable: Editable) {
        // A still-pending earlier lookup is cancelled without interruption; a cancelled AsyncTask
        // does not deliver onPostExecute.
        if (searchAsyncTask != null) {
            if (!searchAsyncTask!!.isCancelled) {
                searchAsyncTask!!.cancel(false)
            }
        }
        searchAsyncTask = CountrySearchTask(this).executeOnExecutor(MainApplication.mainExecutor, SpannableStringBuilder(editable))
    }
}
