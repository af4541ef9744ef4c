package com.quamelia.shakeflashlighttorce

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start on this machine (README: `mvn test -Dtest=AppStart`), not one of the tests:
 * Robolectric stands for the phone, with a camera that has a flash and an accelerometer. It starts
 * the app as a launcher does, lets the splash screen hand over to MainActivity, prints the texts on
 * that screen and saves a screenshot of it as target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Added before any activity is built, so the app finds a flash and an accelerometer from
        // the start.
        Phone.addParts()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Moves the main looper's clock on three seconds, past the splash's handover.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // MainActivity is built from the intent that the splash started, as the system would.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        Phone.idle()

        val screen = main.window.decorView
        println("Screen of ${main.javaClass.simpleName}: ${main.supportActionBar?.title}")
        printTexts(screen)
        // Uses the screen's laid-out size. Drawing real pixels needs the native graphics mode set
        // on the class.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // Prints only the visible, non-empty texts, walking the view tree depth first.
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
