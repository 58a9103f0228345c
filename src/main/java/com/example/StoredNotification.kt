package com.example

/**
 * One entry of the local notification centre, as NotificationStore keeps it.
 */
data class StoredNotification(
    val id: String,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val targetUrl: String?,
    val isImportant: Boolean,
    val timestamp: Long,
    val isRead: Boolean = false
)
