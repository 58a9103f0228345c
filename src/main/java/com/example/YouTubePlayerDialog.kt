package com.example

import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

/** The JavaScript name under which the player page reaches its YouTubePlayerBridge. */
private const val PLAYER_BRIDGE_NAME = "YouTubePlayerBridge"

/** Hides the system bars while enabled, and shows them again when not. */
fun applyFullscreenMode(activity: Activity, enabled: Boolean) {
    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    if (enabled) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

/** Moves the position to targetSeconds, tells the player page to seek there and shows the controls. */
fun seekTo(
    currentSeconds: MutableFloatState,
    webViewRef: MutableState<WebView?>,
    showControlsOverlay: MutableState<Boolean>,
    controlsTriggerCounter: MutableState<Int>,
    targetSeconds: Float
) {
    currentSeconds.floatValue = targetSeconds
    webViewRef.value?.evaluateJavascript("if (window.player && player.seekTo) { player.seekTo($targetSeconds, true); }", null)
    revealControls(showControlsOverlay, controlsTriggerCounter)
}

/** Shows the controls; bumping the counter restarts their auto-hide timer. */
fun revealControls(showControlsOverlay: MutableState<Boolean>, controlsTriggerCounter: MutableState<Int>) {
    showControlsOverlay.value = true
    controlsTriggerCounter.value++
}

fun toggleControls(showControlsOverlay: MutableState<Boolean>, controlsTriggerCounter: MutableState<Int>) {
    showControlsOverlay.value = !showControlsOverlay.value
    controlsTriggerCounter.value++
}

private fun playerPage(videoId: String) = """
<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#player{width:100%;height:100%}</style>
</head><body><div id="player"></div>
<script>
var B = window.$PLAYER_BRIDGE_NAME, player, timer;
function report() { if (player && player.getCurrentTime) B.onPlayerTimeUpdate(player.getCurrentTime() || 0, player.getDuration() || 0); }
function reportQualities() { B.onAvailableQualities(JSON.stringify(player.getAvailableQualityLevels() || [])); }
function onYouTubeIframeAPIReady() {
  player = new YT.Player('player', { width: '100%', height: '100%', videoId: '$videoId',
    playerVars: { autoplay: 1, controls: 0, playsinline: 1, rel: 0, fs: 0, modestbranding: 1 },
    events: {
      onReady: function(e) { e.target.playVideo(); report(); reportQualities(); },
      onStateChange: function(e) {
        B.onPlayerStateChange(e.data); clearInterval(timer);
        if (e.data === 1) { timer = setInterval(report, 500); reportQualities(); }
        report();
      },
      onPlaybackQualityChange: function(e) { B.onPlayerQualityChange(e.data); },
      onError: function(e) { B.onPlayerError(e.data); }
    } });
}
document.addEventListener('click', function() { B.onVideoTap(); });
document.addEventListener('dblclick', function(e) { B.onVideoDoubleTap(e.clientX < window.innerWidth / 2); });
var tag = document.createElement('script'); tag.src = 'https://www.youtube.com/iframe_api';
document.head.appendChild(tag);
</script></body></html>
"""

private fun qualityLabel(code: String) = when (code) {
    "tiny" -> "144p"
    "small" -> "240p"
    "medium" -> "360p"
    "large" -> "480p"
    "hd720" -> "720p"
    "hd1080" -> "1080p"
    "hd1440" -> "1440p"
    "hd2160" -> "2160p"
    "auto" -> "Auto"
    else -> code
}

private fun formatTime(seconds: Float): String {
    val total = seconds.toInt().coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}

/**
 * A full-screen native player for one YouTube video: the IFrame API page in a WebView that can't
 * navigate away, with its own controls over it.
 */
@Composable
fun NativeYouTubePlayerDialog(videoId: String, title: String?, onDismiss: () -> Unit) {
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val currentSeconds = remember { mutableFloatStateOf(0f) }
    val totalDuration = remember { mutableFloatStateOf(0f) }
    val isPlaying = remember { mutableStateOf(false) }
    val showControlsOverlay = remember { mutableStateOf(true) }
    val controlsTriggerCounter = remember { mutableStateOf(0) }
    val isUserSeeking = remember { mutableStateOf(false) }
    val qualityOptions = remember { mutableStateListOf<VideoQualityOption>() }
    val currentQuality = remember { mutableStateOf("auto") }
    val isQualityMenuOpen = remember { mutableStateOf(false) }
    val playerError = remember { mutableStateOf<Int?>(null) }

    val loadVideo: (WebView) -> Unit = {
        it.loadDataWithBaseURL("https://www.youtube.com", playerPage(videoId), "text/html", "utf-8", null)
    }
    val seekBy: (Float) -> Unit = { delta ->
        var target = (currentSeconds.floatValue + delta).coerceAtLeast(0f)
        if (totalDuration.floatValue > 0) target = target.coerceAtMost(totalDuration.floatValue)
        seekTo(currentSeconds, webViewRef, showControlsOverlay, controlsTriggerCounter, target)
    }

    DisposableEffect(Unit) {
        applyFullscreenMode(activity, true)
        WebViewDisposer(activity, webViewRef)
    }
    LaunchedEffect(showControlsOverlay.value, controlsTriggerCounter.value, isPlaying.value) {
        if (showControlsOverlay.value && isPlaying.value) {
            delay(4000)
            showControlsOverlay.value = false
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = UrlBlockingWebViewClient()
                    webChromeClient = WebChromeClient()
                    addJavascriptInterface(YouTubePlayerBridge(
                        onStateChange = { state -> activity.runOnUiThread { isPlaying.value = state == 1 } },
                        onTimeUpdate = { time, duration ->
                            activity.runOnUiThread {
                                if (!isUserSeeking.value) currentSeconds.floatValue = time
                                totalDuration.floatValue = duration
                            }
                        },
                        onQualityChange = { quality -> activity.runOnUiThread { currentQuality.value = quality } },
                        onAvailableQualitiesReceived = { json ->
                            activity.runOnUiThread {
                                val codes = JSONArray(json)
                                qualityOptions.clear()
                                for (i in 0 until codes.length()) {
                                    val code = codes.getString(i)
                                    qualityOptions.add(VideoQualityOption(qualityLabel(code), code))
                                }
                            }
                        },
                        onErrorOccurred = { code -> activity.runOnUiThread { playerError.value = code } },
                        onTapOccurred = { activity.runOnUiThread { toggleControls(showControlsOverlay, controlsTriggerCounter) } },
                        onDoubleTapOccurred = { isLeftSide -> activity.runOnUiThread { seekBy(if (isLeftSide) -10f else 10f) } }
                    ), PLAYER_BRIDGE_NAME)
                    webViewRef.value = this
                    loadVideo(this)
                }
            })
            Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                detectPlayerTaps(currentSeconds, webViewRef, showControlsOverlay, controlsTriggerCounter, totalDuration)
            })
            if (showControlsOverlay.value) {
                Box(modifier = Modifier.fillMaxSize().background(Color(0x66000000))) {
                    Row(
                        modifier = Modifier.align(Alignment.TopStart).fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = onDismiss, content = NativeYouTubePlayerDialogContent.closeIcon)
                        Text(
                            title ?: "",
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Box {
                            TextButton(onClick = { isQualityMenuOpen.value = true }) {
                                Text("Quality: ${qualityLabel(currentQuality.value)}", color = Color.White)
                            }
                            DropdownMenu(expanded = isQualityMenuOpen.value, onDismissRequest = { isQualityMenuOpen.value = false }) {
                                qualityOptions.forEach { option ->
                                    DropdownMenuItem(text = { Text(option.label) }, onClick = {
                                        isQualityMenuOpen.value = false
                                        webViewRef.value?.evaluateJavascript("if (window.player) { player.setPlaybackQuality('${option.qualityCode}'); }", null)
                                        revealControls(showControlsOverlay, controlsTriggerCounter)
                                    })
                                }
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = { seekBy(-10f) }, content = NativeYouTubePlayerDialogContent.rewindIcon)
                        IconButton(onClick = {
                            webViewRef.value?.evaluateJavascript(if (isPlaying.value) "player.pauseVideo();" else "player.playVideo();", null)
                            revealControls(showControlsOverlay, controlsTriggerCounter)
                        }) {
                            Icon(
                                if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (isPlaying.value) "Pause" else "Play",
                                tint = Color.White,
                                modifier = Modifier.size(48.dp)
                            )
                        }
                        IconButton(onClick = { seekBy(10f) }, content = NativeYouTubePlayerDialogContent.forwardIcon)
                    }
                    Row(
                        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(formatTime(currentSeconds.floatValue), color = Color.White)
                        Slider(
                            value = currentSeconds.floatValue,
                            onValueChange = {
                                isUserSeeking.value = true
                                currentSeconds.floatValue = it
                                revealControls(showControlsOverlay, controlsTriggerCounter)
                            },
                            onValueChangeFinished = {
                                seekTo(currentSeconds, webViewRef, showControlsOverlay, controlsTriggerCounter, currentSeconds.floatValue)
                                scope.launch { clearUserSeekingAfterDelay(isUserSeeking) }
                            },
                            valueRange = 0f..maxOf(totalDuration.floatValue, currentSeconds.floatValue, 1f),
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                        )
                        Text(formatTime(totalDuration.floatValue), color = Color.White)
                    }
                }
            }
            playerError.value?.let { code ->
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("This video can't be played (error $code).", color = Color.White)
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(24.dp)).background(Color(0xFFDC2626))
                            .clickable {
                                playerError.value = null
                                webViewRef.value?.let(loadVideo)
                            }
                            .padding(start = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        NativeYouTubePlayerDialogContent.retryIcon()
                        NativeYouTubePlayerDialogContent.retryLabel()
                    }
                }
            }
        }
    }
}
