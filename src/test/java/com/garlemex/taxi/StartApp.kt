/*
 * Launches MainActivity under Robolectric with native graphics, walks the full unmerged semantics
 * tree from every root and prints each plain and editable text, then draws the window's decor view
 * into an ARGB bitmap and writes it as a PNG. The drawing runs on the UI thread, and anything
 * thrown there is caught and printed, so the test never fails because of the screenshot.
 */
package com.garlemex.taxi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Starts the app, prints every text on screen and saves target/start.png: mvn -q test -Dtest=StartApp */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        // Recursive and depth-first, so a node's own texts print before those of its children.
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
            n.children.forEach { walk(it) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        try {
            rule.runOnUiThread {
                val v = rule.activity.window.decorView
                // A decor view of zero width or height makes createBitmap throw, and the catch
                // below reports that as a missing screenshot.
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(b))
                File("target/start.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/start.png")
        } catch (e: Throwable) {
            println("no screenshot made: $e")
        }
    }
}
