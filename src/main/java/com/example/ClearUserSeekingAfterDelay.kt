package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Helper to hide seeking state delayed
suspend fun clearUserSeekingAfterDelay(
    isUserSeeking: MutableState<Boolean>
) {
    // If the coroutine is cancelled during this wait, the flag stays true.
    delay(350)
    isUserSeeking.value = false
}
