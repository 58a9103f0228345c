/*
 * Checks a video ID or link sent from page script, reduces it to an eleven-character ID, and
 * passes the ID and an optional title to a callback. Script may call open or playVideo. open runs
 * extractVideoId, and only a non-null result reaches onPlayVideo, which runs on the UI thread. Any
 * other input is logged and dropped.
 */
package com.example

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.regex.Pattern

class AndroidYoutubePlayerBridge(
    private val activity: Activity,
    private val onPlayVideo: (String, String?) -> Unit
) {
    companion object {
        private const val TAG = "AndroidYoutubePlayer"
        private val VIDEO_ID_REGEX = Pattern.compile("^[a-zA-Z0-9_-]{11}$")

        /**
         * Input that is already an ID is returned trimmed. Otherwise the two link patterns are
         * tried in order, and the first captured group that passes the full ID check is returned.
         * Null, blank or unmatched input gives null. Example: "youtu.be/abcdefghijk?t=5" yields
         * "abcdefghijk".
         */
        fun extractVideoId(rawInput: String?): String? {
            if (rawInput.isNullOrBlank()) return null
            val trimmed = rawInput.trim()
            if (VIDEO_ID_REGEX.matcher(trimmed).matches()) {
                return trimmed
            }
            // Try to find matches for various youtube patterns
            val patterns = listOf(
                Pattern.compile("(?:youtube\\.com\\/(?:[^/]+\\/.+\\/|(?:v|e(?:mbed)?)\\/|.*[?&]v=)|youtu\\.be\\/)([a-zA-Z0-9_-]{11})"),
                Pattern.compile("(?:embed\\/|v=|vi\\/|youtu\\.be\\/|\\/v\\/)([a-zA-Z0-9_-]{11})")
            )
            for (p in patterns) {
                val matcher = p.matcher(trimmed)
                if (matcher.find()) {
                    val candidate = matcher.group(1)
                    if (!candidate.isNullOrBlank() && VIDEO_ID_REGEX.matcher(candidate).matches()) {
                        return candidate
                    }
                }
            }
            return null
        }
    }

    @JavascriptInterface
    @JvmOverloads
    fun open(rawVideoId: String?, rawTitle: String? = null) {
        val validId = extractVideoId(rawVideoId)
        if (validId != null) {
            Log.d(TAG, "▶ Verified YouTube Video ID received: $validId, title: $rawTitle")
            // WebView runs interface calls off the main thread, so the callback is posted to the
            // UI thread.
            activity.runOnUiThread {
                onPlayVideo(validId, rawTitle)
            }
        } else {
            Log.w(TAG, "⚠️ Security check rejected invalid YouTube Video ID: $rawVideoId")
        }
    }

    /**
     * Alias that shares open's validation.
     */
    @JavascriptInterface
    @JvmOverloads
    fun playVideo(rawVideoId: String?, rawTitle: String? = null) {
        open(rawVideoId, rawTitle)
    }
}
