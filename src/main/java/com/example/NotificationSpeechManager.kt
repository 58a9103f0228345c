package com.example

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * Singleton wrapper around one TextToSpeech engine. The engine, isInitialized and pendingSpeech
 * are touched under synchronized(this) on the main thread. The de-duplication fields are updated
 * in speak() on the caller's thread, outside the lock.
 */
object NotificationSpeechManager : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    private var isInitialized = false
    private var pendingSpeech: String? = null
    
    // De-duplication fields to prevent rapid duplicate speaks within an anti-burst threshold
    private const val DE_DUP_THRESHOLD_MS = 6000L
    private var lastSpokenText: String? = null
    private var lastSpokenTimestamp: Long = 0L

    /**
     * Purges "*Imp*" keywords and standalone "imp" words and collapses extra whitespace.
     */
    private fun cleanTextForSpeech(text: String): String {
        // Replace *Imp* and any standalone "imp" words case-insensitively to clean the speaking output
        var cleaned = text.replace(Regex("(?i)\\*imp\\*"), " ")
        // \b matches only a whole word, so "import" and "impact" are kept. For example, "*Imp*
        // Exam imp tomorrow" becomes "Exam tomorrow".
        cleaned = cleaned.replace(Regex("(?i)\\bimp\\b"), " ")
        // Remove duplicate spaces, trim, and return
        return cleaned.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Entry point to trigger the English (India) text-to-speech function.
     * Posted to the main thread and de-duplicated to prevent burst spam.
     */
    fun speak(context: Context, text: String, force: Boolean = false) {
        val appContext = context.applicationContext
        val msgToSpeak = cleanTextForSpeech(text)
        
        // Text that is only markers, such as "*Imp*", speaks nothing and leaves the de-duplication
        // anchor untouched.
        if (msgToSpeak.isEmpty()) return
        
        // Only the last spoken text is compared. The same text at 0 ms and 5000 ms is dropped the
        // second time but spoken again at 6000 ms. force skips the check but still moves the
        // anchor.
        val currentTime = System.currentTimeMillis()
        // De-duplication: Ignore if the EXACT same request occurs less than 6 seconds ago
        if (!force && lastSpokenText == msgToSpeak && (currentTime - lastSpokenTimestamp) < DE_DUP_THRESHOLD_MS) {
            Log.d("NotificationSpeechManager", "De-duplicating rapid duplicate speech request: \"$msgToSpeak\"")
            return
        }
        
        // Update de-duplication anchor
        lastSpokenText = msgToSpeak
        lastSpokenTimestamp = currentTime

        // TextToSpeech is created and used on the main thread; onInit arrives later, which is why
        // the text may have to wait in pendingSpeech.
        Handler(Looper.getMainLooper()).post {
            synchronized(this) {
                if (tts == null) {
                    // Only one request is held; a newer one arriving before onInit replaces it.
                    pendingSpeech = msgToSpeak
                    Log.d("NotificationSpeechManager", "Initializing TextToSpeech system with English (India) locale...")
                    try {
                        // If construction throws, tts stays null and the next speak() tries again.
                        tts = TextToSpeech(appContext, this)
                    } catch (e: Exception) {
                        Log.e("NotificationSpeechManager", "Failed to create TTS object: ${e.message}")
                    }
                } else if (isInitialized) {
                    // Already initialized, speak immediately
                    speakOut(msgToSpeak)
                } else {
                    // Mark as pending to play it once initialization completes
                    pendingSpeech = msgToSpeak
                    Log.d("NotificationSpeechManager", "TTS is still initializing, queued: $msgToSpeak")
                }
            }
        }
    }

    override fun onInit(status: Int) {
        synchronized(this) {
            if (status == TextToSpeech.SUCCESS) {
                // Set language with fallback checks
                val locale = Locale("en", "IN")
                val result = tts?.setLanguage(locale)
                
                // Order of fallback: en-IN, then the device default locale, then US English.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("NotificationSpeechManager", "English (India) voice package not supported or missing data. Falling back to default locale.")
                    // Fallback to system default language or US English
                    val defaultResult = tts?.setLanguage(Locale.getDefault())
                    if (defaultResult == TextToSpeech.LANG_MISSING_DATA || defaultResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts?.setLanguage(Locale.US)
                    }
                } else {
                    // Localization succeeded, try selecting an English (India) voice
                    try {
                        // A specific en-IN voice is picked only when setLanguage accepted en-IN;
                        // if none matches, the engine's own choice stays.
                        val chosenVoice = tts?.voices?.find { 
                            it.locale?.language.equals("en", ignoreCase = true) && 
                            it.locale?.country.equals("IN", ignoreCase = true) 
                        }
                        if (chosenVoice != null) {
                            tts?.voice = chosenVoice
                            Log.d("NotificationSpeechManager", "Specifically designated Indian English accent voice: ${chosenVoice.name}")
                        }
                    } catch (ve: Exception) {
                        Log.e("NotificationSpeechManager", "Error setting active voice profile: ${ve.message}")
                    }
                    Log.d("NotificationSpeechManager", "Successfully configured speech localization to Indian English accent.")
                }
                // Set even if every language fallback failed, so speech is still attempted with
                // whatever the engine has.
                isInitialized = true

                // Immediately trigger any pending speech that was queued during setup
                pendingSpeech?.let {
                    speakOut(it)
                    pendingSpeech = null
                }
            } else {
                Log.e("NotificationSpeechManager", "TextToSpeech initialization failed with status: $status")
                // The failed engine is released, so the next speak() builds a new one.
                tts?.shutdown()
                tts = null
            }
        }
    }

    private fun speakOut(text: String) {
        Log.d("NotificationSpeechManager", "Speaking aloud: \"$text\"")
        // QUEUE_FLUSH means a new notification cuts off one still being read.
        try {
            // Flushes any current speech and speaks with a fixed utterance ID
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "NotificationSpeechId")
        } catch (e: Exception) {
            Log.e("NotificationSpeechManager", "Error playing Speech: ${e.message}")
        }
    }

    /**
     * Halts the current utterance but keeps the engine and any pending text.
     */
    fun stop() {
        synchronized(this) {
            try {
                tts?.stop()
            } catch (e: Exception) {
                Log.e("NotificationSpeechManager", "Error stopping speech: ${e.message}")
            }
        }
    }

    /**
     * Resets every field, including de-duplication, so the next speak() builds a new engine and is
     * never treated as a repeat.
     */
    fun shutdown() {
        synchronized(this) {
            try {
                tts?.stop()
                tts?.shutdown()
            } catch (e: Exception) {
                Log.e("NotificationSpeechManager", "Error shutting down speech: ${e.message}")
            } finally {
                tts = null
                isInitialized = false
                pendingSpeech = null
                lastSpokenText = null
                lastSpokenTimestamp = 0L
            }
        }
    }
}
