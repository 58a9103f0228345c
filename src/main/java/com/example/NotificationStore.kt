/*
 * Keeps the 30 most recent notifications as one JSON array string in private SharedPreferences,
 * and mirrors that list in a StateFlow for observers. Every write method reads the list back from
 * preferences, changes it, saves it, and then publishes it to the flow, so the stored copy is the
 * source of truth on each change. The write methods are @Synchronized on the object, so their
 * read-modify-write cycles do not interleave within one process. init seeds the flow at startup;
 * before init or the first write, the flow holds an empty list even when records are stored.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object NotificationStore {
    private const val PREF_NAME = "a_doc_manager_notifications"
    private const val KEY_NOTIFICATIONS = "stored_notifications_json"
    private const val MAX_NOTIFICATIONS = 30

    /**
     * The list is kept newest first, the same order as the stored array.
     */
    private val _notificationsFlow = MutableStateFlow<List<StoredNotification>>(emptyList())
    val notificationsFlow: StateFlow<List<StoredNotification>> = _notificationsFlow.asStateFlow()

    private fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun init(context: Context) {
        val list = loadFromPrefs(context)
        _notificationsFlow.value = list
    }

    @Synchronized
    fun saveNotification(context: Context, notification: StoredNotification) {
        val currentList = loadFromPrefs(context).toMutableList()
        
        // Skip duplicates (check if latest notification has same title and body and close timestamp)
        val lastNotif = currentList.firstOrNull()
        // Only the newest entry is compared. If it was stored at 10_000 and an identical title and
        // body arrive at 11_500, the gap is 1_500 < 2000 and the save is dropped; at 12_000 it is
        // kept. An incoming timestamp older than the newest one gives a negative gap and is also
        // dropped.
        if (lastNotif != null &&
            lastNotif.title == notification.title &&
            lastNotif.body == notification.body &&
            (notification.timestamp - lastNotif.timestamp) < 2000 // same event duplicate across 2 seconds
        ) {
            return // Ignore fast duplicate calls
        }

        // Inserting at index 0 and then taking the first 30 drops the oldest entries. With 30
        // already stored, a 31st save removes the last one.
        currentList.add(0, notification) // Add at the top (newest first)
        
        // Cap at MAX_NOTIFICATIONS
        val trimmedList = if (currentList.size > MAX_NOTIFICATIONS) {
            currentList.take(MAX_NOTIFICATIONS)
        } else {
            currentList
        }

        // Preferences are written before the flow is set, so observers never see a list that has
        // not been saved.
        saveToPrefs(context, trimmedList)
        _notificationsFlow.value = trimmedList
        Log.d("NotificationStore", "Saved notification '${notification.title}'. Total stored: ${trimmedList.size}")
    }

    @Synchronized
    fun markAllAsRead(context: Context) {
        val currentList = loadFromPrefs(context).map { it.copy(isRead = true) }
        saveToPrefs(context, currentList)
        _notificationsFlow.value = currentList
        Log.d("NotificationStore", "Marked all stored notifications as read.")
    }

    @Synchronized
    fun clearAll(context: Context) {
        saveToPrefs(context, emptyList())
        _notificationsFlow.value = emptyList()
        Log.d("NotificationStore", "Cleared all stored notifications.")
    }

    private fun loadFromPrefs(context: Context): List<StoredNotification> {
        return try {
            val prefs = getPrefs(context)
            // A missing key means nothing has been stored yet. Malformed JSON falls into the catch
            // and also yields an empty list, so the next save writes an array holding only the new
            // entry.
            val jsonStr = prefs.getString(KEY_NOTIFICATIONS, null) ?: return emptyList()
            val jsonArray = JSONArray(jsonStr)
            
            val list = mutableListOf<StoredNotification>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // A stored record with no id gets a new UUID on every load, so its id is not
                // stable across loads. An imageUrl that fails isValidImageUrl is read back as
                // null.
                list.add(
                    StoredNotification(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        title = obj.optString("title", ""),
                        body = obj.optString("body", ""),
                        imageUrl = if (obj.isNull("imageUrl") || !NotificationImageExtractor.isValidImageUrl(obj.optString("imageUrl"))) null else obj.optString("imageUrl").trim(),
                        targetUrl = if (obj.isNull("targetUrl")) null else obj.optString("targetUrl"),
                        isImportant = obj.optBoolean("isImportant", false),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        isRead = obj.optBoolean("isRead", false)
                    )
                )
            }
            list
        } catch (e: Exception) {
            Log.e("NotificationStore", "Error loading notifications from prefs: ${e.message}")
            emptyList()
        }
    }

    private fun saveToPrefs(context: Context, list: List<StoredNotification>) {
        try {
            val jsonArray = JSONArray()
            for (notif in list) {
                val obj = JSONObject().apply {
                    put("id", notif.id)
                    put("title", notif.title)
                    put("body", notif.body)
                    // org.json's put with a null value removes the key. loadFromPrefs reads the
                    // missing key as null through isNull.
                    put("imageUrl", notif.imageUrl)
                    put("targetUrl", notif.targetUrl)
                    put("isImportant", notif.isImportant)
                    put("timestamp", notif.timestamp)
                    put("isRead", notif.isRead)
                }
                jsonArray.put(obj)
            }
            // apply commits to disk asynchronously but updates the in-memory preferences at once,
            // so the next loadFromPrefs already sees this list.
            getPrefs(context).edit().putString(KEY_NOTIFICATIONS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            Log.e("NotificationStore", "Error saving notifications to prefs: ${e.message}")
        }
    }
}
