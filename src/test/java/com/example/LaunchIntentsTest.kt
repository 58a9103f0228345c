/*
 * Launches MainActivity and TranslucentNotificationActivity with hand-built intent extras. Through
 * the Compose rule and Robolectric shadows, it checks what each activity shows, speaks, loads or
 * starts. The empty compose rule finds whatever activity launch() has opened. Every scenario is
 * kept so it can be closed after its test. Static state on MainActivity and the speech manager is
 * cleared before each test, so one test's popup or pending URL cannot leak into the next.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The intents that start the app's activities: the important popup, a pending link, the translucent popup. */
@RunWith(AndroidJUnit4::class)
class LaunchIntentsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val examsUrl = "https://portal.learnhub.example/exams"

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After fun closeScenarios() = scenarios.forEach { it.close() }

    @Before fun reset() {
        MainActivity.triggeredBackgroundPopPayload.value = null
        MainActivity.pendingLaunchUrl.value = null
        NotificationSpeechManager.shutdown()
    }

    /**
     * Only Boolean and String extras are handled; any other value fails the String cast.
     * onActivity runs before launch returns, so the lateinit is set by the time it is read.
     */
    private inline fun <reified A : Activity> launch(vararg extras: Pair<String, Any>): A {
        val intent = Intent(app, A::class.java)
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        lateinit var activity: A
        ActivityScenario.launch<A>(intent).also { scenarios += it }.onActivity { activity = it }
        return activity
    }

    /**
     * single() fails the test if the decor yields no WebView or more than one.
     */
    private fun mainWebView(activity: Activity) = shadowOf(activity.window.decorView.webViews().single())

    @Test fun importantPopIntentShowsSpeaksAndOpensThePopup() {
        val activity = launch<MainActivity>("SHOW_IMPORTANT_POP" to true, "TITLE" to "*Imp* Exam moved",
            "BODY" to "Now on Monday", "TARGET_URL" to examsUrl)
        rule.onNodeWithText("Now on Monday").assertExists()
        // Runs posted main-thread work so the speech engine exists before the test looks it up.
        shadowOf(Looper.getMainLooper()).idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine never reports init by itself, so the test reports success; the queued
        // text is expected to be spoken after that.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // In the expected text the *Imp* prefix is gone, and title and body are joined with a full
        // stop and a space.
        assertEquals("Exam moved. Now on Monday", tts.lastSpokenText)
        rule.onNodeWithText("Open").performClick()
        assertEquals(examsUrl, mainWebView(activity).lastLoadedUrl)
        // Opening the popup is expected to consume the payload and hide the popup.
        assertNull(MainActivity.triggeredBackgroundPopPayload.value)
        rule.onNodeWithText("Now on Monday").assertDoesNotExist()
    }

    @Test fun targetUrlIntentLoadsItsPage() {
        val activity = launch<MainActivity>("TARGET_URL" to examsUrl)
        rule.waitForIdle()
        assertEquals(examsUrl, mainWebView(activity).lastLoadedUrl)
        // Loading the target URL is expected to consume the pending URL.
        assertNull(MainActivity.pendingLaunchUrl.value)
    }

    private val busLate = arrayOf("TITLE" to "*Imp* Bus late", "BODY" to "Route 4 is delayed")

    @Test fun translucentPopupDismissFinishes() {
        val popup = launch<TranslucentNotificationActivity>(*busLate)
        rule.onNodeWithText("Route 4 is delayed").assertExists()
        rule.onNodeWithText("DISMISS").performClick()
        assertTrue(popup.isFinishing)
        // Dismiss only finishes the popup; no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun translucentPopupOpenAppOpensTheTargetUrl() {
        val popup = launch<TranslucentNotificationActivity>(*busLate, "TARGET_URL" to examsUrl)
        rule.onNodeWithText("OPEN APP").performClick()
        assertTrue(popup.isFinishing)
        // OPEN APP is expected to pass the target URL to MainActivity as its TARGET_URL extra.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(examsUrl, started.getStringExtra("TARGET_URL"))
    }
}
