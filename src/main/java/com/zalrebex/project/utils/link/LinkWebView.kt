/*
 * Opens a link in a Custom Tab and, behind it, in an embedded WebView wrapped in pull-to-refresh.
 * onCreateView builds the view tree through createWebView. onViewCreated then assembles a
 * CustomTabsIntent through the small builder helpers, launches it for a result, and sets up and
 * loads the WebView with the same companion url. When the launched activity returns,
 * onActivityResult presses back, so the fragment closes too. The copy menu item is handled outside
 * the fragment by CopyBroadcastReceiver, which puts the link on the clipboard.
 */
package com.zalrebex.project.utils.link

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.FragmentWithToolBar

class LinkWebView: FragmentWithToolBar(){
    private var parentView: LinearLayout? = null
    private var webView: WebView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Request code matched in onActivityResult; the launch and the match both read this field, so
     * they stay in step.
     */
    private var mRequestCode = 100
    val TOOLBAR_SHARE_ITEM_ID = 1
    var mContext: Context = MainApplication.mainContext

    companion object {
        val TAG = LinkWebView::class.java.canonicalName
        var message: ZangiMessage? = null
        /**
         * Companion state is shared by every instance; whatever value url holds when onViewCreated
         * runs is opened in both the tab and the WebView.
         */
        var url: String = ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Custom Tab launch uses this code, so returning from the tab leaves this
        // fragment as well, whatever the result code.
        if(requestCode == mRequestCode) {
            this.activity?.onBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        isBackScrollEnabled = true
        mContext = context ?:  MainApplication.mainContext
        parentView = LinearLayout(mContext)
        parentView?.orientation = LinearLayout.VERTICAL
        parentView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // Requires the host to be an AppCompatActivity with a support action bar; otherwise the
        // cast or the !! throws.
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar!!.hide()
        // Must run after parentView exists, because createWebView attaches the refresh layout to
        // it through a safe call that would otherwise silently do nothing.
        createWebView(mContext)
        mainView.addView(parentView)
        return mainView
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val builder = CustomTabsIntent.Builder()
        enableUrlBarHiding(builder)
        setToolbarColor(mContext, builder)
        setSecondaryToolbarColor(mContext, builder)
        setCloseButtonIcon(mContext, builder)
        setShowTitle(builder)
        setAnimations(mContext, builder)
        addShareMenuItem(builder)
        addCopyMenuItem(mContext, builder)
        // Any exception from building or starting the tab, for instance when no activity can
        // handle the intent, is swallowed, and the WebView setup below still runs.
        try {
            val customTabsIntent = builder.build()
            customTabsIntent.intent.setData(Uri.parse(url))
            startActivityForResult(customTabsIntent.intent, mRequestCode)
        } catch (e: Exception) {}

        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                webView?.reload()
            }
        })

        webView?.settings?.javaScriptEnabled = true

        webView?.settings?.builtInZoomControls = true

        webView?.settings?.domStorageEnabled = true

        webView?.settings?.displayZoomControls = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // Lets pages in this WebView set and send cookies for other domains.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        }
        webView?.setWebViewClient(object : WebViewClient() {
            // Ends the pull-to-refresh spinner started by the refresh listener, after the first
            // load and after each reload.
            override fun onPageFinished(view: WebView, url: String) {
                swipeRefreshLayout?.isRefreshing = false
            }
        })
        webView?.loadUrl(url)
    }

    private fun addCopyMenuItem(context: Context, builder: CustomTabsIntent.Builder) {
        val intent = Intent(context, CopyBroadcastReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        // The receiver reads the link from the intent data, which the Custom Tab fills in with the
        // current page when this item is tapped.
        builder.addMenuItem("Copy Link", pendingIntent)
    }

    private fun addShareMenuItem(builder: CustomTabsIntent.Builder) {
        builder.addDefaultShareMenuItem()
    }

    /**
     * Builds parentView, then a SwipeRefreshLayout, then a WebView, each filling its parent; the
     * refresh layout takes the WebView as its only child.
     */
    private fun createWebView(context: Context) {
        swipeRefreshLayout = SwipeRefreshLayout(context)
        swipeRefreshLayout?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        webView = WebView(context)
        webView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        swipeRefreshLayout?.addView(webView)

        parentView?.addView(swipeRefreshLayout)
    }

    private fun enableUrlBarHiding(builder: CustomTabsIntent.Builder) {
        builder.enableUrlBarHiding()
    }

    private fun setAnimations(context: Context, builder: CustomTabsIntent.Builder) {
        // The same fade pair is used both for entering and for leaving the tab.
        builder.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out)
        builder.setExitAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setCloseButtonIcon(context: Context, builder: CustomTabsIntent.Builder) {
        val backArrow = BitmapFactory.decodeResource(context.resources, R.drawable.ic_toolbar_back)
        builder.setCloseButtonIcon(backArrow)
    }

    private fun setSecondaryToolbarColor(context: Context, builder: CustomTabsIntent.Builder) {
        builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.app_main_color))
    }

    private fun setShowTitle(builder: CustomTabsIntent.Builder) {
        builder.setShowTitle(true)
    }

    private fun setToolbarColor(context: Context, builder: CustomTabsIntent.Builder) {
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.app_main_color))
    }

    class CopyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the intent carries no data, url is null, yet a clip with null text is still set
            // and the toast is still shown.
            val url = intent.dataString
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Link", url)
            clipboard.setPrimaryClip(clip)
            BaseScreen.showCustomToast(context, R.string.link_copied_text)
        }
    }
}
