/*
 * Launches MainActivity under Robolectric with native graphics and lets the main looper settle. It
 * then prints what the Compose semantics tree shows and the WebView's last loaded URL, and draws
 * the decor view into a PNG. The steps run in a fixed order: setup and idle must come first, so
 * the views have a size and content before they are read and drawn.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.view.allViews
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric as the Android host does (MainApplication, then MainActivity
 * created, started and resumed), prints the texts on screen and writes target/screenshot.png.
 * Not a test: run it with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // Collects depth-first, in this order: the node's own texts, then its content
        // descriptions, then each child's results.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
                node.children.flatMap(::texts)
        val root = decor.allViews.filterIsInstance<ViewRootForTest>().first()
        println("On screen (${activity.javaClass.simpleName}, ${shadowOf(decor.webViews().single()).lastLoadedUrl}):")
        texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach { println("  $it") }
        // createBitmap rejects a zero width or height, so this relies on setup having already laid
        // out the decor.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must exist or the
        // stream cannot be opened.
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
