/*
 * Shows the top-up page, whose URL comes from ProjectWrapper for the WEB_TOPUP type, in a WebView
 * with pull-to-refresh. Both explicit loads send a "credentials" header that is built lazily from
 * the stored identity username and password. The view client turns the spinner on when a page
 * starts and off when it finishes. A started URL containing "status=0" sends the view back to the
 * top-up page with the same header. Every callback looks up its views through requireView(), so it
 * needs the fragment's view to still exist.
 */
package com.zalrebex.project

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper

class WebViewFragment : Fragment() {

    var ss: String? = null
    var sss: String? = null
    var ssss: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pay_pal_web_view_layout, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.also {
            // Sets the spinner colour and the hosting activity's toolbar title; this is skipped
            // when the fragment has no context.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setColorSchemeColors(ContextCompat.getColor(it, R.color.app_main_color))
            activity?.findViewById<Toolbar>(R.id.toolbar)?.setTitle(it.getString(R.string.learn_how))
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                requireView().findViewById<WebView>(R.id.payPalWebView).reload()
            }
        })
        requireView().findViewById<WebView>(R.id.payPalWebView).settings.javaScriptEnabled = true
        // Pinch zoom is on, but the on-screen zoom buttons stay hidden.
        requireView().findViewById<WebView>(R.id.payPalWebView).settings.setBuiltInZoomControls(true);
        requireView().findViewById<WebView>(R.id.payPalWebView).settings.setDisplayZoomControls(false);
        requireView().findViewById<WebView>(R.id.payPalWebView).webViewClient = object :WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
               val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                // Matches the setRefreshing(true) in onPageStarted.
                swipeRefreshLayout?.setRefreshing(false)
            }

            override fun onPageStarted(view: WebView?, s: String?, bitmap: Bitmap?) {
                // A URL carrying "status=0" sends the view back to the top-up page
                if (s != null && s.contains("status=0")) {
                    requireView().findViewById<WebView>(R.id.payPalWebView).loadUrl(ProjectWrapper.getUrlByType(UrlConfigType.WEB_TOPUP.ordinal), additionalHttpHeaders)
                } else {
                    super.onPageStarted(view, s, bitmap)
                }
                // The spinner is turned on in both branches.
                val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                swipeRefreshLayout?.setRefreshing(true)
            }
        }
        // This initial load runs on every view creation, because no WebView state is saved here.
        requireView().findViewById<WebView>(R.id.payPalWebView).loadUrl(ProjectWrapper.getUrlByType(UrlConfigType.WEB_TOPUP.ordinal), additionalHttpHeaders)
    }

    // Base64 "username:password" sent as the "credentials" header, empty when either is missing
    private val additionalHttpHeaders: Map<String, String> by lazy {
        val username = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        val password = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null)
        var encoded = ""
        if (!username.isNullOrEmpty() && !password.isNullOrEmpty()) {
            val bytes = "$username:$password".toByteArray(charset("UTF-8"))
            // For username "ab" and password "cd", "ab:cd" encodes to "YWI6Y2Q=". NO_WRAP keeps
            // the result on one line with no trailing newline.
            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        mapOf("credentials" to encoded)
    }

}
