/*
 * On dispose, calls applyFullscreenMode with false for the activity, then destroys the WebView
 * held in webViewRef; if the ref is null, destroy is skipped.
 */
package com.example

import android.app.Activity
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Disposable DisposableEffectResult implementation class for clean WebView cleanup
class WebViewDisposer(
    private val activity: Activity,
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        applyFullscreenMode(activity, false)
        webViewRef.value?.destroy()
    }
}
