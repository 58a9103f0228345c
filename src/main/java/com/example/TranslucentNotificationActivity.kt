package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.MyApplicationTheme

/**
 * The popup NotificationServiceExtension falls back to when the overlay permission is missing:
 * it shows TITLE, BODY and the IMAGE_URL image over whatever is on screen and reads them aloud.
 */
class TranslucentNotificationActivity : ComponentActivity() {

    private val shown = mutableStateOf<SimulatedNotification?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(intent)
        setContent {
            MyApplicationTheme {
                shown.value?.let { PopupCard(it) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    private fun show(intent: Intent) {
        val title = intent.getStringExtra("TITLE") ?: ""
        val body = intent.getStringExtra("BODY") ?: ""
        val imageUrl = intent.getStringExtra("IMAGE_URL")
        shown.value = SimulatedNotification(
            id = java.util.UUID.randomUUID().toString(),
            title = title,
            body = body,
            imageUrl = if (imageUrl.isNullOrBlank()) null else imageUrl,
            targetUrl = intent.getStringExtra("TARGET_URL"),
            isImportant = true
        )
        NotificationSpeechManager.speak(this, "$title. $body")
    }

    private fun openApp(targetUrl: String?) {
        if (!targetUrl.isNullOrBlank()) {
            NotificationUrlExtractor.openUrlDestination(this, targetUrl)
        } else {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    @Composable
    private fun PopupCard(notification: SimulatedNotification) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x99000000)),
            contentAlignment = Alignment.Center
        ) {
            Card(modifier = Modifier.fillMaxWidth().padding(24.dp), shape = RoundedCornerShape(16.dp)) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(notification.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(notification.body, style = MaterialTheme.typography.bodyMedium)
                    notification.imageUrl?.let { NotificationImage(it, 220.dp) }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
                        OutlinedButton(
                            onClick = { finish() },
                            content = TranslucentNotificationActivityContent.dismissButtonContent
                        )
                        Button(
                            onClick = { openApp(notification.targetUrl) },
                            content = TranslucentNotificationActivityContent.openAppButtonContent
                        )
                    }
                }
            }
        }
    }
}
