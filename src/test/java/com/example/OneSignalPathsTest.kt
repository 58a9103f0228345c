/*
 * Feeds notifications into OneSignal's notification lifecycle service and checks what the app does
 * with them. Depending on the path, it stores them, emits them to MainApplication's flow, holds a
 * wake lock and starts OverlayNotificationService. When overlays are not allowed, it also starts
 * TranslucentNotificationActivity. Remote arrival, foreground display and click are each reached
 * through the lifecycle service; click goes through reflection on its listener field. The overlay
 * service is also run on its own, to show that it forwards its extras to MainActivity and then
 * stops.
 */
package com.example

import android.app.Application
import android.content.Intent
import com.onesignal.OneSignal
import com.onesignal.common.events.EventProducer
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.internal.NotificationClickEvent
import com.onesignal.notifications.internal.NotificationClickResult
import com.onesignal.notifications.internal.NotificationReceivedEvent
import com.onesignal.notifications.internal.NotificationWillDisplayEvent
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings

/** What runs when OneSignal hands the app a notification, and the overlay service it starts. */
@RunWith(AndroidJUnit4::class)
class OneSignalPathsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Fetched again on each use from OneSignal's service registry.
     */
    private val lifecycle get() = OneSignal.getService<INotificationLifecycleService>()
    private val feesUrl = "https://portal.learnhub.example/fees"
    /**
     * Id n-42 and a body ending in the fees URL; the assertions expect that URL to come back as
     * TARGET_URL.
     */
    private fun important() = testNotification("*Imp* Fees due", "Pay by Friday: $feesUrl") { notificationId = "n-42" }

    private fun assertOverlayServiceStarted() {
        val service = shadowOf(app).nextStartedService
        assertEquals(OverlayNotificationService::class.java.name, service.component?.className)
        assertEquals("com.example.ACTION_SHOW_POPUP", service.action)
        assertEquals(feesUrl, service.getStringExtra("TARGET_URL"))
    }

    @Test fun overlayServiceForwardsThePopupToMainActivity() {
        val intent = Intent(app, OverlayNotificationService::class.java).setAction("com.example.ACTION_SHOW_POPUP")
            .putExtra("TITLE", "*Imp* Fees due").putExtra("BODY", "Pay by Friday")
            .putExtra("IMAGE_URL", "https://cdn.example/fees.png").putExtra("TARGET_URL", feesUrl)
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        val service = Robolectric.buildService(OverlayNotificationService::class.java, intent).create().startCommand(0, 1).get()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("SHOW_IMPORTANT_POP", false))
        assertEquals(listOf("*Imp* Fees due", "Pay by Friday", "https://cdn.example/fees.png", feesUrl),
            listOf("TITLE", "BODY", "IMAGE_URL", "TARGET_URL").map { started.getStringExtra(it) })
        // After forwarding, the service is expected to stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun serviceExtensionStoresWakesAndFallsBackWithoutOverlayPermission() {
        // Without overlay permission, the overlay service is still started, and a translucent
        // activity is expected as well.
        ShadowSettings.setCanDrawOverlays(false)
        lifecycle.externalRemoteNotificationReceived(NotificationReceivedEvent(app, important()))
        assertEquals("n-42", NotificationStore.notificationsFlow.value.single().id)
        // The latest wake lock must still be held after the event returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertOverlayServiceStarted()
        val fallback = shadowOf(app).nextStartedActivity
        assertEquals(TranslucentNotificationActivity::class.java.name, fallback.component?.className)
        assertEquals("*Imp* Fees due", fallback.getStringExtra("TITLE"))
    }

    @Test fun foregroundListenerStoresEmitsAndStartsTheOverlay() {
        val received = mutableListOf<SimulatedNotification>()
        // Unconfined starts the collector at once on this thread, so it is subscribed before the
        // event below and receives any emission synchronously.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            MainApplication.incomingNotifications.collect { received += it }
        }
        lifecycle.externalNotificationWillShowInForeground(NotificationWillDisplayEvent(important()))
        collector.cancel()
        // The *Imp* title is expected to mark the notification important, and the URL in the body
        // becomes its target.
        assertTrue(received.any { it.id == "n-42" && it.isImportant && it.targetUrl == feesUrl })
        assertEquals("n-42", NotificationStore.notificationsFlow.value.single().id)
        assertOverlayServiceStarted()
    }

    @Test fun clickListenerOpensTheNotificationsUrl() {
        // The click listeners sit in a private field, read by reflection so a click can be fired
        // without a real notification tap.
        val field = lifecycle.javaClass.getDeclaredField("extOpenedCallback").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val listeners = field.get(lifecycle) as EventProducer<INotificationClickListener>
        listeners.fire { it.onClick(NotificationClickEvent(important(), NotificationClickResult(null, null))) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        // The URL comes from the notification body, as in the tests above.
        assertEquals(feesUrl, started.getStringExtra("TARGET_URL"))
    }
}
