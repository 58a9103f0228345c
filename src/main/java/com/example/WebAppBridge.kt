package com.example

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * The page's native bridge, registered on App's WebView as AndroidTTS, AndroidPermissions and
 * AndroidDiagnostics. WebView calls these methods off the main thread.
 */
class WebAppBridge(
    private val activity: Activity,
    private val webView: WebView,
    private val debugLogsList: SnapshotStateList<String>,
    private val isDiagnosticsVisible: MutableState<Boolean>
) {
    @JavascriptInterface
    fun speak(text: String, lang: String?) {
        NotificationSpeechManager.speak(activity, text, force = true)
    }

    @JavascriptInterface
    fun stop() {
        NotificationSpeechManager.stop()
    }

    @JavascriptInterface
    fun playAudioUrl(url: String) {
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            player.setDataSource(url)
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener { it.release() }
            player.setOnErrorListener { mp, what, _ ->
                Log.e("WebAppBridge", "Audio playback error $what for $url")
                mp.release()
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e("WebAppBridge", "Cannot play audio $url: ${e.message}")
            player.release()
        }
    }

    @JavascriptInterface
    fun reloadPage() {
        activity.runOnUiThread { webView.reload() }
    }

    @JavascriptInterface
    fun getPermissionsStatus(): String {
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isGranted(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationManagerCompat.from(activity).areNotificationsEnabled()
        }
        return JSONObject()
            .put("notification", notification)
            .put("draw_over_apps", Settings.canDrawOverlays(activity))
            .put("location", isGranted(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("camera", isGranted(Manifest.permission.CAMERA))
            .put("audio", isGranted(Manifest.permission.RECORD_AUDIO))
            .toString()
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    @JavascriptInterface
    fun openDiagnostics() {
        activity.runOnUiThread { isDiagnosticsVisible.value = true }
    }

    /** Clears the WebView's cache only; cookies and web storage stay. */
    @JavascriptInterface
    fun clearCache() {
        activity.runOnUiThread {
            webView.clearCache(true)
            logDiagnosticEvent(debugLogsList, "🧹 WebView cache cleared")
        }
    }
}
