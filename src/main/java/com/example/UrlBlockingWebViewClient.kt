/*
 * Returning true from shouldOverrideUrlLoading stops the WebView from loading any navigation
 * request, whatever its URL.
 */
package com.example

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class UrlBlockingWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return true // Block all navigation attempts!
    }
}
