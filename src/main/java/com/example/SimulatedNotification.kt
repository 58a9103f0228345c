package com.example

/**
 * A simulated notification entry.
 */
data class SimulatedNotification(
    val id: String,
    val title: String,
    val body: String,
    val imageUrl: String? = null,
    val targetUrl: String? = null,
    val isImportant: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
