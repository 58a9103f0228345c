/*
 * Starts app-wide notification handling when the process begins and funnels every notification
 * into one model. onCreate sets the static instance, initializes NotificationStore, checks the FCM
 * token in the background and initializes OneSignal with foreground and click listeners.
 * Foreground OneSignal notifications and locally simulated ones follow the same path: derive
 * importance and a target URL, save a StoredNotification, then tryEmit a SimulatedNotification on
 * incomingNotifications for in-app collectors. Important foreground notifications also start
 * OverlayNotificationService, and clicks open the target URL. simulateNotificationReceived saves
 * through instance, so onCreate must run first.
 */
package com.example

import android.app.Application
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class MainApplication : Application() {

    companion object {
        /**
         * Set once in onCreate; reading it before then throws
         * UninitializedPropertyAccessException, and the private setter keeps other classes from
         * replacing it.
         */
        lateinit var instance: MainApplication
            private set

        /**
         * With replay 0, a collector sees only notifications emitted after it subscribes, and with
         * no collectors tryEmit succeeds but the value is dropped. The 64-slot buffer lets tryEmit
         * return without suspending; once 64 items are waiting on a slow collector, tryEmit
         * returns false and that notification is not delivered in-app, although it has already
         * been saved.
         */
        private val _incomingNotifications = MutableSharedFlow<SimulatedNotification>(
            replay = 0,
            extraBufferCapacity = 64
        )
        /**
         * Exposed read-only so only this class can emit.
         */
        val incomingNotifications = _incomingNotifications.asSharedFlow()

        /**
         * Simulates an incoming notification for local testing.
         * Stores the notification and emits it as an incoming notification.
         */
        fun simulateNotificationReceived(title: String, body: String, imageUrl: String? = null, customTargetUrl: String? = null) {
            // Importance is a case-insensitive marker match in either field; for example, the
            // title "*IMP* Exam moved" is important, while "Imp notice" is not.
            val isImportant = title.contains("*Imp*", ignoreCase = true) || body.contains("*Imp*", ignoreCase = true)
            // An explicit URL wins, then the first URL found in the body, then one found in the
            // title; the result is null when none exist.
            val targetUrl = customTargetUrl ?: NotificationUrlExtractor.findUrlInString(body) ?: NotificationUrlExtractor.findUrlInString(title)
            val notification = SimulatedNotification(
                id = java.util.UUID.randomUUID().toString(),
                title = title,
                body = body,
                imageUrl = if (imageUrl.isNullOrBlank()) null else imageUrl,
                targetUrl = targetUrl,
                isImportant = isImportant
            )
            
            // Save to the notification store
            try {
                val store = StoredNotification(
                    id = notification.id,
                    title = notification.title,
                    body = notification.body,
                    imageUrl = notification.imageUrl,
                    targetUrl = notification.targetUrl,
                    isImportant = notification.isImportant,
                    timestamp = notification.timestamp
                )
                // If this is called before instance is set, the access throws inside the try, so
                // the failure is only logged and the emit below still runs.
                NotificationStore.saveNotification(instance, store)
            } catch (e: Exception) {
                Log.e("MainApplication", "Error saving simulated notification: ${e.message}")
            }
            
            // Emit event on bus
            val emitted = _incomingNotifications.tryEmit(notification)
            Log.d("MainApplication", "Simulated notification posted. Sent success: $emitted, payload: $notification")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that later code in onCreate and the listeners can rely on instance.
        instance = this
        
        // Initialize our NotificationStore
        NotificationStore.init(this)
        
        // Verify FCM token registration and reset it on TOO_MANY_REGISTRATIONS
        CoroutineScope(Dispatchers.IO).launch {
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        val errorMsg = task.exception?.message ?: ""
                        Log.w("MainApplication", "FCM Token check issue: $errorMsg")
                        // Only a failure whose message contains TOO_MANY_REGISTRATIONS, in any
                        // letter case, triggers a reset; any other failure is just logged.
                        if (errorMsg.contains("TOO_MANY_REGISTRATIONS", ignoreCase = true)) {
                            Log.w("MainApplication", "TOO_MANY_REGISTRATIONS detected. Resetting FCM token cache...")
                            try {
                                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { delTask ->
                                    if (delTask.isSuccessful) {
                                        Log.d("MainApplication", "FCM token successfully reset after TOO_MANY_REGISTRATIONS.")
                                        // After a successful delete, the token is requested again
                                        // to obtain a fresh registration.
                                        FirebaseMessaging.getInstance().token
                                    } else {
                                        Log.w("MainApplication", "FCM token reset issue: ${delTask.exception?.message}")
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("MainApplication", "Error deleting FCM token: ${e.message}")
                            }
                        }
                    } else {
                        // Token is active
                        Log.d("MainApplication", "FCM token active.")
                    }
                }
            } catch (e: Throwable) {
                Log.e("MainApplication", "Error during FCM token check: ${e.message}")
            }
        }
        
        try {
            val oneSignalAppId = "YOUR_ONESIGNAL_APP_ID"
            
            // OneSignal logging at warning level
            OneSignal.Debug.logLevel = LogLevel.WARN
            
            // Initialize OneSignal SDK
            OneSignal.initWithContext(this, oneSignalAppId)
            
            // Opt-in / register for push
            OneSignal.User.pushSubscription.optIn()
            Log.d("MainApplication", "Auto-subscribed device to OneSignal push notifications.")
            
            // Setup OneSignal foreground listener (notifications received while the app is in the foreground)
            OneSignal.Notifications.addForegroundLifecycleListener(object : com.onesignal.notifications.INotificationLifecycleListener {
                // A missing title becomes "Alert" and a missing body becomes empty, so the
                // importance check and URL extraction always get non-null strings.
                override fun onWillDisplay(event: com.onesignal.notifications.INotificationWillDisplayEvent) {
                    val displayableNotification = event.notification
                    val title = displayableNotification.title ?: "Alert"
                    val body = displayableNotification.body ?: ""
                    
                    // Extract image and target URL
                    val bigPictureUrl = NotificationImageExtractor.extractImageUrl(displayableNotification)
                    val targetUrl = NotificationUrlExtractor.extractTargetUrl(displayableNotification, title, body)
                    
                    // Check if the notification is important
                    val isImportant = title.contains("*Imp*", ignoreCase = true) || body.contains("*Imp*", ignoreCase = true)
                    
                    // OneSignal's id is reused when present, so the stored and emitted copies
                    // share it; otherwise a random UUID is generated.
                    val notificationId = displayableNotification.notificationId ?: java.util.UUID.randomUUID().toString()
                    
                    val simNotification = SimulatedNotification(
                        id = notificationId,
                        title = title,
                        body = body,
                        imageUrl = bigPictureUrl,
                        targetUrl = targetUrl,
                        isImportant = isImportant
                    )
                    
                    // Store all notifications
                    val storedNotif = StoredNotification(
                        id = simNotification.id,
                        title = simNotification.title,
                        body = simNotification.body,
                        imageUrl = simNotification.imageUrl,
                        targetUrl = simNotification.targetUrl,
                        isImportant = simNotification.isImportant,
                        timestamp = simNotification.timestamp
                    )
                    // Every foreground notification is saved before it is emitted, so it is kept
                    // even if no collector receives it.
                    NotificationStore.saveNotification(this@MainApplication, storedNotif)
                    
                    // Broadcast in-app incoming notification
                    _incomingNotifications.tryEmit(simNotification)
                    
                    // If important, trigger the pop-up overlay via OverlayNotificationService
                    if (isImportant) {
                        Log.d("MainApplication", "🚨 Important Notification received in foreground handler: $title. Target URL: $targetUrl")
                        
                        try {
                            // The extra keys match the ones MainActivity.processIntent reads;
                            // IMAGE_URL and TARGET_URL may be null.
                            val overlayIntent = android.content.Intent(this@MainApplication, OverlayNotificationService::class.java).apply {
                                action = "com.example.ACTION_SHOW_POPUP"
                                putExtra("TITLE", title)
                                putExtra("BODY", body)
                                putExtra("IMAGE_URL", bigPictureUrl)
                                putExtra("TARGET_URL", targetUrl)
                            }
                            try {
                                // From API 26 a service started this way must use
                                // startForegroundService, and the platform then expects the
                                // service to call startForeground soon after. A refused start is
                                // logged and otherwise ignored.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    startForegroundService(overlayIntent)
                                } else {
                                    startService(overlayIntent)
                                }
                            } catch (e: Exception) {
                                Log.w("MainApplication", "Foreground overlay trigger notice: ${e.message}")
                            }
                        } catch (e: Exception) {
                            Log.w("MainApplication", "Foreground overlay trigger notice: ${e.message}")
                        }
                    }
                }
            })
            
            // Add notification click listener
            OneSignal.Notifications.addClickListener(object : com.onesignal.notifications.INotificationClickListener {
                // A click saves and emits nothing; it only opens the resolved URL, and a null or
                // blank URL does nothing.
                override fun onClick(event: com.onesignal.notifications.INotificationClickEvent) {
                    val notification = event.notification
                    val title = notification.title ?: "Alert"
                    val body = notification.body ?: ""
                    val targetUrl = NotificationUrlExtractor.extractTargetUrl(notification, title, body)
                    
                    Log.d("MainApplication", "🔔 OneSignal Notification Clicked! Title: $title, Target URL: $targetUrl")
                    
                    if (!targetUrl.isNullOrBlank()) {
                        NotificationUrlExtractor.openUrlDestination(this@MainApplication, targetUrl)
                    }
                }
            })
        } catch (e: Exception) {
            // Any failure during setup is logged with its stack trace, and the steps after it do
            // not run, so some listeners may not be registered.
            Log.e("MainApplication", "Error initializing OneSignal: ${e.message}", e)
        }
    }
}
