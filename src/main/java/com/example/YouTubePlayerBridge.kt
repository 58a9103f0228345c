/*
 * Receives calls from page JavaScript: each @JavascriptInterface method forwards its arguments
 * unchanged to the matching constructor lambda. It keeps no state and only routes calls.
 * JavaScript invokes these methods on a WebView background thread, not the main thread, so lambdas
 * must switch threads before touching UI.
 */
package com.example

import android.webkit.JavascriptInterface

class YouTubePlayerBridge(
    private val onStateChange: (Int) -> Unit,
    private val onTimeUpdate: (Float, Float) -> Unit,
    private val onQualityChange: (String) -> Unit,
    private val onAvailableQualitiesReceived: (String) -> Unit,
    private val onErrorOccurred: (Int) -> Unit,
    private val onTapOccurred: () -> Unit,
    private val onDoubleTapOccurred: (Boolean) -> Unit // true if left side
) {
    /**
     * State codes pass through as raw integers; their meaning is set by the page script.
     */
    @JavascriptInterface
    fun onPlayerStateChange(state: Int) {
        onStateChange(state)
    }

    @JavascriptInterface
    fun onPlayerTimeUpdate(currentTime: Float, duration: Float) {
        onTimeUpdate(currentTime, duration)
    }

    @JavascriptInterface
    fun onPlayerQualityChange(quality: String) {
        onQualityChange(quality)
    }

    /**
     * The list arrives as one JSON string, and parsing is left to the callback.
     */
    @JavascriptInterface
    fun onAvailableQualities(qualitiesJson: String) {
        onAvailableQualitiesReceived(qualitiesJson)
    }

    @JavascriptInterface
    fun onPlayerError(errorCode: Int) {
        onErrorOccurred(errorCode)
    }

    @JavascriptInterface
    fun onVideoTap() {
        onTapOccurred()
    }

    @JavascriptInterface
    fun onVideoDoubleTap(isLeftSide: Boolean) {
        onDoubleTapOccurred(isLeftSide)
    }
}
