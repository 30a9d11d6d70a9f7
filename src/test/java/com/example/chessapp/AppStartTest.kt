/*
 * Launches the main activity under Robolectric on a fixed 411x891 dp screen with native graphics.
 * It checks that all eight menu entries are visible. It then renders the window's decor view into
 * a bitmap and writes it out as a PNG.
 */
package com.example.chessapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app on its main menu and saves what it shows to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsEveryMenuEntry() {
        listOf("Online vs AI", "Offline vs AI", "Configure vs AI", "Custom puzzle", "Local vs Player", "Account", "Friends", "Settings")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        // Waiting for idle lets pending composition and layout finish, so the drawn bitmap matches
        // what the assertions saw.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The bitmap takes the laid-out decor view's size, and ARGB_8888 keeps full colour. PNG is
        // lossless, so the quality value of 100 does not change the output.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
