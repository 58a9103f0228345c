/*
 * Drives an in-app WebView and mirrors what happens in it into Compose state owned by the caller.
 * Page start and finish toggle the loading flag, refresh the back-stack flag, bump a finish
 * counter and resync the status bar color; a failed main-document load sets the offline flag.
 * Around each load it injects JavaScript helpers for speech, audio, reload, permissions,
 * diagnostics and cache. After a load finishes it also stores the OneSignal push subscription id
 * as a cookie, registers a service worker and adds a floating video button. Link taps go through a
 * fixed chain: dialer, YouTube, WhatsApp, file download, mail/SMS/map schemes, and finally the
 * WebView itself.
 */
package com.example

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

import com.onesignal.OneSignal

/**
 * Keeps no state of its own. Every flag it changes belongs to the caller, who passes in the
 * Compose state objects it observes, the hosting activity used for theme syncing, and the WebView
 * whose back stack is read. It also takes the shared debug list that logDiagnosticEvent appends
 * to, and a context used to start intents, show toasts and reach the download service.
 */
class BrowserWebViewClient(private val isWebLoading: MutableState<Boolean>,
    private val isNotificationTabVisible: MutableState<Boolean>,
    private val debugLogsList: SnapshotStateList<String>,
    private val activity: Activity,
    private val statusBarColorState: MutableState<Color>,
    private val webView: WebView,
    private val canGoBackState: MutableState<Boolean>,
    private val pageFinishTrigger: MutableState<Int>,
    private val isOffline: MutableState<Boolean>,
    private val ctx: Context) : WebViewClient() {
                    /**
                     * Runs when a main-frame navigation begins. The loading flag raised here is
                     * lowered only in onPageFinished, so a navigation that never finishes leaves
                     * it true.
                     */
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        // The base implementation is called first; everything below only updates
                        // caller state and injects script.
                        super.onPageStarted(view, url, favicon)
                        isWebLoading.value = true
                        // Each new navigation hides the notification tab; nothing in this class
                        // shows it again.
                        isNotificationTabVisible.value = false
                        // The start URL goes into the shared debug list, next to the finish and
                        // failure lines written by the other callbacks.
                        logDiagnosticEvent(debugLogsList, "🌐 Loading started: $url")
                        // The color is synced at start and again at finish, so the status bar
                        // follows the page both while it loads and after it has loaded; view may
                        // be null and is passed through unchanged.
                        syncThemeColor(activity, statusBarColorState, view)
                        
                        // Inject the TTS polyfill and page helper functions
                        val ttsJs = """
                            (function() {
                                try {
                                    if (window.AndroidTTS) {
                                        var nativeSpeak = function(utterance) {
                                            if (utterance) {
                                                var text = typeof utterance === 'string' ? utterance : (utterance.text || '');
                                                var lang = utterance.lang || 'en-US';
                                                window.AndroidTTS.speak(text, lang);
                                                if (typeof utterance.onend === 'function') {
                                                    var duration = Math.max(1200, text.length * 85);
                                                    setTimeout(function() {
                                                        try { utterance.onend(); } catch(e){}
                                                    }, duration);
                                                }
                                            }
                                        };

                                        if (!window.speechSynthesis || !window.speechSynthesis.speak || (window.speechSynthesis.getVoices && window.speechSynthesis.getVoices().length === 0)) {
                                            window.speechSynthesis = {
                                                speaking: false,
                                                pending: false,
                                                paused: false,
                                                speak: nativeSpeak,
                                                cancel: function() { window.AndroidTTS.stop(); },
                                                pause: function() {},
                                                resume: function() {},
                                                getVoices: function() {
                                                    return [
                                                        { name: "Google US English", lang: "en-US", default: true, voiceURI: "native" },
                                                        { name: "Google UK English", lang: "en-GB", default: false, voiceURI: "native" },
                                                        { name: "Google Hindi", lang: "hi-IN", default: false, voiceURI: "native" }
                                                    ];
                                                }
                                            };

                                            if (typeof window.SpeechSynthesisUtterance === 'undefined') {
                                                window.SpeechSynthesisUtterance = function(text) {
                                                    this.text = text || "";
                                                    this.lang = "en-US";
                                                    this.pitch = 1.0;
                                                    this.rate = 1.0;
                                                    this.onend = null;
                                                    this.onerror = null;
                                                };
                                            }
                                        }
                                    }

                                    if (!window.playTTSUrl) {
                                        window.playTTSUrl = function(url) {
                                            if (window.AndroidTTS && window.AndroidTTS.playAudioUrl) {
                                                window.AndroidTTS.playAudioUrl(url);
                                            } else {
                                                var a = new Audio(url);
                                                a.play().catch(function(e){ console.error("Audio play error: " + e.message); });
                                            }
                                        };
                                    }

                                    if (!window.reloadAppPage) {
                                        window.reloadAppPage = function() {
                                            if (window.AndroidTTS && window.AndroidTTS.reloadPage) {
                                                window.AndroidTTS.reloadPage();
                                            } else {
                                                window.location.reload();
                                            }
                                        };
                                    }

                                    if (!window.checkDevicePermissions) {
                                        window.checkDevicePermissions = function() {
                                            var bridge = window.AndroidPermissions || window.AndroidTTS;
                                            if (bridge && bridge.getPermissionsStatus) {
                                                try {
                                                    return JSON.parse(bridge.getPermissionsStatus());
                                                } catch(e) {
                                                    console.error("Error checking permissions:", e);
                                                }
                                            }
                                            return null;
                                        };
                                    }

                                    if (!window.checkAndShowMissingPermissionsAlert) {
                                        window.checkAndShowMissingPermissionsAlert = function() {
                                            var perms = window.checkDevicePermissions();
                                            if (!perms) return;
                                            var missing = [];
                                            if (!perms.notification) missing.push("• Notification permission");
                                            if (!perms.draw_over_apps) missing.push("• Display over other apps (Overlay)");
                                            if (!perms.location) missing.push("• Location permission");
                                            if (!perms.camera) missing.push("• Camera permission");
                                            if (!perms.audio) missing.push("• Microphone / Audio permission");

                                            if (missing.length > 0) {
                                                alert("Missing Device Permissions:\n\n" + missing.join("\n") + "\n\nPlease enable them in Android Settings for full functionality.");
                                            } else {
                                                alert("All required device permissions are granted!");
                                            }
                                        };
                                    }

                                    // Diagnostics window caller from web page JS (e.g. diagnostics(); or window.diagnostics();)
                                    if (!window.diagnostics) {
                                        window.diagnostics = function() {
                                            var b = window.AndroidDiagnostics || window.AndroidTTS || window.AndroidBridge;
                                            if (b && typeof b.openDiagnostics === 'function') {
                                                b.openDiagnostics();
                                            } else if (b && typeof b.showDiagnostics === 'function') {
                                                b.showDiagnostics();
                                            } else {
                                                console.log("AndroidDiagnostics bridge not found");
                                            }
                                        };
                                    }
                                    if (!window.openDiagnostics) {
                                        window.openDiagnostics = window.diagnostics;
                                    }

                                    // Clear cache only helper (preserves cookies and localStorage)
                                    if (!window.clearAppCache) {
                                        window.clearAppCache = function() {
                                            var b = window.AndroidDiagnostics || window.AndroidTTS || window.AndroidBridge;
                                            if (b && typeof b.clearCache === 'function') {
                                                b.clearCache();
                                            }
                                        };
                                    }
                                } catch(e) {}
                            })();
                        """.trimIndent()
                        // Injects the helper script into the document the WebView holds right now,
                        // and onPageFinished runs the same script again. Every helper is guarded
                        // by an existence check, so a second run keeps helpers from the first. The
                        // speech object is replaced only when AndroidTTS exists and the built-in
                        // one is missing, lacks speak, or reports zero voices. The replacement
                        // speak passes text and language to the bridge and fakes the end event
                        // after max(1200, 85 × length) ms: 10 characters give 1200 ms, 40 give
                        // 3400 ms.
                        view?.evaluateJavascript(ttsJs, null)
                    }

                    /**
                     * Runs once the main frame has loaded. It updates UI state first, then injects
                     * helpers, syncs the push-id cookie, starts service worker registration and
                     * adds the video button, in that order.
                     */
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // Base behaviour runs before any state change or injection below.
                        super.onPageFinished(view, url)
                        // Clears the flag raised in onPageStarted; a load that ends in an error
                        // still reaches here if the WebView reports it finished.
                        isWebLoading.value = false
                        // Reads the back stack from the webView field, not the view parameter, so
                        // the value always refers to the WebView this client was built with.
                        canGoBackState.value = webView.canGoBack()
                        // A counter rather than a flag: every finished load yields a new value, so
                        // observers react even when two loads in a row finish on the same URL.
                        pageFinishTrigger.value++
                        logDiagnosticEvent(debugLogsList, "✅ Loading complete: $url (Back stack is ${if (webView.canGoBack()) "active" else "empty"})")
                        // Second theme sync, now against the fully loaded page.
                        syncThemeColor(activity, statusBarColorState, view)

                        // Inject the TTS polyfill and page helper functions
                        val ttsJs = """
                            (function() {
                                try {
                                    if (window.AndroidTTS) {
                                        var nativeSpeak = function(utterance) {
                                            if (utterance) {
                                                var text = typeof utterance === 'string' ? utterance : (utterance.text || '');
                                                var lang = utterance.lang || 'en-US';
                                                window.AndroidTTS.speak(text, lang);
                                                if (typeof utterance.onend === 'function') {
                                                    var duration = Math.max(1200, text.length * 85);
                                                    setTimeout(function() {
                                                        try { utterance.onend(); } catch(e){}
                                                    }, duration);
                                                }
                                            }
                                        };

                                        if (!window.speechSynthesis || !window.speechSynthesis.speak || (window.speechSynthesis.getVoices && window.speechSynthesis.getVoices().length === 0)) {
                                            window.speechSynthesis = {
                                                speaking: false,
                                                pending: false,
                                                paused: false,
                                                speak: nativeSpeak,
                                                cancel: function() { window.AndroidTTS.stop(); },
                                                pause: function() {},
                                                resume: function() {},
                                                getVoices: function() {
                                                    return [
                                                        { name: "Google US English", lang: "en-US", default: true, voiceURI: "native" },
                                                        { name: "Google UK English", lang: "en-GB", default: false, voiceURI: "native" },
                                                        { name: "Google Hindi", lang: "hi-IN", default: false, voiceURI: "native" }
                                                    ];
                                                }
                                            };

                                            if (typeof window.SpeechSynthesisUtterance === 'undefined') {
                                                window.SpeechSynthesisUtterance = function(text) {
                                                    this.text = text || "";
                                                    this.lang = "en-US";
                                                    this.pitch = 1.0;
                                                    this.rate = 1.0;
                                                    this.onend = null;
                                                    this.onerror = null;
                                                };
                                            }
                                        }
                                    }

                                    if (!window.playTTSUrl) {
                                        window.playTTSUrl = function(url) {
                                            if (window.AndroidTTS && window.AndroidTTS.playAudioUrl) {
                                                window.AndroidTTS.playAudioUrl(url);
                                            } else {
                                                var a = new Audio(url);
                                                a.play().catch(function(e){ console.error("Audio play error: " + e.message); });
                                            }
                                        };
                                    }

                                    if (!window.reloadAppPage) {
                                        window.reloadAppPage = function() {
                                            if (window.AndroidTTS && window.AndroidTTS.reloadPage) {
                                                window.AndroidTTS.reloadPage();
                                            } else {
                                                window.location.reload();
                                            }
                                        };
                                    }

                                    if (!window.checkDevicePermissions) {
                                        window.checkDevicePermissions = function() {
                                            var bridge = window.AndroidPermissions || window.AndroidTTS;
                                            if (bridge && bridge.getPermissionsStatus) {
                                                try {
                                                    return JSON.parse(bridge.getPermissionsStatus());
                                                } catch(e) {
                                                    console.error("Error checking permissions:", e);
                                                }
                                            }
                                            return null;
                                        };
                                    }

                                    if (!window.checkAndShowMissingPermissionsAlert) {
                                        window.checkAndShowMissingPermissionsAlert = function() {
                                            var perms = window.checkDevicePermissions();
                                            if (!perms) return;
                                            var missing = [];
                                            if (!perms.notification) missing.push("• Notification permission");
                                            if (!perms.draw_over_apps) missing.push("• Display over other apps (Overlay)");
                                            if (!perms.location) missing.push("• Location permission");
                                            if (!perms.camera) missing.push("• Camera permission");
                                            if (!perms.audio) missing.push("• Microphone / Audio permission");

                                            if (missing.length > 0) {
                                                alert("Missing Device Permissions:\n\n" + missing.join("\n") + "\n\nPlease enable them in Android Settings for full functionality.");
                                            } else {
                                                alert("All required device permissions are granted!");
                                            }
                                        };
                                    }

                                    // Diagnostics window caller from web page JS (e.g. diagnostics(); or window.diagnostics();)
                                    if (!window.diagnostics) {
                                        window.diagnostics = function() {
                                            var b = window.AndroidDiagnostics || window.AndroidTTS || window.AndroidBridge;
                                            if (b && typeof b.openDiagnostics === 'function') {
                                                b.openDiagnostics();
                                            } else if (b && typeof b.showDiagnostics === 'function') {
                                                b.showDiagnostics();
                                            } else {
                                                console.log("AndroidDiagnostics bridge not found");
                                            }
                                        };
                                    }
                                    if (!window.openDiagnostics) {
                                        window.openDiagnostics = window.diagnostics;
                                    }

                                    // Clear cache only helper (preserves cookies and localStorage)
                                    if (!window.clearAppCache) {
                                        window.clearAppCache = function() {
                                            var b = window.AndroidDiagnostics || window.AndroidTTS || window.AndroidBridge;
                                            if (b && typeof b.clearCache === 'function') {
                                                b.clearCache();
                                            }
                                        };
                                    }
                                } catch(e) {}
                            })();
                        """.trimIndent()
                        // Same helper script as at page start. This run covers the finished
                        // document whether or not the earlier one reached it. Where the helpers
                        // already exist, the guards leave them untouched, so running it twice is
                        // harmless.
                        view?.evaluateJavascript(ttsJs, null)

                        // Store the push subscription id as the etoken cookie after the page has loaded
                        try {
                            // Reads the current push subscription id from OneSignal; it may be
                            // null or empty before a subscription exists. Any exception here or
                            // below is caught at the end of this try and only logged, so the rest
                            // of onPageFinished still runs.
                            val token = OneSignal.User.pushSubscription.id
                            // Accepts the id only when it is non-empty and contains none of the
                            // words None, Loading or Polling in any letter case. For example, an
                            // id reading "loading..." is skipped, and no cookie is written until a
                            // later load sees a real id.
                            if (!token.isNullOrEmpty() && !token.contains("None", ignoreCase = true) && !token.contains("Loading", ignoreCase = true) && !token.contains("Polling", ignoreCase = true)) {
                                // The app-wide cookie store, the same one the WebView sends
                                // cookies from.
                                val cookieManager = CookieManager.getInstance()
                                // Turns cookie acceptance on so that the cookie stored below is
                                // kept and sent with later requests.
                                cookieManager.setAcceptCookie(true)
                                // The leading-dot Domain makes the cookie cover the portal host
                                // and its subdomains. Secure together with SameSite=None lets it
                                // go on HTTPS requests, cross-site ones included. The expiry is
                                // fixed far in the future, so the cookie acts as persistent. The
                                // id is inserted into the string as is.
                                val cookieString = "etoken=$token; Domain=.portal.learnhub.example; expires=Thu, 18 Dec 2090 12:00:00 UTC; path=/; Secure; SameSite=None"
                                // Stored against the portal base address both without and with a
                                // trailing slash; both calls write the same cookie string.
                                cookieManager.setCookie("https://portal.learnhub.example", cookieString)
                                cookieManager.setCookie("https://portal.learnhub.example/", cookieString)
                                // Writes the in-memory cookie store to persistent storage now, so
                                // the cookie survives the process being killed before the next
                                // automatic sync.
                                cookieManager.flush()

                                // Also set the cookie from JavaScript so document.cookie sees it
                                val jsCode = """
                                    (function() {
                                        try {
                                            document.cookie = "etoken=$token;expires=Thu, 18 Dec 2090 12:00:00 UTC; path=/";
                                            console.log("Injected etoken cookie onPageFinished: " + "$token");
                                        } catch(e) {
                                            console.error("onPageFinished cookie injection failed: " + e.message);
                                        }
                                    })();
                                """.trimIndent()
                                // The page receives the same etoken through document.cookie. This
                                // cookie has no Domain or Secure attribute, so it belongs only to
                                // the host of the current page, which must be the portal's.
                                if (url?.let { Uri.parse(it).host } == "portal.learnhub.example") view?.evaluateJavascript(jsCode, null)
                                // Logged whenever the id passed the check, including when the
                                // document.cookie copy was skipped because the page is on another
                                // host.
                                logDiagnosticEvent(debugLogsList, "🔑 Programmatically verified / synced etoken cookie: $token")
                            }
                        } catch (e: Exception) {
                            // Catches any failure from reading the id or writing cookies. It is
                            // only logged, so the service worker and video-button injections below
                            // still run.
                            logDiagnosticEvent(debugLogsList, "⚠️ Failed to sync cookie in onPageFinished: ${e.message}")
                        }

                        // Service worker registration and cache opening
                        val swActivationJs = """
                            (function() {
                                try {
                                    if ('serviceWorker' in navigator) {
                                        navigator.serviceWorker.getRegistrations().then(function(regs) {
                                            if (!regs || regs.length === 0) {
                                                navigator.serviceWorker.register('/OneSignalSDKWorker.js', { scope: '/' })
                                                    .then(function(r) {
                                                        console.log('[LearnHub] OneSignalSDKWorker registered:', r.scope);
                                                    }).catch(function(e) {
                                                        navigator.serviceWorker.register('/service-worker.js', { scope: '/' }).catch(function(){});
                                                    });
                                            }
                                        }).catch(function(){});
                                    }
                                    if ('caches' in window) {
                                        caches.open('eduwise-static-v2').catch(function(){});
                                    }
                                } catch(e) {}
                            })();
                        """.trimIndent()
                        // Registers a service worker only when the page has none. It first tries
                        // the OneSignal worker script at scope '/', and if that registration
                        // rejects, falls back to a second worker script; all failures are
                        // swallowed. It also opens a named Cache Storage entry, which creates an
                        // empty cache if none exists. This runs after every finished page, but an
                        // existing registration makes the registration part do nothing.
                        view?.evaluateJavascript(swActivationJs, null)

                        // Inject native YouTube video detector & floating YouTube Player FAB button
                        val youtubeDetectorJs = """
                            (function() {
                                try {
                                    if (!window.AndroidYoutubePlayer) return;

                                    function findYouTubeInfo() {
                                        var videoId = null;
                                        var title = '';

                                        // 1. Direct check on #youtube-player
                                        var mainPlayer = document.getElementById('youtube-player');
                                        if (mainPlayer && mainPlayer.tagName === 'IFRAME') {
                                            var src = mainPlayer.src || mainPlayer.getAttribute('src') || '';
                                            var match = src.match(/(?:embed\/|v=|vi\/|youtu\.be\/|\/v\/)([a-zA-Z0-9_-]{11})/);
                                            if (match && match[1]) videoId = match[1];
                                        }

                                        // 2. Scan any youtube iframe if not found
                                        if (!videoId) {
                                            var iframes = document.querySelectorAll('iframe');
                                            for (var i = 0; i < iframes.length; i++) {
                                                var iframe = iframes[i];
                                                var src = iframe.src || iframe.getAttribute('src') || '';
                                                if (!src) continue;
                                                var match = src.match(/(?:embed\/|v=|vi\/|youtu\.be\/|\/v\/)([a-zA-Z0-9_-]{11})/);
                                                if (match && match[1]) {
                                                    videoId = match[1];
                                                    break;
                                                }
                                            }
                                        }

                                        if (videoId) {
                                            // Look for specific lecture / video heading before generic page headings
                                            var titleEl = document.querySelector('.video-title, .lecture-title, .video-header, .classroom-title, #video-title, .chapter-title, .course-video-title');
                                            if (titleEl && titleEl.innerText && titleEl.innerText.trim().length > 0) {
                                                title = titleEl.innerText.trim();
                                            } else {
                                                title = 'LearnHub Player';
                                            }
                                            return { videoId: videoId, title: title };
                                        }

                                        return null;
                                    }

                                    function updateFloatingPlayerButton() {
                                        var info = findYouTubeInfo();
                                        var existingBtn = document.getElementById('native-youtube-fab-btn');

                                        if (!info || !info.videoId) {
                                            if (existingBtn) existingBtn.remove();
                                            return;
                                        }

                                        if (existingBtn) {
                                            existingBtn.setAttribute('data-video-id', info.videoId);
                                            existingBtn.setAttribute('data-title', info.title);
                                            return;
                                        }

                                        var btn = document.createElement('div');
                                        btn.id = 'native-youtube-fab-btn';
                                        btn.setAttribute('data-video-id', info.videoId);
                                        btn.setAttribute('data-title', info.title);
                                        btn.setAttribute('role', 'button');
                                        btn.setAttribute('aria-label', 'Open Fullscreen Video Player');
                                        btn.innerHTML = '<svg width="24" height="24" viewBox="0 0 24 24" fill="white"><path d="M7 14H5v5h5v-2H7v-3zm-2-4h2V7h3V5H5v5zm12 7h-3v2h5v-5h-2v3zM14 5v2h3v3h2V5h-5z"/></svg>';
                                        
                                        btn.style.position = 'fixed';
                                        btn.style.bottom = '24px';
                                        btn.style.right = '20px';
                                        btn.style.zIndex = '999999';
                                        btn.style.display = 'flex';
                                        btn.style.alignItems = 'center';
                                        btn.style.justifyContent = 'center';
                                        btn.style.width = '48px';
                                        btn.style.height = '48px';
                                        btn.style.backgroundColor = '#DC2626';
                                        btn.style.color = '#FFFFFF';
                                        btn.style.borderRadius = '50%';
                                        btn.style.boxShadow = '0 4px 14px rgba(220, 38, 38, 0.5), 0 2px 6px rgba(0,0,0,0.3)';
                                        btn.style.cursor = 'pointer';
                                        btn.style.userSelect = 'none';
                                        btn.style.transition = 'transform 0.15s ease, box-shadow 0.15s ease';
                                        btn.style.webkitTapHighlightColor = 'transparent';

                                        btn.addEventListener('touchstart', function() {
                                            btn.style.transform = 'scale(0.94)';
                                        });
                                        btn.addEventListener('touchend', function() {
                                            btn.style.transform = 'scale(1)';
                                        });
                                        btn.addEventListener('click', function(e) {
                                            e.preventDefault();
                                            e.stopPropagation();

                                            // 1. Pause any HTML5 video / audio elements in the webpage
                                            try {
                                                var mediaEls = document.querySelectorAll('video, audio');
                                                for (var i = 0; i < mediaEls.length; i++) {
                                                    mediaEls[i].pause();
                                                    mediaEls[i].muted = true;
                                                }
                                            } catch(err) {}

                                            // 2. Send pause / stop command to any YouTube or embedded iframes on the webpage
                                            try {
                                                var iframes = document.querySelectorAll('iframe');
                                                for (var j = 0; j < iframes.length; j++) {
                                                    try {
                                                        iframes[j].contentWindow.postMessage('{"event":"command","func":"pauseVideo","args":""}', '*');
                                                        iframes[j].contentWindow.postMessage('{"event":"command","func":"stopVideo","args":""}', '*');
                                                        iframes[j].contentWindow.postMessage('{"method":"pause"}', '*');
                                                    } catch(subErr) {}
                                                }
                                            } catch(err) {}

                                            // 3. Open the native fullscreen player
                                            var currentId = btn.getAttribute('data-video-id');
                                            var currentTitle = btn.getAttribute('data-title') || 'LearnHub Player';
                                            if (currentId && window.AndroidYoutubePlayer && typeof window.AndroidYoutubePlayer.open === 'function') {
                                                window.AndroidYoutubePlayer.open(currentId, currentTitle);
                                            }
                                        });

                                        if (document.body) {
                                            document.body.appendChild(btn);
                                        }
                                    }

                                    updateFloatingPlayerButton();

                                    if (!window.__youtubePlayerObserverAttached) {
                                        window.__youtubePlayerObserverAttached = true;
                                        var observer = new MutationObserver(function() {
                                            updateFloatingPlayerButton();
                                        });
                                        if (document.body) {
                                            observer.observe(document.body, { childList: true, subtree: true, attributes: true, attributeFilter: ['src'] });
                                        }
                                    }
                                } catch(e) {
                                    console.error("Native YouTube floating player setup error: " + e.message);
                                }
                            })();
                        """.trimIndent()
                        // Adds a floating button that opens a native video player, but only when
                        // the page exposes AndroidYoutubePlayer. The video id is the 11-character
                        // capture after embed/, v=, vi/, youtu.be/ or /v/ in an iframe src,
                        // checked on #youtube-player first and then on any iframe. The title comes
                        // from the first known heading class, or a default. The button is created
                        // once, updated in place, or removed when no video remains. A
                        // once-per-window observer reruns this on DOM or src changes. Clicking
                        // pauses and mutes page media, posts pause commands to iframes, then calls
                        // open.
                        view?.evaluateJavascript(youtubeDetectorJs, null)
                    }

                    /**
                     * Called for failed resource loads of any kind. Only a failure of the main
                     * document marks the app offline, so a broken image, script or iframe never
                     * does.
                     */
                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Base handling runs before the offline check.
                        super.onReceivedError(view, request, error)
                        // Compared with true because request may be null; a null request makes the
                        // check false, and nothing changes.
                        if (request?.isForMainFrame == true) {
                            // Sets the offline flag the UI observes; nothing in this class clears
                            // it again.
                            isOffline.value = true
                            // request is non-null here because the main-frame check above passed.
                            logDiagnosticEvent(debugLogsList, "❌ WebView failed to load URL: ${request.url}")
                        }
                    }

                    /**
                     * Decides, in a fixed order, whether a navigation leaves the WebView.
                     * Returning true means this method handled it (launched an app, queued a
                     * download, or loaded the URL itself); false lets the WebView load it
                     * normally. The first matching branch wins: a youtube.com link ending in .png
                     * goes to the YouTube branch and never reaches the download branch.
                     */
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // A null request or URL returns false, leaving the navigation to the
                        // WebView.
                        val targetUrl = request?.url ?: return false
                        // Every check below runs on the full string, query included, so substring
                        // tests such as contains("wa.me") match anywhere in the URL.
                        val targetUrlStr = targetUrl.toString()

                        // 1. Phone Dialer Intent (tel: schema)
                        if (targetUrlStr.startsWith("tel:")) {
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still places the call, so no call permission is needed.
                                val intent = Intent(Intent.ACTION_DIAL, targetUrl)
                                ctx.startActivity(intent)
                                logDiagnosticEvent(debugLogsList, "📞 Phone dialer launched for: $targetUrlStr")
                            } catch (e: Exception) {
                                // startActivity throws when no app can handle the intent; the
                                // catch turns that into a toast and a log line.
                                Toast.makeText(ctx, "No dialer application found", Toast.LENGTH_SHORT).show()
                                logDiagnosticEvent(debugLogsList, "❌ Dialer launch failed: ${e.message}")
                            }
                            // Returns true even on failure, so a tel: link is never passed on to
                            // the WebView.
                            return true
                        }

                        // 2. Open YouTube links in the YouTube app if available
                        if (targetUrlStr.contains("youtube.com") || targetUrlStr.contains("youtu.be") || targetUrlStr.startsWith("youtube://")) {
                            // Matches youtube.com or youtu.be anywhere in the URL, or the youtube
                            // scheme.
                            try {
                                // ACTION_VIEW on the original URL lets the system pick the YouTube
                                // app or any other handler for that link.
                                val intent = Intent(Intent.ACTION_VIEW, targetUrl)
                                // NEW_TASK lets the intent start from a context of any kind and
                                // opens the target in its own task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                                logDiagnosticEvent(debugLogsList, "▶️ YouTube launched for: $targetUrlStr")
                            } catch (e: Exception) {
                                // No app could handle it, load directly in WebView
                                view?.loadUrl(targetUrlStr)
                            }
                            // True in both outcomes: either an app took the link, or the fallback
                            // loadUrl already started loading it, so the WebView must not load it
                            // a second time.
                            return true
                        }

                        // 3. Open WhatsApp chat if requested via whatsapp:// or wa.me
                        if (targetUrlStr.startsWith("whatsapp://") || targetUrlStr.contains("wa.me") || targetUrlStr.contains("api.whatsapp.com/send")) {
                            // Matches the whatsapp scheme, any URL containing wa.me, or the send
                            // API path.
                            try {
                                // Views the original URL, so HTTPS links can open in the app or in
                                // a browser.
                                val intent = Intent(Intent.ACTION_VIEW, targetUrl)
                                // A whatsapp scheme explicitly targets the WhatsApp package
                                if (targetUrlStr.startsWith("whatsapp://")) {
                                    // setPackage limits resolution to that one app. If it is not
                                    // installed, startActivity throws and the catch below takes
                                    // over.
                                    intent.setPackage("com.whatsapp")
                                }
                                // Same task flag as the YouTube branch, set whether or not a
                                // package was chosen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startActivity(intent)
                                logDiagnosticEvent(debugLogsList, "💬 WhatsApp launched for: $targetUrlStr")
                            } catch (e: Exception) {
                                // If whatsapp://send fails, try opening the standard HTTPS link instead
                                if (targetUrlStr.startsWith("whatsapp://")) {
                                    // Only scheme URLs get a second attempt; wa.me and API links
                                    // go to the else branch.
                                    try {
                                        // Keeps only the query of the scheme URL and appends it to
                                        // the HTTPS send endpoint. A query of phone=123&text=hi
                                        // carries over unchanged, while a URL with no '?' gives an
                                        // empty query through the default. This intent has neither
                                        // a package nor NEW_TASK.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?${targetUrlStr.substringAfter("?", "")}"))
                                        ctx.startActivity(intent)
                                    } catch (e2: Exception) {
                                        // Reached only when even the HTTPS fallback finds no
                                        // handler.
                                        Toast.makeText(ctx, "WhatsApp application not installed", Toast.LENGTH_SHORT).show()
                                        logDiagnosticEvent(debugLogsList, "❌ WhatsApp app not installed: ${e2.message}")
                                    }
                                } else {
                                    // A wa.me or API link that no app opened is loaded as a web
                                    // page inside the WebView.
                                    view?.loadUrl(targetUrlStr)
                                }
                            }
                            // True in every outcome of this branch, since each path has already
                            // launched something, loaded the URL, or shown a toast.
                            return true
                        }

                        // 4. Hand document/archive/image files to the system download manager
                        val lowerUrl = targetUrlStr.lowercase()
                        // Chooses downloads by the extension at the very end of the lowercased
                        // URL. FILE.PDF matches, but a link with a query or fragment after the
                        // extension does not and moves on to the later checks.
                        if (lowerUrl.endsWith(".pdf") || lowerUrl.endsWith(".zip") || lowerUrl.endsWith(".apk") ||
                            lowerUrl.endsWith(".xlsx") || lowerUrl.endsWith(".xls") || lowerUrl.endsWith(".docx") ||
                            lowerUrl.endsWith(".doc") || lowerUrl.endsWith(".png") || lowerUrl.endsWith(".jpg") ||
                            lowerUrl.endsWith(".jpeg")
                        ) {
                            try {
                                // Logged before any download work, so the line appears even if
                                // building or queuing the request fails.
                                logDiagnosticEvent(debugLogsList, "📥 Direct document file matched in shouldOverrideUrlLoading: $targetUrlStr")
                                // DownloadManager fetches the URL in the system download service,
                                // outside the WebView. This request adds no cookies or headers of
                                // its own.
                                val requestFile = DownloadManager.Request(targetUrl).apply {
                                    setDescription("Downloading requested document...")
                                    // guessFileName builds a name from the URL alone, with no
                                    // content disposition or MIME type. The same call for title,
                                    // file name and toast gives the same result each time, for
                                    // example report.pdf for a URL ending in /files/report.pdf.
                                    setTitle(URLUtil.guessFileName(targetUrlStr, null, null))
                                    // Saves into the shared public Downloads directory under the
                                    // guessed name.
                                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(targetUrlStr, null, null))
                                    // Keeps the notification visible during and after the
                                    // download, so the finished file can be opened from it.
                                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                }
                                val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                // The id returned by enqueue is not kept, so this class cannot
                                // track or cancel the download later.
                                manager.enqueue(requestFile)
                                Toast.makeText(ctx, "Downloading Document: ${URLUtil.guessFileName(targetUrlStr, null, null)}", Toast.LENGTH_LONG).show()
                                // Returns true only after a successful enqueue, so the WebView
                                // does not also try to load the file.
                                return true
                            } catch (e: Exception) {
                                // After a failure, execution continues to the scheme checks and
                                // then returns false, so the WebView tries to load the file link
                                // itself.
                                logDiagnosticEvent(debugLogsList, "❌ Document download enqueue failed: ${e.message}")
                            }
                        }

                        // 5. Handle mailto:, sms:, geo: schemes
                        if (targetUrlStr.startsWith("mailto:") || targetUrlStr.startsWith("sms:") || targetUrlStr.startsWith("geo:")) {
                            try {
                                // One ACTION_VIEW intent serves all three schemes; the system
                                // sends each to the app registered for it.
                                val intent = Intent(Intent.ACTION_VIEW, targetUrl)
                                ctx.startActivity(intent)
                                logDiagnosticEvent(debugLogsList, "🔗 Launched external handler for schema: $targetUrlStr")
                            } catch (e: Exception) {
                                // Shown when no installed app handles the scheme.
                                Toast.makeText(ctx, "No compatible application found", Toast.LENGTH_SHORT).show()
                                logDiagnosticEvent(debugLogsList, "❌ External schema launch failed: ${e.message}")
                            }
                            // Returns true even on failure, since the WebView cannot show these
                            // schemes itself.
                            return true
                        }

                        // 6. Let all other URLs load normally inside the WebView
                        logDiagnosticEvent(debugLogsList, "🔗 Standard web page navigation: $targetUrlStr")
                        // Returning false hands the URL back to the WebView, which loads it in
                        // place; this applies to every URL that matched no branch above, and to
                        // failed downloads.
                        return false
                    }
                }
