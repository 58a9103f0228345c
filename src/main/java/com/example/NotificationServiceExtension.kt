/*
 * Handles each push that reaches the OneSignal background extension: it reads the title, body,
 * image and target URL, records the message in NotificationStore, and for messages marked "*Imp*"
 * tries to put it in front of the user. The important path runs in a fixed order: wake the screen,
 * ask OverlayNotificationService for a popup, then start TranslucentNotificationActivity if the
 * service start threw or overlays are not allowed. Each step has its own try/catch, so a failure
 * in one step does not stop the steps after it.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import java.util.UUID

class NotificationServiceExtension : INotificationServiceExtension {
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val notification = event.notification
        // Null title or body become empty strings, so the "*Imp*" check, the stored record and the
        // intent extras never carry null text.
        val title = notification.title ?: ""
        val body = notification.body ?: ""
        
        val imageUrl = NotificationImageExtractor.extractImageUrl(notification)
        val targetUrl = NotificationUrlExtractor.extractTargetUrl(notification, title, body)
        
        Log.d("NotificationServiceExtension", "🚨 OneSignal Background notification received: Title: $title, Body: $body, ImageUrl: $imageUrl, TargetUrl: $targetUrl")
        
        // Detect if notification contains "*Imp*" in title or body (case-insensitive)
        val isImportant = title.contains("*Imp*", ignoreCase = true) || body.contains("*Imp*", ignoreCase = true)

        // Any Throwable from reaching the application instance gives a null context, which skips
        // both the store write and the whole important path.
        val context: Context? = try { MainApplication.instance.applicationContext } catch (e: Throwable) { null }
        
        // Save notification to Local Notification Center
        if (context != null) {
            try {
                // A missing notificationId gets a random UUID. NotificationStore can still drop
                // this record if its newest entry has the same title and body and is less than 2
                // seconds older.
                val storedNotification = StoredNotification(
                    id = notification.notificationId ?: UUID.randomUUID().toString(),
                    title = title,
                    body = body,
                    imageUrl = imageUrl,
                    targetUrl = targetUrl,
                    isImportant = isImportant,
                    timestamp = System.currentTimeMillis(),
                    isRead = false
                )
                NotificationStore.saveNotification(context, storedNotification)
            } catch (e: Exception) {
                Log.e("NotificationServiceExtension", "Error saving notification to NotificationStore: ${e.message}")
            }
        }

        // The match ignores case, so a body such as "Exam *imp* tomorrow" takes this path.
        if (isImportant && context != null) {
            // ==========================================
            // 1. Urgent Wakelock
            // Wake up the screen so the notification is seen.
            // ==========================================
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                val wakeLock = powerManager?.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP or
                    PowerManager.ON_AFTER_RELEASE,
                    "Eduwise:ImportantPopupWakeLock"
                )
                // The timed acquire releases the lock by itself after 8000 ms, so no release call
                // is made; ON_AFTER_RELEASE keeps the screen on a little longer.
                wakeLock?.acquire(8000L) // Acquire a short wakelock of 8 seconds
            } catch (we: Exception) {
                Log.w("NotificationServiceExtension", "WakeLock acquisition notice: ${we.message}")
            }

            // ==========================================
            // 2. Foreground Service launcher
            // Asks the overlay service to show the notification popup.
            // ==========================================
            val serviceIntent = Intent(context, OverlayNotificationService::class.java).apply {
                action = "com.example.ACTION_SHOW_POPUP"
                putExtra("TITLE", title)
                putExtra("BODY", body)
                putExtra("IMAGE_URL", imageUrl)
                putExtra("TARGET_URL", targetUrl)
            }
            var overlayLaunched = false
            try {
                // From API 26 (O), a service started from the background has to go through
                // startForegroundService; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                // This is reached only when the start call returned without throwing, and the
                // fallback below depends on it.
                overlayLaunched = true
                Log.d("NotificationServiceExtension", "⚡ Executed Foreground Overlay service call from Background extension.")
            } catch (e: Exception) {
                Log.e("NotificationServiceExtension", "❌ Failed starting Overlay service: ${e.message}")
            }

            // ==========================================
            // 3. Fallback dialog activity (Direct Activity launch)
            // Launches if the service could not be started or Overlay permission isn't enabled.
            // ==========================================
            val hasOverlayPerm = Settings.canDrawOverlays(context)
            // The fallback also runs after a successful service start when overlay permission is
            // missing, so in that case both the service and the activity are asked to show the
            // same message.
            if (!overlayLaunched || !hasOverlayPerm) {
                try {
                    val dialogIntent = Intent(context, TranslucentNotificationActivity::class.java).apply {
                        // NEW_TASK is required to start an activity from a non-activity context.
                        // SINGLE_TOP with CLEAR_TOP reuses an existing instance and gives it the
                        // new extras instead of stacking a second copy.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or 
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("TITLE", title)
                        putExtra("BODY", body)
                        putExtra("IMAGE_URL", imageUrl)
                        putExtra("TARGET_URL", targetUrl)
                    }
                    context.startActivity(dialogIntent)
                    Log.d("NotificationServiceExtension", "⚡ Launched TranslucentNotificationActivity overlay fallback.")
                } catch (ex: Exception) {
                    Log.e("NotificationServiceExtension", "❌ Failed fallback activity start: ${ex.message}")
                }
            }
        }
    }
}
