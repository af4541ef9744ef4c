/*
 * Checks the splash screen's timing and what it hands over. The clock is moved in two steps to
 * bracket the handover between 1.9 and 2.1 seconds. `MainActivity` is then built from the very
 * intent that the splash screen started.
 */
package com.quamelia.shakeflashlighttorce

import android.os.Looper
import com.quamelia.shakeflashlighttorce.filter.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashOpensTheHomeScreenAfterTwoSeconds() {
        // created only: drawing its animations would move the clock on
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // After 1.9 seconds, no activity may have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())

        // By 2.1 seconds in total, the splash screen must have started `MainActivity` and be
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs the posted fragment commit, so that `HomeFragment` is in the container before the
        // check.
        Phone.idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
        assertEquals(main.getString(R.string.app_name), main.supportActionBar?.title)
    }
}
