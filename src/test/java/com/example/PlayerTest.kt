/*
 * Drives MainActivity's YouTube player dialog under Robolectric through its two JavaScript bridges
 * and checks what the dialog shows and what it sends back to the page. open finds the activity's
 * only WebView and calls the bridge registered on it as "AndroidYoutubePlayer", which should bring
 * up a dialog. player then finds the dialog's own WebView, and js calls its "YouTubePlayerBridge"
 * callbacks as the page script would. player and js need an open dialog, so every test calls open
 * first, and each helper waits for idle so assertions see the recomposed UI.
 */
package com.example

import android.view.WindowInsets.Type.statusBars
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.expectValue
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

private const val ID = "dQw4w9WgXcQ"

@RunWith(AndroidJUnit4::class)
class PlayerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun open(raw: String, title: String) {
        // single() fails the test unless the activity's view tree holds exactly one WebView. The
        // Robolectric shadow returns the object the app registered with addJavascriptInterface.
        val w = rule.activity.window.decorView.webViews().single()
        (shadowOf(w).getJavascriptInterface("AndroidYoutubePlayer") as AndroidYoutubePlayerBridge).open(raw, title)
        rule.waitForIdle()
    }
    /**
     * The dialog has its own window, so its WebView is reached through the dialog semantics node's
     * root view, not the activity's decor view.
     */
    private fun player(): WebView =
        (rule.onNode(isDialog()).fetchSemanticsNode().root as ViewRootForTest).view.webViews().single()
    private fun js(f: YouTubePlayerBridge.() -> Unit) {
        (shadowOf(player()).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).f()
        rule.waitForIdle()
    }
    private fun close() = rule.onNodeWithContentDescription("Close Player").performClick()
    /**
     * Infix and binds tighter than !=, so this masks the status-bar bit out of the requested
     * visible types before comparing. insetsController is read with !!, so this needs API 30 or
     * later.
     */
    private fun barsVisible() = rule.activity.window.insetsController!!.requestedVisibleTypes and statusBars() != 0

    @Test fun opensValidVideosOnly() {
        // A full watch URL with an extra t parameter and a bare id must both resolve to the same
        // id and show the given title.
        for ((raw, title) in listOf("https://www.youtube.com/watch?v=$ID&t=5" to "Url", ID to "Bare")) {
            open(raw, title)
            rule.onNodeWithText(title).assertExists()
            // lastLoadDataWithBaseURL holds the HTML the dialog loaded. Finding the videoId
            // literal shows the id reached the player page.
            assertTrue(shadowOf(player()).lastLoadDataWithBaseURL.data.contains("videoId: '$ID'"))
            close()
        }
        // "short" is not a complete id, so neither the dialog nor the title may appear.
        open("https://example.com/watch?v=short", "Bad")
        rule.onNode(isDialog()).assertDoesNotExist()
        rule.onNodeWithText("Bad").assertDoesNotExist()
    }

    @Test fun playerCallbacksDriveControls() {
        open(ID, "T")
        // 42 of 120 seconds must show as 0:42 and 2:00 and as a progress range of 42 within
        // 0..120.
        js { onPlayerTimeUpdate(42f, 120f) }
        rule.onNodeWithText("0:42").assertExists()
        rule.onNodeWithText("2:00").assertExists()
        rule.onNode(expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(42f, 0f..120f))).assertExists()
        // In the IFrame API, state 1 is playing and 2 is paused, so the button flips from Pause to
        // Play.
        js { onPlayerStateChange(1) }
        rule.onNodeWithContentDescription("Pause").assertExists()
        js { onPlayerStateChange(2) }
        rule.onNodeWithContentDescription("Play").assertExists()
        rule.onNodeWithContentDescription("Pause").assertDoesNotExist()
    }

    @Test fun doubleTapsSeekWithinBounds() {
        open(ID, "T")
        val s = shadowOf(player())
        js { onPlayerTimeUpdate(4f, 120f) }
        // A double tap at 10% of the width seeks backward. From 4 s it must stop at 0, not go
        // negative.
        rule.onNode(isDialog()).performTouchInput { doubleClick(percentOffset(0.1f, 0.5f)) }
        rule.waitForIdle()
        // The script itself is the failure message, so a mismatch shows what was actually sent.
        assertTrue(s.lastEvaluatedJavascript, s.lastEvaluatedJavascript.contains("seekTo(0.0, true)"))
        js { onPlayerTimeUpdate(115f, 120f) }
        // A forward double tap from 115 s must stop at the 120 s duration.
        rule.onNode(isDialog()).performTouchInput { doubleClick(percentOffset(0.9f, 0.5f)) }
        rule.waitForIdle()
        assertTrue(s.lastEvaluatedJavascript, s.lastEvaluatedJavascript.contains("seekTo(120.0, true)"))
    }

    @Test fun closeDismissesAndLeavesFullscreen() {
        assertTrue(barsVisible())
        open(ID, "T")
        assertEquals(false, barsVisible())
        // The WebView is captured before close because player() needs the dialog to exist.
        val p = player()
        close()
        rule.onNode(isDialog()).assertDoesNotExist()
        assertTrue(shadowOf(p).wasDestroyCalled())
        assertTrue(barsVisible())
    }

    @Test fun retryReloadsAfterError() {
        open(ID, "T")
        val s = shadowOf(player())
        val first = s.lastLoadDataWithBaseURL
        js { onPlayerError(150) }
        rule.onNodeWithText("Retry Playback").performClick()
        rule.onNodeWithText("Retry Playback").assertDoesNotExist()
        // assertNotSame checks identity, so a new load object proves the page was loaded again.
        assertNotSame(first, s.lastLoadDataWithBaseURL)
        assertTrue(s.lastLoadDataWithBaseURL.data.contains("videoId: '$ID'"))
    }
}
