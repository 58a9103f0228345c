package com.example

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.core.view.WindowCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs the line and adds it, with its time, to the diagnostics list that the diagnostics window
 * shows.
 */
fun logDiagnosticEvent(debugLogsList: SnapshotStateList<String>, message: String) {
    Log.d("Diagnostics", message)
    debugLogsList.add("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} $message")
}

/**
 * Reads the page's <meta name="theme-color"> and paints the status bar strip with it, with light
 * or dark status-bar icons to match. A page without one leaves the colour as it is.
 */
fun syncThemeColor(activity: Activity, statusBarColorState: MutableState<Color>, view: WebView?) {
    val js = "(function(){var m=document.querySelector('meta[name=\"theme-color\"]');return m?m.getAttribute('content'):null;})()"
    view?.evaluateJavascript(js) { result ->
        val value = result?.trim()?.removeSurrounding("\"")
        if (value.isNullOrBlank() || value == "null") return@evaluateJavascript
        val color = try {
            Color(android.graphics.Color.parseColor(value))
        } catch (e: IllegalArgumentException) {
            return@evaluateJavascript
        }
        statusBarColorState.value = color
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = color.luminance() > 0.5f
    }
}
