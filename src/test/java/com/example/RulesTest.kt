/*
 * Tests the notification helpers under Robolectric: picking a target URL and an image URL from
 * OneSignal notifications, opening destinations, NotificationStore persistence,
 * NotificationSpeechManager text-to-speech, and YouTube id parsing. Notifications come from
 * testNotification. Side effects are read through shadows: started activities from the application
 * shadow and spoken text from ShadowTextToSpeech. NotificationStore and NotificationSpeechManager
 * keep state between tests, so the store test clears itself and speech is shut down before every
 * test.
 */
package com.example

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.onesignal.notifications.internal.Notification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Shutting down before each test means each speech test starts with no engine and no memory of
     * earlier text.
     */
    @Before fun resetSpeech() = NotificationSpeechManager.shutdown()

    /**
     * Values may be strings, numbers or nested JSONObjects. Nested objects stay objects unless the
     * caller calls toString.
     */
    private fun json(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    /**
     * Title and body are passed separately as well, because they are the text fallback once the
     * structured sources give nothing.
     */
    private fun target(title: String = "", body: String = "", setup: Notification.() -> Unit = {}) =
        NotificationUrlExtractor.extractTargetUrl(testNotification(title, body, setup), title, body)

    /**
     * The string "null" and blank values are skipped. Within additionalData, url and link are
     * passed over here, so destination is used.
     */
    @Test fun targetUrlComesFromTheFirstSourceThatHasOne() {
        // launchURL wins over additionalData and is trimmed.
        assertEquals("https://l.example/x", target { launchURL = " https://l.example/x "; additionalData = json("url" to "https://d.example") })
        assertEquals("https://d.example/p", target { launchURL = "null"; additionalData = json("url" to "null", "link" to " ", "destination" to "https://d.example/p") })
        // custom may hold its JSON as a string or as an object. The cases below use both forms.
        val custom = { c: Any -> json("custom" to c).toString() }
        // custom.u wins over custom.a.url.
        assertEquals("https://u.example", target { rawPayload = custom(json("u" to "https://u.example", "a" to json("url" to "https://a.example")).toString()) })
        // An empty u falls through to custom.a.link.
        assertEquals("https://a.example", target { rawPayload = custom(json("u" to "", "a" to json("link" to "https://a.example")).toString()) })
        assertEquals("https://o.example", target { rawPayload = custom(json("u" to "https://o.example")) })
        // A top-level launch_url of "page" is passed over, and the payload's url is taken.
        assertEquals("https://r.example", target { rawPayload = json("launch_url" to "page", "url" to "https://r.example").toString() })
        // A URL in the body wins over one in the title, and the trailing period is dropped.
        assertEquals("https://b.example/x", target("see https://t.example", "go to https://b.example/x."))
        assertEquals("https://t.example", target("see https://t.example", "no link"))
        // A payload that is not JSON gives null rather than an exception.
        assertNull(target("hello", "world") { rawPayload = "not json" })
    }

    @Test fun urlsAreFoundInText() {
        val find = NotificationUrlExtractor::findUrlInString
        assertEquals("https://x.example/a?b=1", find("Visit https://x.example/a?b=1, today"))
        assertEquals("http://h.example/p", find("(http://h.example/p)"))
        assertEquals("whatsapp://send?phone=91", find("chat whatsapp://send?phone=91"))
        assertEquals("https://wa.me/9190000", find("message wa.me/9190000 now"))
        assertEquals("https://youtu.be/abc", find("watch youtu.be/abc\nlater"))
        assertNull(find("no link here"))
        assertNull(find(" "))
    }

    /**
     * With a loader, the URL loaded in the app is returned. Passing null removes the loader and
     * forces the activity-starting path.
     */
    private fun open(url: String?, loader: Boolean = true): String? {
        var loaded: String? = null
        NotificationUrlExtractor.openUrlDestination(app, url, if (loader) { u -> loaded = u } else null)
        return loaded
    }

    /**
     * nextStartedActivity removes the intent it returns and gives null when none was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun webDestinationsAreNormalizedAndLoadedInTheApp() {
        assertEquals("https://school.example/results", open("/results"))
        assertEquals("https://school.example/contact", open(" contact "))
        assertEquals("https://www.x.example/p", open("www.x.example/p"))
        assertEquals("http://x.example", open("http://x.example"))
        assertNull(open("  "))
        assertNull(started())
        // Without a loader, MainActivity is started with TARGET_URL. NEW_TASK is required when
        // starting an activity from an application context.
        assertNull(open("https://x.example/p", loader = false))
        val main = started()
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("https://x.example/p", main.getStringExtra("TARGET_URL"))
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun appLinksAndSystemSchemesStartAViewIntent() {
        // These are not loaded in the app. They become ACTION_VIEW intents with no package, and
        // youtu.be gains https first.
        for ((url, data) in listOf("youtu.be/abc" to "https://youtu.be/abc", "https://wa.me/91" to "https://wa.me/91",
                "tel:123" to "tel:123", "mailto:a@b.example" to "mailto:a@b.example", "geo:0,0?q=x" to "geo:0,0?q=x")) {
            assertNull(url, open(url))
            val i = started()
            assertEquals(url, Intent.ACTION_VIEW, i.action)
            assertEquals(data, i.dataString)
            assertNull(url, i.`package`)
        }
        // The whatsapp scheme is the one case bound to the com.whatsapp package.
        assertNull(open("whatsapp://send?text=hi"))
        assertEquals("com.whatsapp", started().`package`)
    }

    @Test fun appLinksFallBackWhenNoAppTakesThem() {
        // Robolectric now throws ActivityNotFoundException when no activity resolves an intent, so
        // these URLs fall back to the in-app loader.
        shadowOf(app).checkActivities(true)
        val wa = "whatsapp://send?text=hi"
        assertEquals(wa, open(wa))
        assertEquals("https://youtu.be/abc", open("youtu.be/abc"))
        assertNull(started())
        val pm = shadowOf(app.packageManager)
        val filter = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("whatsapp") }
        // With only com.other handling the scheme, the intent is left without a package. Once
        // com.whatsapp is also installed, in the second pass, the intent targets it.
        for (pkg in listOf("com.other", "com.whatsapp")) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, filter)
            assertNull(open(wa))
            val i = started()
            assertEquals(wa, i.dataString)
            assertEquals(if (pkg == "com.other") null else pkg, i.`package`)
        }
    }

    @Test fun imageUrlsMustBeRealLinks() {
        val ok = NotificationImageExtractor::isValidImageUrl
        // Rejected: null, blank, placeholder words in any case and with padding, non-http schemes,
        // and bare file names.
        for (bad in listOf(null, "", "  ", "null", "Undefined", " NONE ", "ftp://x/a.png", "image.png")) assertFalse("$bad", ok(bad))
        // Scheme checks ignore case, and data:image URIs pass after trimming.
        for (good in listOf("https://x/a.png", "HTTP://X/A.PNG", " data:image/png;base64,AA ")) assertTrue(good, ok(good))
    }

    private fun img(setup: Notification.() -> Unit) = NotificationImageExtractor.extractImageUrl(testNotification("t", "b", setup))

    /**
     * The cases below fix the order: bigPicture, then largeIcon, then additionalData image over
     * attachment, then raw payload os_img over large_icon, then custom.a.bigPicture. Each value
     * must pass isValidImageUrl.
     */
    @Test fun imageUrlComesFromTheFirstSourceThatHasOne() {
        assertEquals("https://b/1.png", img { bigPicture = " https://b/1.png "; largeIcon = "https://l/1.png" })
        assertEquals("https://l/1.png", img { bigPicture = "null"; largeIcon = "https://l/1.png"; additionalData = json("image" to "https://a/1.png") })
        assertEquals("https://a/img.png", img { additionalData = json("attachment" to "https://a/att.png", "image" to "https://a/img.png") })
        val raw = json("large_icon" to "https://r/l.png", "os_img" to "https://r/o.png").toString()
        // additionalData's image "none" and its non-string img are skipped, so the raw payload
        // decides.
        assertEquals("https://r/o.png", img { additionalData = json("image" to "none", "img" to 5); rawPayload = raw })
        val a = json("a" to json("bigPicture" to "https://c/b.png", "image" to "undefined"))
        assertEquals("https://c/b.png", img { rawPayload = json("custom" to a.toString()).toString() })
        // The top-level image "x" is not a valid URL, and custom given as an object is still
        // searched.
        assertEquals("https://c/b.png", img { rawPayload = json("image" to "x", "custom" to a).toString() })
        assertNull(img { rawPayload = json("custom" to "{broken").toString() })
        // A raw payload that is a JSON array gives null rather than an exception.
        assertNull(img { largeIcon = "none"; rawPayload = "[]" })
    }

    /**
     * The id is built from the timestamp so tests can assert order by id. Image, target and
     * importance are left empty or false.
     */
    private fun note(title: String, t: Long, body: String = "b") = StoredNotification("id$t", title, body, null, null, false, t)
    private val stored get() = NotificationStore.notificationsFlow.value

    /**
     * The same title and body within 1,999 ms count as a repeat. At 2,000 ms apart, or with a
     * different body, the notification is kept. The list is newest first.
     */
    @Test fun storeDropsQuickRepeatsCapsAndMarksRead() {
        NotificationStore.clearAll(app)
        NotificationStore.saveNotification(app, note("A", 10_000))
        NotificationStore.saveNotification(app, note("A", 11_999))
        assertEquals(listOf("id10000"), stored.map { it.id })
        NotificationStore.saveNotification(app, note("A", 11_999, body = "c"))
        NotificationStore.saveNotification(app, note("B", 12_000, body = "c"))
        NotificationStore.saveNotification(app, note("B", 14_000, body = "c"))
        assertEquals(listOf("id14000", "id12000", "id11999", "id10000"), stored.map { it.id })
        NotificationStore.clearAll(app)
        assertTrue(stored.isEmpty())
        // 31 saves against a cap of 30 keep N31 down to N2, dropping the oldest.
        for (i in 1..31) NotificationStore.saveNotification(app, note("N$i", i * 10_000L))
        assertEquals((31 downTo 2).map { "N$it" }, stored.map { it.title })
        NotificationStore.markAllAsRead(app)
        // Reloading from storage shows markAllAsRead and clearAll were persisted, not only applied
        // to the flow.
        NotificationStore.init(app)
        assertEquals(30, stored.count { it.isRead })
        NotificationStore.clearAll(app)
        NotificationStore.init(app)
        assertTrue(stored.isEmpty())
    }

    /**
     * commit writes synchronously, so init reads this raw JSON at once.
     */
    private fun loadStored(raw: String): List<StoredNotification> {
        app.getSharedPreferences("a_doc_manager_notifications", Context.MODE_PRIVATE).edit()
            .putString("stored_notifications_json", raw).commit()
        NotificationStore.init(app)
        return stored
    }

    @Test fun storedJsonLoadsWithDefaultsOrNotAtAll() {
        // Taken before loading, to bound the timestamp assigned to an entry that has none.
        val before = System.currentTimeMillis()
        val (a, b) = loadStored("""[{"title":"T","imageUrl":" https://i/x.png ","targetUrl":null},
            {"id":"k","body":"B","imageUrl":"none","targetUrl":"/p","isImportant":true,"timestamp":5,"isRead":true}]""")
        assertTrue(a.id.isNotBlank())
        // Missing id, body and timestamp get defaults. The image URL is trimmed, and a null target
        // stays null.
        assertEquals(listOf("T", "", "https://i/x.png", null, false, false), listOf(a.title, a.body, a.imageUrl, a.targetUrl, a.isImportant, a.isRead))
        assertTrue(a.timestamp in before..System.currentTimeMillis())
        // The missing title becomes "". The image "none" becomes null, and "/p" is stored
        // unchanged.
        assertEquals(StoredNotification("k", "", "B", null, "/p", true, 5, true), b)
        // Truncated JSON or a non-array yields an empty list, not a partial one.
        assertTrue(loadStored("""[{"title":"T"},""").isEmpty())
        assertTrue(loadStored("""{"title":"T"}""").isEmpty())
    }

    private fun say(text: String, force: Boolean = false) {
        NotificationSpeechManager.speak(app, text, force)
        // Speech work is posted to the main looper, so idling it runs that work before assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the shadow of the newest engine, or null if none was ever created.
     */
    private fun engine(): ShadowTextToSpeech? = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) }

    @Test fun speechDropsImpMarkersAndSpeaksOnlyTheLatestPendingText() {
        // Text that is only imp markers creates no engine.
        say("*Imp*  imp IMP ")
        assertNull(engine())
        say("first")
        // While the engine is still initialising, this text replaces "first". Only the latest
        // pending text is spoken on success.
        say("*Imp* Exam  *IMP*imp tomorrow: import fees")
        val tts = engine()!!
        assertTrue(tts.spokenTextList.isEmpty())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Whole-word imp markers in any case are removed even when glued to a starred marker.
        // Spaces collapse, and import survives.
        assertEquals(listOf("Exam tomorrow: import fees"), tts.spokenTextList)
        say("Impact imp")
        assertEquals("Impact", tts.lastSpokenText)
    }

    /**
     * Reflection rewinds the private timestamp on the singleton so the repeat window can be tested
     * without waiting.
     */
    private fun lastSpokenAt(t: Long) = NotificationSpeechManager::class.java.getDeclaredField("lastSpokenTimestamp")
        .apply { isAccessible = true }.setLong(NotificationSpeechManager, t)

    @Test fun speechDropsRepeatsWithinSixSecondsUnlessForcedOrShutDownAndRebuildsAFailedEngine() {
        say("Hello")
        val tts = engine()!!
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // After marker stripping, these three calls are a repeat or empty, so none is spoken.
        say("Hello")
        say("*Imp* Hello")
        say("*Imp*")
        assertEquals(1, tts.spokenTextList.size)
        // force bypasses the repeat check. A different text in between lets "Hello" be spoken
        // again.
        say("Hello", force = true)
        say("Other")
        say("Hello")
        assertEquals(listOf("Hello", "Hello", "Other", "Hello"), tts.spokenTextList)
        // 5 s after the last speech, the same text is still a repeat. At 6 s it is spoken, making
        // five.
        lastSpokenAt(System.currentTimeMillis() - 5_000)
        say("Hello")
        lastSpokenAt(System.currentTimeMillis() - 6_000)
        say("Hello")
        assertEquals(5, tts.spokenTextList.size)
        NotificationSpeechManager.shutdown()
        assertTrue(tts.isShutdown)
        // After shutdown, a new engine is built.
        say("Hello")
        val failed = engine()!!
        assertNotSame(tts, failed)
        // An engine that fails to initialise is shut down. The next speak builds another and
        // speaks only its own text.
        failed.onInitListener.onInit(TextToSpeech.ERROR)
        assertTrue(failed.isShutdown)
        say("Bye")
        val next = engine()!!
        assertNotSame(failed, next)
        next.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("Bye"), next.spokenTextList)
    }

    @Test fun videoIdsAreTakenOnlyWhenComplete() {
        val id = "dQw4w9WgXcQ"
        // Accepted: a trimmed bare id, a v parameter anywhere in the query, a youtu.be path with a
        // query, and an embed path.
        for (input in listOf(" $id ", "https://www.youtube.com/watch?feature=share&v=$id&t=10", "https://youtu.be/$id?si=x",
                "https://www.youtube.com/embed/$id")) {
            assertEquals(input, id, AndroidYoutubePlayerBridge.extractVideoId(input))
        }
        // Ids shorter or longer than eleven characters are rejected, bare or inside a URL.
        for (input in listOf(null, " ", "abc", id + "x", "https://youtu.be/abc", "https://www.youtube.com/watch?v=dQw4w9"))
            assertNull("$input", AndroidYoutubePlayerBridge.extractVideoId(input))
    }
}
