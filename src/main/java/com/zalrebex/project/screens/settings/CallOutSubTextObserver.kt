/*
 * Keeps a call-out subtitle TextView in step with a LiveData String: a non-empty value is shown as
 * given, and an empty one falls back to the call_out string resource.
 */
package com.zalrebex.project.screens.settings

import android.app.Activity
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.zalrebex.project.R

internal class CallOutSubTextObserver<T>(private val callOutPriceSubText: TextView, private val activity: Activity) :
    Observer<String> {

    override fun onChanged(networkCallName: String) {
        if (!TextUtils.isEmpty(networkCallName)) {
            callOutPriceSubText.text = networkCallName
        } else {
            callOutPriceSubText.text = (activity as AppCompatActivity).resources.getString(R.string.call_out)
        }
    }
}
