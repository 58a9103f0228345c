package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.onesignal.notifications.INotification
import java.util.Locale
import org.json.JSONObject

object NotificationUrlExtractor {

    /**
     * Extracts the target/action URL from an INotification object.
     * Checks launchURL, additionalData (JSONObject), and raw rawPayload.
     * Falls back to finding a URL in the title or body.
     */
    fun extractTargetUrl(
        notification: INotification,
        title: String = "",
        body: String = ""
    ): String? {
        // 1. Check Launch URL property (standard OneSignal launchURL)
        try {
            val launchUrl = notification.launchURL
            if (!launchUrl.isNullOrBlank() && launchUrl != "null") {
                Log.d("NotificationUrlExtractor", "\u26A1 Found target URL in launchURL: $launchUrl")
                return launchUrl.trim()
            }
        } catch (e: Exception) {
            Log.e("NotificationUrlExtractor", "Error reading launchURL: ${e.message}")
        }

        // 2. Check additionalData JSONObject
        val additionalData = notification.additionalData
        if (additionalData != null) {
            val possibleKeys = listOf(
                "url", "targetUrl", "target_url", "launchUrl", "launch_url", 
                "link", "custom_url", "open_url", "uri", "youtube", "youtube_url",
                "whatsapp", "whatsapp_url", "app_url", "page", "destination"
            )
            for (key in possibleKeys) {
                if (additionalData.has(key)) {
                    val value = additionalData.optString(key)
                    if (!value.isNullOrBlank() && value != "null") {
                        Log.d("NotificationUrlExtractor", "\u26A1 Found target URL in additionalData under key '$key': $value")
                        return value.trim()
                    }
                }
            }
        }

        // 3. Check raw OSNotification payload using reflection
        try {
            val field = notification::class.java.declaredFields.find { it.name == "rawPayload" }
            if (field != null) {
                field.isAccessible = true
                val payloadObj = field.get(notification)
                if (payloadObj != null) {
                    val payloadStr = payloadObj.toString()
                    val payloadJson = JSONObject(payloadStr)
                    
                    // Look at the root level of payload
                    val rootKeys = listOf("launchURL", "launch_url", "custom", "url", "target_url", "link")
                    for (key in rootKeys) {
                        if (payloadJson.has(key)) {
                            val value = payloadJson.optString(key)
                            if (!value.isNullOrBlank() && value != "null") {
                                // Only accept values that look like a URL
                                if (value.startsWith("http") || value.startsWith("whatsapp") || value.startsWith("youtube")) {
                                    Log.d("NotificationUrlExtractor", "\u26A1 Found URL in rawPayload '$key': $value")
                                    return value.trim()
                                }
                            }
                        }
                    }

                    // Look in 'custom' object for 'u' or 'a' -> 'url'
                    if (payloadJson.has("custom")) {
                        val customStr = payloadJson.optString("custom")
                        if (!customStr.isNullOrBlank() && customStr.startsWith("{")) {
                            try {
                                val customJson = JSONObject(customStr)
                                // Handle "u" field
                                if (customJson.has("u")) {
                                    val uField = customJson.optString("u")
                                    if (!uField.isNullOrBlank() && uField != "null") {
                                        return uField.trim()
                                    }
                                }
                                // Handle "a" action field: e.g., {"a": {"url": "..."}}
                                if (customJson.has("a")) {
                                    val aField = customJson.optJSONObject("a")
                                    if (aField != null) {
                                        val aKeys = listOf("url", "targetUrl", "target_url", "launchUrl", "link")
                                        for (k in aKeys) {
                                            if (aField.has(k)) {
                                                val v = aField.optString(k)
                                                if (!v.isNullOrBlank() && v != "null") {
                                                    return v.trim()
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (ex: Exception) {
                                // Ignore nested JSON parsing error for custom
                            }
                        } else {
                            val customObj = payloadJson.optJSONObject("custom")
                            if (customObj != null) {
                                if (customObj.has("u")) {
                                    val uField = customObj.optString("u")
                                    if (!uField.isNullOrBlank() && uField != "null") {
                                        return uField.trim()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("NotificationUrlExtractor", "Error reading rawPayload: ${e.message}")
        }

        // 4. Try matching URL from the body or title text using Regex
        val urlFromBody = findUrlInString(body)
        if (!urlFromBody.isNullOrBlank()) {
            return urlFromBody
        }

        val urlFromTitle = findUrlInString(title)
        if (!urlFromTitle.isNullOrBlank()) {
            return urlFromTitle
        }

        return null
    }

    /**
     * Regex to match URLs in strings (supports http, https, whatsapp, intent, wa.me, youtube, youtu.be)
     */
    fun findUrlInString(text: String): String? {
        if (text.isBlank()) return null
        
        // URL regex: Matches http(s):// or known messaging schemes
        val urlRegex = "(https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]|whatsapp://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*|intent://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*)"
        val regex = Regex(urlRegex)
        val match = regex.find(text)
        if (match != null) {
            return match.value
        }
        
        // Also check for specific patterns like "wa.me/" or "youtu.be/" which might lack protocol
        if (text.contains("wa.me/")) {
            val parts = text.substringAfter("wa.me/").substringBefore(" ").substringBefore("\n")
            return "https://wa.me/$parts"
        }
        if (text.contains("youtu.be/")) {
            val parts = text.substringAfter("youtu.be/").substringBefore(" ").substringBefore("\n")
            return "https://youtu.be/$parts"
        }
        if (text.contains("youtube.com/")) {
            val parts = text.substringAfter("youtube.com/").substringBefore(" ").substringBefore("\n")
            return "https://youtube.com/$parts"
        }

        return null
    }

    /**
     * Handles opening the URL destination.
     * - Normalizes URL scheme (adds https:// or the site host if missing).
     * - Attempts to launch native apps (YouTube, WhatsApp) if available.
     * - Falls back to loading the URL into the app's WebView, or launching MainActivity with TARGET_URL.
     */
    fun openUrlDestination(context: Context, rawUrl: String?, webViewLoader: ((String) -> Unit)? = null) {
        if (rawUrl.isNullOrBlank()) return

        var normalizedUrl = rawUrl.trim()
        
        // Normalize scheme if no protocol is present
        if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://") && 
            !normalizedUrl.startsWith("whatsapp://") && !normalizedUrl.startsWith("intent://") && !normalizedUrl.startsWith("youtube://") &&
            !normalizedUrl.startsWith("tel:") && !normalizedUrl.startsWith("mailto:") && 
            !normalizedUrl.startsWith("sms:") && !normalizedUrl.startsWith("geo:")) {
            
            // Check if it's a relative URL like "/results" or "page/contact"
            if (normalizedUrl.startsWith("/")) {
                normalizedUrl = "https://school.example" + normalizedUrl
            } else if (normalizedUrl.contains("youtube.com") || normalizedUrl.contains("youtu.be") || normalizedUrl.contains("wa.me") || normalizedUrl.startsWith("www.")) {
                normalizedUrl = "https://" + normalizedUrl
            } else {
                normalizedUrl = "https://school.example/" + normalizedUrl
            }
        }

        Log.d("NotificationUrlExtractor", "🚀 Opening URL Destination: $normalizedUrl")

        // 1. Check for YouTube app
        if (normalizedUrl.lowercase(Locale.ROOT).let { it.contains("youtube.com") || it.contains("youtu.be") || it.startsWith("youtube://") }) {
            try {
                // Construct native app intent view
                val youtubeAppIntent = Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(youtubeAppIntent)
                Log.d("NotificationUrlExtractor", "✅ Launched YouTube app for: $normalizedUrl")
                return
            } catch (e: Exception) {
                Log.e("NotificationUrlExtractor", "YouTube app launch failed, falling back to browser/webview: ${e.message}")
            }
        }

        // 2. Check for WhatsApp app
        if (normalizedUrl.lowercase(Locale.ROOT).let { it.contains("wa.me") || it.contains("api.whatsapp.com") || it.startsWith("whatsapp://") }) {
            try {
                // whatsapp:// links are bound to the WhatsApp package; web links open in any handler
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)).apply {
                    if (normalizedUrl.lowercase(Locale.ROOT).startsWith("whatsapp://")) {
                        setPackage("com.whatsapp")
                    }
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                Log.d("NotificationUrlExtractor", "✅ Launched WhatsApp app for: $normalizedUrl")
                return
            } catch (e: Exception) {
                Log.e("NotificationUrlExtractor", "WhatsApp app launch failed, trying web intent fallback: ${e.message}")
                // Try standard intent view fallback
                try {
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(fallbackIntent)
                    return
                } catch (ex: Exception) {
                    Log.e("NotificationUrlExtractor", "Fallback web intent failed: ${ex.message}")
                }
            }
        }

        // 3. Check for common system schemes (tel, mailto, sms, geo, intent)
        if (normalizedUrl.lowercase(Locale.ROOT).let { it.startsWith("tel:") || it.startsWith("mailto:") || it.startsWith("sms:") || it.startsWith("geo:") || it.startsWith("intent://") }) {
            try {
                // An intent:// link carries the intent itself; it may not name a component.
                val systemIntent = (if (normalizedUrl.startsWith("intent://")) Intent.parseUri(normalizedUrl, Intent.URI_INTENT_SCHEME).apply { component = null; selector = null }
                    else Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl))).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(systemIntent)
                Log.d("NotificationUrlExtractor", "✅ Launched system intent for scheme: $normalizedUrl")
                return
            } catch (e: Exception) {
                Log.e("NotificationUrlExtractor", "System scheme intent failed: ${e.message}")
            }
        }

        // 4. Fallback to either loading inside WebView or opening app WebView via intent
        if (webViewLoader != null) {
            Log.d("NotificationUrlExtractor", "🌐 Loading URL into WebView: $normalizedUrl")
            webViewLoader(normalizedUrl)
        } else {
            // Start MainActivity and pass URL as "TARGET_URL"
            try {
                val mainIntent = Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("TARGET_URL", normalizedUrl)
                }
                context.startActivity(mainIntent)
                Log.d("NotificationUrlExtractor", "🚀 Started MainActivity with TARGET_URL: $normalizedUrl")
            } catch (e: Exception) {
                Log.e("NotificationUrlExtractor", "Failed to start MainActivity with TARGET_URL: ${e.message}")
            }
        }
    }
}
