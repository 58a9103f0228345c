package com.example

import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.example.ui.theme.MyApplicationTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** The portal's home page; the etoken cookie is set for its host. */
const val PORTAL_HOME_URL = "https://portal.learnhub.example/"

/**
 * The main screen: the portal in a WebView under a status-bar strip, with the notification
 * centre, the in-app banner, the important popup, the diagnostics window and the native player
 * over it.
 */
@Composable
fun App() {
    MyApplicationTheme {
        val context = LocalContext.current
        val activity = context as Activity
        val isWebLoading = remember { mutableStateOf(false) }
        val isNotificationTabVisible = remember { mutableStateOf(false) }
        val debugLogs = remember { mutableStateListOf<String>() }
        val statusBarColor = remember { mutableStateOf(Color.White) }
        val canGoBack = remember { mutableStateOf(false) }
        val pageFinishTrigger = remember { mutableStateOf(0) }
        val isOffline = remember { mutableStateOf(false) }
        val isDiagnosticsVisible = remember { mutableStateOf(false) }
        val chosenVideo = remember { mutableStateOf<Pair<String, String?>?>(null) }
        val banner = remember { mutableStateOf<SimulatedNotification?>(null) }
        val notifications by NotificationStore.notificationsFlow.collectAsState()

        val webView = remember {
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webChromeClient = WebChromeClient()
                webViewClient = BrowserWebViewClient(
                    isWebLoading, isNotificationTabVisible, debugLogs, activity, statusBarColor,
                    this, canGoBack, pageFinishTrigger, isOffline, context
                )
                val bridge = WebAppBridge(activity, this, debugLogs, isDiagnosticsVisible)
                addJavascriptInterface(bridge, "AndroidTTS")
                addJavascriptInterface(bridge, "AndroidPermissions")
                addJavascriptInterface(bridge, "AndroidDiagnostics")
                addJavascriptInterface(
                    AndroidYoutubePlayerBridge(activity) { id, title -> chosenVideo.value = id to title },
                    "AndroidYoutubePlayer"
                )
                loadUrl(PORTAL_HOME_URL)
            }
        }
        val openUrl: (String?) -> Unit = { url ->
            NotificationUrlExtractor.openUrlDestination(context, url) { webView.loadUrl(it) }
        }

        BackHandler(enabled = canGoBack.value) { webView.goBack() }
        BackHandler(enabled = isNotificationTabVisible.value) { isNotificationTabVisible.value = false }

        val pendingUrl = MainActivity.pendingLaunchUrl.value
        LaunchedEffect(pendingUrl) {
            if (pendingUrl != null) {
                openUrl(pendingUrl)
                MainActivity.pendingLaunchUrl.value = null
            }
        }
        LaunchedEffect(Unit) {
            MainApplication.incomingNotifications.collect { banner.value = it }
        }
        LaunchedEffect(banner.value) {
            if (banner.value != null) {
                delay(5000)
                banner.value = null
            }
        }

        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Box(modifier = Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).background(statusBarColor.value))
            if (isWebLoading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f).navigationBarsPadding()) {
                AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
                if (isOffline.value) {
                    OfflineScreen {
                        isOffline.value = false
                        webView.reload()
                    }
                }
                val unread = notifications.count { !it.isRead }
                Surface(
                    shape = CircleShape,
                    shadowElevation = 4.dp,
                    modifier = Modifier.align(Alignment.TopEnd).padding(10.dp)
                ) {
                    IconButton(onClick = { isNotificationTabVisible.value = !isNotificationTabVisible.value }) {
                        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                            Icon(Icons.Filled.Notifications, contentDescription = "Notifications")
                        }
                    }
                }
                if (isNotificationTabVisible.value) {
                    NotificationTab(
                        notifications = notifications,
                        onOpen = { url ->
                            isNotificationTabVisible.value = false
                            openUrl(url)
                        },
                        onClose = { isNotificationTabVisible.value = false }
                    )
                }
                banner.value?.let { shown ->
                    NotificationBanner(shown) {
                        banner.value = null
                        openUrl(shown.targetUrl)
                    }
                }
            }
        }

        MainActivity.triggeredBackgroundPopPayload.value?.let { payload ->
            ImportantPopup(payload) { url -> openUrl(url) }
        }
        if (isDiagnosticsVisible.value) {
            DiagnosticsWindow(debugLogs) { isDiagnosticsVisible.value = false }
        }
        chosenVideo.value?.let { (videoId, title) ->
            // A new video gets a new player, so its page is built for that ID.
            key(videoId) { NativeYouTubePlayerDialog(videoId, title) { chosenVideo.value = null } }
        }
    }
}

