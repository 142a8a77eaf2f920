/*
 * Fetches a web page URL in the background and opens it in WebPageActivity. execute takes one Int,
 * the ordinal of a UrlType, which doInBackground maps to a type string for
 * ZangiHTTPServices.getApiUrl. An optional progress view is shown before the request and hidden
 * after it on the main thread. A non-empty body starts WebPageActivity with url and title extras,
 * and any other result shows a not-connected toast.
 */
package com.zalrebex.project.screens.settings

import android.content.Intent
import android.os.AsyncTask
import android.view.View
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.WebPageActivity
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.screens.BaseScreen

class GetUrlWorker : AsyncTask<Int, Void, ServiceResult<String>> {
    private var progressView: View? = null
    private var title: String? = null

    constructor() : super()

    constructor(progressView: View?, title: String?) : this() {
        this.progressView = progressView
        this.title = title
    }

    override fun onPreExecute() {
        if (progressView != null) {
            progressView!!.visibility = View.VISIBLE
        }
    }

    override fun doInBackground(vararg params: Int?): ServiceResult<String> {
        val type = params[0]
        var urlType = ""
        // Ordinal 0, 1 or 2 picks pay, protect or mobile; null or any other number keeps urlType
        // at its initial value.
        if (type != null && type.toInt() == UrlType.PAY.ordinal) {
            urlType = "pay"
        } else if (type != null && type.toInt() == UrlType.PROTECT.ordinal) {
            urlType = "protect"
        } else if (type != null && type.toInt() == UrlType.MOBILE.ordinal) {
            urlType = "mobile"
        }
        return ZangiHTTPServices.getInstance().getApiUrl(urlType, false)
    }

    override fun onPostExecute(url: ServiceResult<String>?) {
        super.onPostExecute(url)
        if (progressView != null) {
            progressView!!.visibility = View.GONE
        }
        if (url != null && url.body != null && url.body!!.length > 0) {
            val intent = Intent(MainApplication.mainContext, WebPageActivity::class.java)
            // Needed because the activity is started from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("url", url.body)
            intent.putExtra("title", title)
            MainApplication.mainContext.startActivity(intent)
        } else {
            BaseScreen.showCustomToast(MainApplication.mainContext, R.string.not_connected_server_error)
        }
    }
}
