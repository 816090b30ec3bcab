/*
 * Opens the app through the package manager's launch intent. Then, for each tab, it clicks the
 * tab, dumps the semantics tree to stdout and draws the window's decor view into a bitmap that is
 * saved as a PNG.
 */
package com.fenlazo.server

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Start example, not a test: launches the app as the launcher would, prints what each tab shows
 * and writes it to target/<tab>.png. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // and the launch then cannot start.
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).use {
            for (tab in listOf("History", "Senders")) {
                rule.onNodeWithText(tab).performClick()
                println(rule.onRoot().printToString())
                it.onActivity { activity ->
                    val view = activity.window.decorView
                    // Native graphics mode lets view.draw paint real pixels into this bitmap.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // The path is relative to the working directory of the test run; PNG is
                    // lossless, so the quality value of 100 has no effect.
                    File("target/$tab.png").outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                }
                println("Wrote target/$tab.png")
            }
        }
    }
}
