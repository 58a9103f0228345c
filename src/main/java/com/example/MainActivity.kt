/*
 * Hosts the Compose UI and turns launch and re-delivered intents into shared observable state.
 * Before any resources load, attachBaseContext pins font scale and density so layouts ignore the
 * user's display-size and text-size settings. onCreate sets up service worker web settings, draws
 * behind transparent system bars, handles the first intent and sets the App content, and
 * onNewIntent repeats the intent handling. processIntent writes either an important-popup payload
 * or a URL to launch into the companion's MutableState holders, and composables that read them
 * recompose when they change.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {

    /**
     * These are process-wide holders, so a value written by one activity instance survives
     * recreation. Both start null, meaning nothing is pending.
     */
    companion object {
        // Observables for popup triggers
        var triggeredBackgroundPopPayload: MutableState<SimulatedNotification?> = mutableStateOf(null)
        var pendingLaunchUrl: MutableState<String?> = mutableStateOf(null)
    }

    /**
     * A null base has no configuration to copy, so it is passed through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val config = Configuration(newBase.resources.configuration)
            config.fontScale = 1.0f // Force standard font scale (100%)
            config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE // Force stable device density
            val context = newBase.createConfigurationContext(config)
            
            // Apply the stable density to the new context's display metrics as well
            val densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
            // Density is the dpi divided by the 160 dpi baseline, so a stable dpi of 420 gives
            // 2.625 pixels per dp.
            val density = densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
            context.resources.displayMetrics.density = density
            // scaledDensity is set equal to density so sp text sizes convert exactly like dp,
            // matching the fixed font scale.
            context.resources.displayMetrics.scaledDensity = density
            context.resources.displayMetrics.densityDpi = densityDpi
            
            // The wrapped context has to reach super here, before onCreate, or resources loaded
            // later would use the device's own values.
            super.attachBaseContext(context)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Ensures Service Workers have file permissions and unblock network loads
        try {
            val controller = android.webkit.ServiceWorkerController.getInstance()
            val settings = controller.serviceWorkerWebSettings
            settings.allowContentAccess = true
            settings.allowFileAccess = true
            settings.setBlockNetworkLoads(false)
            settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            
            // The client returns the default from super, so service worker requests are not
            // intercepted.
            controller.setServiceWorkerClient(object : android.webkit.ServiceWorkerClient() {
                override fun shouldInterceptRequest(request: android.webkit.WebResourceRequest): android.webkit.WebResourceResponse? {
                    return super.shouldInterceptRequest(request)
                }
            })
        } catch (e: Throwable) {
            // Ignore on start up
        }
        
        // Enable Edge to Edge
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        
        // Process any initial incoming Intent (if any), but not again when the activity is recreated
        if (savedInstanceState == null) processIntent(intent)
        
        setContent {
            App()
        }
    }

    override fun onDestroy() {
        NotificationSpeechManager.shutdown()
        super.onDestroy()
    }



    /**
     * A new intent for the running activity arrives here rather than in onCreate; setIntent makes
     * getIntent return this newest intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        processIntent(intent)
    }
    
    private fun processIntent(intent: Intent?) {
        if (intent == null) return
        
        // A pop request wins over a plain URL: when SHOW_IMPORTANT_POP is true, any URL only
        // becomes the popup's target. TARGET_URL is preferred over URL.
        val isPop = intent.getBooleanExtra("SHOW_IMPORTANT_POP", false)
        val targetUrlFromIntent = intent.getStringExtra("TARGET_URL") ?: intent.getStringExtra("URL")
        
        if (isPop) {
            // Open popup dialog on screen directly!
            val title = intent.getStringExtra("TITLE") ?: "Urgent Academic Update"
            val body = intent.getStringExtra("BODY") ?: ""
            val imageUrl = intent.getStringExtra("IMAGE_URL")
            
            // Fall back to a URL found in the body or title
            val resolvedTargetUrl = targetUrlFromIntent ?: NotificationUrlExtractor.findUrlInString(body) ?: NotificationUrlExtractor.findUrlInString(title)
            
            // A fresh random id is used each time, so two identical intents still give distinct
            // payloads; a blank IMAGE_URL is stored as null.
            triggeredBackgroundPopPayload.value = SimulatedNotification(
                id = java.util.UUID.randomUUID().toString(),
                title = title,
                body = body,
                imageUrl = if (imageUrl.isNullOrBlank()) null else imageUrl,
                targetUrl = resolvedTargetUrl,
                isImportant = true
            )
        } else if (!targetUrlFromIntent.isNullOrBlank()) {
            // General tap of non-important notification: trigger internal launching
            pendingLaunchUrl.value = targetUrlFromIntent
        }
    }
}
