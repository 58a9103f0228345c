package com.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.onesignal.core.internal.time.impl.Time
import com.onesignal.notifications.internal.Notification
import org.json.JSONObject

/** The WebViews under this view, depth first. */
fun View.webViews(): List<WebView> = when (this) {
    is WebView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
    else -> emptyList()
}

/** A notification as the OneSignal SDK builds it, with the given fields set. */
fun testNotification(title: String?, body: String?, setup: Notification.() -> Unit = {}) =
    Notification(JSONObject(), Time()).apply {
        this.title = title
        this.body = body
        setup()
    }
