/*
 * Turns taps on the player into playback actions. A double tap seeks 10 seconds back on the left
 * half or forward on the right half, then reveals the controls. A single tap toggles the controls.
 * All the state is passed in as Compose holders and handed on to seekTo, revealControls and
 * toggleControls.
 */
package com.example

import android.webkit.WebView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Coroutine helper function for double tap seek and single tap controls toggle
suspend fun PointerInputScope.detectPlayerTaps(
    currentSeconds: MutableFloatState,
    webViewRef: MutableState<WebView?>,
    showControlsOverlay: MutableState<Boolean>,
    controlsTriggerCounter: MutableState<Int>,
    totalDuration: MutableFloatState
) {
    detectTapGestures(
        onDoubleTap = { offset ->
            val width = this.size.width
            val isLeftSide = offset.x < (width / 2)

            // Calculate new position and seek
            if (isLeftSide) {
                val targetSeconds = (currentSeconds.floatValue - 10f).coerceAtLeast(0f)
                seekTo(currentSeconds, webViewRef, showControlsOverlay, controlsTriggerCounter, targetSeconds)
            } else {
                // With duration 100 and current 95, the target is 100; a duration of zero or less
                // leaves forward seeks unclamped.
                val targetSeconds = if (totalDuration.floatValue > 0) {
                    (currentSeconds.floatValue + 10f).coerceAtMost(totalDuration.floatValue)
                } else {
                    currentSeconds.floatValue + 10f
                }
                seekTo(currentSeconds, webViewRef, showControlsOverlay, controlsTriggerCounter, targetSeconds)
            }
            
            // Make sure controls reveal during double-tap seeking
            revealControls(showControlsOverlay, controlsTriggerCounter)
        },
        onTap = {
            toggleControls(showControlsOverlay, controlsTriggerCounter)
        }
    )
}
