/*
 * Finds an image link for a received notification by trying sources in a fixed order and returning
 * the first value that passes isValidImageUrl, trimmed. extractImageUrl checks bigPicture, then
 * largeIcon, then named keys in additionalData, and finally a rawPayload field read by reflection.
 * That payload is parsed as JSON and searched at its top level and then in the object under
 * custom.a. Each source and each key list is searched in the order written, so an earlier match
 * hides any later one. Errors in the reflection step are logged and the search ends with null
 * instead of throwing.
 */
package com.example

import android.util.Log
import com.onesignal.notifications.INotification
import org.json.JSONObject

object NotificationImageExtractor {

    /**
     * Validates whether a provided URL string represents a valid direct image link or data URI.
     */
    fun isValidImageUrl(url: String?): Boolean {
        // Null, empty and whitespace-only input is rejected before trimming, so the trim below
        // never sees null.
        if (url.isNullOrBlank()) return false
        val trimmed = url.trim()

        // Reject common placeholder values
        if (trimmed.equals("null", ignoreCase = true) || trimmed.equals("undefined", ignoreCase = true) ||
            trimmed.equals("none", ignoreCase = true)) return false

        // Allow standard HTTP/HTTPS link structures and inline data encodings
        return trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("data:image", ignoreCase = true)
    }

    /**
     * Scans a notification's properties for image links under multiple common OneSignal keys.
     */
    fun extractImageUrl(notification: INotification): String? {
        // 1. Try bigPicture field
        val bigPicture = notification.bigPicture
        // Only the first valid source is used: if bigPicture is "none" it is rejected and
        // largeIcon is tried next.
        if (isValidImageUrl(bigPicture)) {
            Log.d("NotificationImageExtractor", "⚡ Found image URL in bigPicture: $bigPicture")
            // Returns the trimmed text rather than the raw field; the ?. only satisfies the
            // nullable type, since validation has already ruled out null.
            return bigPicture?.trim()
        }

        // 2. Try largeIcon field
        val largeIcon = notification.largeIcon
        if (isValidImageUrl(largeIcon)) {
            Log.d("NotificationImageExtractor", "⚡ Found image URL in largeIcon: $largeIcon")
            return largeIcon?.trim()
        }

        // 3. Inspect additionalData payload fields dynamically
        val additionalData = notification.additionalData
        // Without additionalData the search goes straight to the reflection step.
        if (additionalData != null) {
            // List order sets priority: if both image and picture hold valid links, image wins.
            val possibleKeys = listOf(
                "image", "imageUrl", "image_url", 
                "img", "imgUrl", "img_url",
                "bigPicture", "big_picture",
                "largeIcon", "large_icon",
                "picture", "pic",
                "os_img", "att", "attachment"
            )
            for (key in possibleKeys) {
                if (additionalData.has(key)) {
                    // optString gives an empty string for a missing key and turns non-string
                    // values into text, so a number or object here fails validation instead of
                    // throwing.
                    val value = additionalData.optString(key)
                    if (isValidImageUrl(value)) {
                        Log.d("NotificationImageExtractor", "⚡ Found image URL in additionalData under key '$key': $value")
                        return value.trim()
                    }
                }
            }
        }

        // 4. Inspect rawPayload string directly using reflection
        try {
            // declaredFields lists only fields declared on the runtime class itself, not inherited
            // ones, so a rawPayload held in a superclass is not found and the method returns null.
            val fields = notification.javaClass.declaredFields
            val rawPayloadField = fields.find { it.name == "rawPayload" }
            if (rawPayloadField != null) {
                // Needed to read a non-public field; a failure here or in get is caught by the
                // outer handler.
                rawPayloadField.isAccessible = true
                val rawPayload = rawPayloadField.get(notification)
                if (rawPayload != null) {
                    // toString lets the field be read the same way whether it holds a String or a
                    // JSON object.
                    val rawStr = rawPayload.toString()
                    Log.d("NotificationImageExtractor", "🔍 Inspecting rawPayload: $rawStr")
                    // Throws if the text is not a JSON object; the outer catch then logs the error
                    // and the method returns null.
                    val jsonPayload = JSONObject(rawStr)

                    // This key set is smaller than the additionalData list and uses different
                    // names; it is checked before custom.
                    val payloadKeys = listOf(
                        "os_img", "b_pix", "big_picture",
                        "image_url", "image", "large_icon"
                    )
                    for (key in payloadKeys) {
                        if (jsonPayload.has(key)) {
                            val value = jsonPayload.optString(key)
                            if (isValidImageUrl(value)) {
                                Log.d("NotificationImageExtractor", "⚡ Found image URL in rawPayload top-level '$key': $value")
                                return value.trim()
                            }
                        }
                    }

                    // Check if there is a custom payload
                    if (jsonPayload.has("custom")) {
                        // custom may be a JSON string or a nested object; optString returns JSON
                        // text in both cases, so this branch parses either form.
                        val customJsonStr = jsonPayload.optString("custom")
                        if (customJsonStr.isNotBlank()) {
                            // A parse failure here abandons only the custom lookup; the method
                            // then returns null without logging the error.
                            try {
                                val customJson = JSONObject(customJsonStr)
                                if (customJson.has("a")) {
                                    // optJSONObject returns null when a is missing or is not an
                                    // object, which skips the key scan.
                                    val aPayload = customJson.optJSONObject("a")
                                    if (aPayload != null) {
                                        val aPayloadKeys = listOf(
                                            "image", "imageUrl", "image_url", 
                                            "img", "imgUrl", "img_url",
                                            "big_picture", "bigPicture"
                                        )
                                        for (key in aPayloadKeys) {
                                            if (aPayload.has(key)) {
                                                val value = aPayload.optString(key)
                                                if (isValidImageUrl(value)) {
                                                    Log.d("NotificationImageExtractor", "⚡ Found image URL in custom.a payload representation '$key': $value")
                                                    return value.trim()
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Ignore parsing errors of the custom payload
                            }
                        } else {
                            // Reached only when custom's text is blank; it reads custom as an
                            // object and scans the same keys under a.
                            val customJson = jsonPayload.optJSONObject("custom")
                            if (customJson != null && customJson.has("a")) {
                                val aPayload = customJson.optJSONObject("a")
                                if (aPayload != null) {
                                    val aPayloadKeys = listOf(
                                        "image", "imageUrl", "image_url", 
                                        "img", "imgUrl", "img_url",
                                        "big_picture", "bigPicture"
                                    )
                                    for (key in aPayloadKeys) {
                                        if (aPayload.has(key)) {
                                            val value = aPayload.optString(key)
                                            if (isValidImageUrl(value)) {
                                                Log.d("NotificationImageExtractor", "⚡ Found image URL in custom.a payload '$key': $value")
                                                return value.trim()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any reflection, JSON or other exception ends up here; it is logged and the method
            // returns null, so callers never see it.
            Log.e("NotificationImageExtractor", "Non-blocking error searching rawPayload: ${e.message}")
        }

        // Null means that no source held an http, https or data:image value.
        return null
    }
}