@Composable
private fun OfflineScreen(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("You are offline", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        Text("The portal could not be reached. Check your connection and try again.")
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
private fun NotificationTab(
    notifications: List<StoredNotification>,
    onOpen: (String) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    Surface(
        shape = RoundedCornerShape(16.dp),
        shadowElevation = 8.dp,
        modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).padding(start = 12.dp, end = 12.dp, top = 64.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Notifications", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("Close") }
            }
            Row {
                TextButton(onClick = { NotificationStore.markAllAsRead(context) }) { Text("Mark all read") }
                TextButton(onClick = { NotificationStore.clearAll(context) }) { Text("Clear all") }
            }
            HorizontalDivider()
            if (notifications.isEmpty()) {
                Text("There are no notifications yet.", modifier = Modifier.padding(vertical = 24.dp))
            } else {
                LazyColumn {
                    items(notifications, key = { it.id }) { notification ->
                        NotificationRow(notification, onOpen)
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(notification: StoredNotification, onOpen: (String) -> Unit) {
    val time = remember(notification.timestamp) {
        SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date(notification.timestamp))
    }
    Column(
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = notification.targetUrl != null) { notification.targetUrl?.let(onOpen) }
            .padding(vertical = 10.dp)
    ) {
        if (notification.isImportant) {
            Text("IMPORTANT", color = Color(0xFFDC2626), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            notification.title,
            fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(notification.body, style = MaterialTheme.typography.bodyMedium)
        notification.imageUrl?.let { NotificationImage(it, 160.dp, Modifier.padding(top = 6.dp)) }
        Text(time, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
    }
}

/** A notification's picture, cropped to the width it gets. */
@Composable
fun NotificationImage(url: String, maxHeight: Dp, modifier: Modifier = Modifier) {
    AsyncImage(
        model = url,
        contentDescription = "Notification image",
        contentScale = ContentScale.Crop,
        modifier = modifier.fillMaxWidth().heightIn(max = maxHeight)
    )
}

@Composable
private fun NotificationBanner(notification: SimulatedNotification, onClick: () -> Unit) {
    Surface(
        color = MaterialTheme.colorScheme.primary,
        shape = RoundedCornerShape(12.dp),
        shadowElevation = 6.dp,
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 72.dp, top = 10.dp).clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(notification.title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimary)
            Text(notification.body, color = MaterialTheme.colorScheme.onPrimary, maxLines = 2)
        }
    }
}

/** The dialog for MainActivity.triggeredBackgroundPopPayload; it reads title and body aloud once. */
@Composable
private fun ImportantPopup(payload: SimulatedNotification, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(payload.id) {
        NotificationSpeechManager.speak(context, "${payload.title}. ${payload.body}")
    }
    val dismiss = { MainActivity.triggeredBackgroundPopPayload.value = null }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(payload.title) },
        text = {
            Column {
                Text(payload.body)
                payload.imageUrl?.let { NotificationImage(it, 220.dp, Modifier.padding(top = 12.dp)) }
            }
        },
        confirmButton = {
            payload.targetUrl?.let { url ->
                TextButton(onClick = {
                    dismiss()
                    onOpen(url)
                }) { Text("Open") }
            }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("Dismiss") } }
    )
}

@Composable
private fun DiagnosticsWindow(lines: List<String>, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Diagnostics") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                items(lines) { Text(it, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp)) }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } }
    )
}
