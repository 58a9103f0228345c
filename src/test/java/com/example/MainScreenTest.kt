/*
 * Drives MainActivity's portal WebView by calling its BrowserWebViewClient callbacks and
 * JavaScript bridge objects directly. It then checks the Compose overlay (progress bar, offline
 * screen, banner, notification tab, diagnostics) and the Robolectric shadows (loaded URLs,
 * evaluated scripts, started activities, downloads, cookies). The client and bridges are fetched
 * fresh through the shadow of the decor's single WebView, so they belong to the current activity.
 * Callbacks that touch views run on the UI thread through the rule. The static popup payload and
 * the speech manager are reset before each test.
 */
package com.example

import android.Manifest
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.onesignal.OneSignal
import com.onesignal.user.internal.subscriptions.SubscriptionModelStore
import com.onesignal.user.internal.subscriptions.SubscriptionType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The main screen: the portal WebView and its client, the notification centre and the page bridges. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val webView get() = rule.activity.window.decorView.webViews().single()
    private val client get() = shadowOf(webView).webViewClient as BrowserWebViewClient
    private fun bridge(name: String) = shadowOf(webView).getJavascriptInterface(name) as WebAppBridge
    /**
     * Matches the indeterminate progress indicator shown while a page loads.
     */
    private val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    /**
     * A minimal main-frame GET request with a user gesture and no headers, which is all the
     * client's routing and error handling read here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Before fun reset() {
        MainActivity.triggeredBackgroundPopPayload.value = null
        NotificationSpeechManager.shutdown()
    }

    @Test fun startsWithThePortalHomeInBrowserWebViewClient() {
        assertEquals(PORTAL_HOME_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webViewClient is BrowserWebViewClient)
    }

    @Test fun pageLoadDrivesProgressBackStackScriptsAndEtokenCookie() {
        // Gives the push subscription a known id so the etoken cookie value can be checked;
        // first() fails the test if there is no push subscription.
        val push = OneSignal.getService<SubscriptionModelStore>().list().first { it.type == SubscriptionType.PUSH }
        push.id = "4b1e2c3d-sub"
        rule.runOnUiThread { client.onPageStarted(webView, PORTAL_HOME_URL, null) }
        rule.onNode(loading).assertExists()
        // The speech hook script is expected as early as onPageStarted, before the page finishes.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.AndroidTTS.speak"))
        rule.runOnUiThread {
            // With back history reported, the later back press should go to the WebView rather
            // than close the activity.
            shadowOf(webView).setCanGoBack(true)
            client.onPageFinished(webView, PORTAL_HOME_URL)
        }
        rule.onNode(loading).assertDoesNotExist()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("native-youtube-fab-btn"))
        assertTrue(CookieManager.getInstance().getCookie(PORTAL_HOME_URL).contains("etoken=4b1e2c3d-sub"))
        val scripts = mutableListOf<String>()
        // Records scripts instead of running them, so the scripts from each onPageFinished call
        // can be counted.
        val page = object : WebView(rule.activity) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { scripts += script }
        }
        rule.runOnUiThread { client.onPageFinished(page, "https://other.example/"); client.onPageFinished(page, PORTAL_HOME_URL) }
        // Of the two finished pages, only the portal one is expected to get the etoken script, so
        // the other host adds none.
        assertEquals(1, scripts.count { "etoken=4b1e2c3d-sub" in it })
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Exactly one goBack, which the canGoBack flag set above allows.
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test fun themeColorMetaPaintsTheStatusBarStrip() {
        val color = mutableStateOf(Color.White)
        fun pageAnswers(result: String) {
            syncThemeColor(rule.activity, color, webView)
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)
        }
        // evaluateJavascript hands back a JSON value, hence the quoted string; #1E3A8A is expected
        // to become Color(0xFF1E3A8A).
        pageAnswers("\"#1E3A8A\"")
        assertEquals(Color(0xFF1E3A8A), color.value)
        // A dark colour is expected to turn off light status bar appearance, so the flag reads
        // false.
        assertFalse(WindowCompat.getInsetsController(rule.activity.window, webView).isAppearanceLightStatusBars)
        // A null answer leaves the last colour in place.
        pageAnswers("null")
        assertEquals(Color(0xFF1E3A8A), color.value)
    }

    @Test fun mainFrameErrorShowsOfflineScreenAndRetryReloads() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A host lookup failure on the main frame is what should bring up the offline screen.
        rule.runOnUiThread { client.onReceivedError(webView, request(PORTAL_HOME_URL), error) }
        rule.onNodeWithText("You are offline").assertExists()
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithText("You are offline").assertDoesNotExist()
        // Retry hides the offline screen and reloads exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test fun linksGoToAppsDownloadsOrTheWebView() {
        val activity = shadowOf(rule.activity)
        fun route(url: String) = client.shouldOverrideUrlLoading(webView, request(url))
        // Each case checks the return value (true means the client handled the link itself) and
        // the intent it started. A tel: link opens the dialer. Video and mailto links open an
        // outside view. A PDF becomes a DownloadManager request. An ordinary portal page returns
        // false, so the WebView loads it.
        assertTrue(route("tel:+911234567890"))
        assertEquals(Intent.ACTION_DIAL, activity.nextStartedActivity.action)
        assertTrue(route("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", activity.nextStartedActivity.dataString)
        assertTrue(route("mailto:office@school.example"))
        assertEquals("mailto:office@school.example", activity.nextStartedActivity.dataString)
        assertTrue(route("https://portal.learnhub.example/notes/unit1.pdf"))
        val downloads = rule.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(downloads).requestCount)
        assertFalse(route("https://portal.learnhub.example/timetable"))

        // From here, startActivity fails when no activity matches, so the route for the whatsapp
        // link depends on which handlers are registered.
        shadowOf(rule.activity.application).checkActivities(true)
        val packages = shadowOf(rule.activity.packageManager)
        // Registers a fake activity in the given package that views links of one scheme.
        fun handler(pkg: String, scheme: String) = ComponentName(pkg, "$pkg.Main").also {
            packages.addActivityIfNotPresent(it)
            packages.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
        // With only an https handler, the app link is expected to be rewritten to its https web
        // form.
        handler("org.browser", "https")
        assertTrue(route("whatsapp://send?phone=919999999999"))
        assertEquals("https://api.whatsapp.com/send?phone=919999999999", activity.nextStartedActivity.dataString)
        // Once a handler for the scheme exists, the intent is expected to target that package
        // directly.
        handler("com.whatsapp", "whatsapp")
        assertTrue(route("whatsapp://send?phone=919999999999"))
        assertEquals("com.whatsapp", activity.nextStartedActivity.`package`)
    }

    @Test fun simulatedNotificationShowsInBannerAndTabAndIsStored() {
        // Stops automatic clock advance so time moves only by the explicit 100 ms steps below.
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { MainApplication.simulateNotificationReceived("Sports day", "Friday at 9 am") }
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("Friday at 9 am").assertExists()
        assertEquals("Sports day", NotificationStore.notificationsFlow.value.single().title)
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.mainClock.advanceTimeBy(100)
        // Two matches are expected: the banner and the row in the notifications tab.
        rule.onAllNodesWithText("Sports day").assertCountEquals(2)
    }

    @Test fun markAllReadClearsTheBadgeAndClearAllEmptiesTheTab() {
        rule.runOnUiThread {
            MainApplication.simulateNotificationReceived("Fees", "Due on the 5th")
            MainApplication.simulateNotificationReceived("Library", "Books due")
        }
        // The badge counts the two unread notifications.
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithContentDescription("Notifications").performClick()
        rule.onNodeWithText("Mark all read").performClick()
        rule.onNodeWithText("2").assertDoesNotExist()
        rule.onNodeWithText("Clear all").performClick()
        rule.onNodeWithText("There are no notifications yet.").assertExists()
        assertTrue(NotificationStore.notificationsFlow.value.isEmpty())
    }

    @Test fun speakReachesTextToSpeech() {
        // Called from the test thread, as page script would call it; the idle below runs whatever
        // it posts to the main thread.
        bridge("AndroidTTS").speak("Good morning class", "en-IN")
        shadowOf(Looper.getMainLooper()).idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech is expected only after init reports success.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Good morning class", tts.lastSpokenText)
    }

    @Test fun permissionsStatusReflectsTheAppsGrants() {
        // Grants and denials are set on the application, so the bridge should report the app's
        // actual permission state.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(rule.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val status = JSONObject(bridge("AndroidPermissions").getPermissionsStatus())
        assertTrue(status.getBoolean("camera"))
        assertFalse(status.getBoolean("audio"))
        // The JSON is expected to have exactly these five keys.
        assertEquals(setOf("notification", "draw_over_apps", "location", "camera", "audio"), status.keys().asSequence().toSet())
    }

    @Test fun openDiagnosticsListsThePageLoadLines() {
        // A finished page should add a log line that the diagnostics dialog then lists.
        rule.runOnUiThread { client.onPageFinished(webView, "https://portal.learnhub.example/results") }
        bridge("AndroidDiagnostics").openDiagnostics()
        rule.onNodeWithText("Loading complete: https://portal.learnhub.example/results", substring = true).assertExists()
        rule.onNodeWithText("Close").performClick()
        // Close should remove the dialog titled Diagnostics.
        rule.onNodeWithText("Diagnostics").assertDoesNotExist()
    }

    @Test fun clearCacheAndReloadPageActOnTheWebView() {
        bridge("AndroidDiagnostics").clearCache()
        // reloadPage is reached through the AndroidTTS bridge, not the diagnostics one.
        bridge("AndroidTTS").reloadPage()
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }
}
