/*
 * Launches MainActivity through the Compose rule and waits until the UI settles. It then finds the
 * root view behind the first Compose root node, draws that view into an off-screen bitmap and
 * saves the bitmap as a lossless PNG in the working directory's target folder.
 */
package com.example.myapplication8

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: Robolectric plays the device, starts MainActivity at a phone's size and
 * writes a PNG of the screen. Run it with `mvn test -Dtest=AppStart`; its name is outside
 * surefire's test patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits for composition and layout to finish, so the drawn frame is a settled one.
        rule.waitForIdle()
        // The root semantics node leads to the Compose host view, and rootView climbs to the
        // window's top view, so the whole window is drawn.
        val view = (rule.onAllNodes(isRoot())[0].fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/app-start.png").absoluteFile
        // The use block closes the stream even if compress throws.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $png")
    }
}
