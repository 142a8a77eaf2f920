/*
 * Shows a web page whose URL and title come from the launching intent, inside a WebView wrapped by
 * a pull-to-refresh layout. onCreate sets up the action bar, the WebView settings and two clients:
 * the chrome client drives the progress bar, and the view client turns the refresh spinner on at
 * page start and off at page finish. A swipe reloads the current page. The WebView's history is
 * saved to and restored from the instance-state bundle, so the URL is loaded only when there is no
 * saved state.
 */
package com.zalrebex.project

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class WebPageActivity : AppCompatActivity() {

    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_page)
        val intent = intent
        // A null or empty title extra yields an empty action-bar title.
        val title = intent.getStringExtra("title")
        if (title != null && title.isNotEmpty()) {
            supportActionBar?.title = title
        } else {
            supportActionBar?.title = ""
        }
        if (supportActionBar != null) {
            // Shows a back arrow in place of the title; tapping it arrives in
            // onOptionsItemSelected as android.R.id.home.
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))
        }
        val url = intent.getStringExtra("url")
        // With no usable URL the activity is finished.
        if (url == null || url.isEmpty()) {
            finish()
        }
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        webView = findViewById(R.id.web_view)
        webView?.settings?.javaScriptEnabled = true
        // Software layering draws the WebView without hardware acceleration.
        webView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.databaseEnabled = true
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // 100 means the load is complete. The bar is hidden then, and nothing here makes
                // it visible again for later loads or reloads.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }
        }
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                webView?.reload()
            }
        })
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false lets the WebView load every navigated URL itself.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The spinner runs for every page start, not only for loads started by a swipe.
                swipeRefreshLayout?.setRefreshing(true)
            }

            override fun onPageFinished(view: WebView, url: String) {
                swipeRefreshLayout?.setRefreshing(false)
            }
        }
        // When state was saved, onRestoreInstanceState rebuilds the WebView history instead.
        if (savedInstanceState == null && url != null) webView?.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The action-bar arrow is handled the same way as the system back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the history written by onSaveInstanceState below.
        webView?.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }
}
