/*
 * Robolectric tests that drive the shake torch from outside: the home switch starts
 * ShakeDetectorService, accelerate pushes made-up accelerometer samples through the shadow
 * SensorManager, and the torch state is read back from the shadow CameraManager. The clock field
 * is shared by every sample in a test and only moves forward, so the gaps passed to accelerate are
 * exactly the gaps the detector sees. The tests check the foreground notification, the saved
 * enabled flag, vibration, the auto-off alarm, and ShakeDetector2's counting on its own.
 */
package com.quamelia.shakeflashlighttorce

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.os.Looper
import android.os.Vibrator
import android.widget.CompoundButton
import com.quamelia.shakeflashlighttorce.newlibs.ShakeDetector2
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import com.quamelia.shakeflashlighttorce.receivers.AutoDisableTorchReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShakeServiceTest {

    /**
     * A getter, so each read fetches the preferences from AppPreferences.getInstance again instead
     * of holding one captured at construction.
     */
    private val prefs get() = AppPreferences.getInstance(Phone.app)
    /**
     * Milliseconds. accelerate adds its gap and multiplies by 1_000_000 because sensor timestamps
     * are nanoseconds, so the first shake() is stamped 10_400_000_000.
     */
    private var clock = 10_000L

    @Before
    fun givePhoneParts() = Phone.addParts()

    private fun switchOn(main: MainActivity): ShakeDetectorService {
        main.findViewById<CompoundButton>(R.id.enableFeatureSwitch).performClick()
        val service = Phone.runStartedService()
        // The service also registers its never-set listener; a real SensorManager refuses that null.
        Phone.sensorManager.unregisterListener(null as SensorEventListener?)
        return service
    }

    /** An accelerometer sample of x m/s² (gravity included), afterMs after the last one. */
    private fun accelerate(x: Float, afterMs: Long) {
        clock += afterMs
        val accelerometer = Phone.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Only the x axis is set, so x alone gives a sample's strength. The event goes to each
        // listener registered on the shadow SensorManager.
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(x, 0f, 0f)).setTimestamp(clock * 1_000_000).build()
        shadowOf(Phone.sensorManager).sendSensorEventToListeners(event)
    }

    /** One shake well above the default acceleration. */
    private fun shake() = accelerate(30f, 400)

    /**
     * Each shake comes 400 ms after the one before it.
     */
    private fun shakes(count: Int) = repeat(count) { shake() }

    private val torchOn get() = shadowOf(Phone.cameraManager).getTorchMode("0")

    private val vibrator get() = shadowOf(Phone.app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    @Test
    fun homeSwitchStartsTheForegroundServiceAndStopsItAndIsRestored() {
        val main = Phone.launchMain()
        val service = switchOn(main)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Shake Torch Enabled", notification.extras.getCharSequence("android.text").toString())
        assertEquals("Stop", notification.actions[0].title)
        assertTrue(prefs.isServiceEnabled())

        // A fresh MainActivity shows the switch checked again, matching the saved enabled flag.
        val restored = Phone.launchMain()
        assertTrue(restored.findViewById<CompoundButton>(R.id.enableFeatureSwitch).isChecked)

        restored.findViewById<CompoundButton>(R.id.enableFeatureSwitch).performClick()
        assertEquals(ShakeDetectorService::class.java.name, shadowOf(Phone.app).nextStoppedService.component?.className)
        assertFalse(prefs.isServiceEnabled())
    }

    @Test
    fun theSavedNumberOfShakesTogglesTheTorchAndVibratesOnlyWhenVibrateIsOn() {
        switchOn(Phone.launchMain())
        // No count is saved in this test, yet two shakes leave the torch off and the third lights
        // it, so the count in force is three.
        shakes(2)
        assertFalse(torchOn)
        shake()
        assertTrue(torchOn)
        assertTrue(vibrator.isVibrating)
        assertEquals(750L, vibrator.milliseconds)

        // Advances the main looper one second, past the 750 ms vibration, so the isVibrating check
        // below can only see a vibration started after vibrate was turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        prefs.disableVibrate()
        shakes(3)
        assertFalse(torchOn)
        assertFalse(vibrator.isVibrating)
        // turned off by a shake: its auto-off alarm is cancelled
        assertTrue(shadowOf(Phone.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun theAutoOffAlarmTurnsTheTorchOff() {
        prefs.setAutoOffDuration(30)
        switchOn(Phone.launchMain())
        shakes(3)
        val alarms = shadowOf(Phone.app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // The value 30 from setAutoOffDuration shows up as 30_000 ms ahead. The 1000 ms tolerance
        // covers the time that passed between scheduling and this read.
        assertEquals(30_000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 1000.0)

        alarms.fireAlarm(alarm)
        Phone.idle()
        // the service hears the alarm's event on a background coroutine
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s, so a slow coroutine still passes and one that never
        // acts fails at the assertion below instead of hanging.
        while (torchOn && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(torchOn)
    }

    @Test
    fun aDestroyedServiceNoLongerHearsTheAutoOffEvent() {
        // onDestroy is called directly on the instance, leaving the activity and the preferences
        // as they are.
        switchOn(Phone.launchMain()).onDestroy()
        // the torch lit from elsewhere, then an auto-off event
        Phone.cameraManager.setTorchMode("0", true)
        Phone.app.sendBroadcast(Intent(Phone.app, AutoDisableTorchReceiver::class.java))
        Phone.idle()
        // A fixed wait gives any background listener time to act; the torch staying on shows that
        // none did.
        Thread.sleep(500)
        assertTrue(torchOn)
    }

    @Test
    fun theNotificationsStopActionStopsTheServiceAndUnchecksTheSwitch() {
        val main = Phone.launchMain()
        val service = switchOn(main)
        // Sends the PendingIntent behind the notification's first action, the Stop button checked
        // in the first test.
        shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
        Phone.idle()
        assertFalse(main.findViewById<CompoundButton>(R.id.enableFeatureSwitch).isChecked)
        assertEquals(ShakeDetectorService::class.java.name, shadowOf(Phone.app).nextStoppedService.component?.className)
        assertFalse(prefs.isServiceEnabled())
    }

    @Test
    fun shakeDetectorCountsOnlyShakesAboveTheThresholdAndFiresAtTheSetNumber() {
        prefs.setNumOfShakes(2)
        prefs.setAcceleration(10)
        var fired = 0
        ShakeDetector2.setListener(Phone.app, object : ShakeDetector2.ShakeListener {
            override fun onShake() { fired++ }
        })
        ShakeDetector2.start()
        accelerate(25f, 400) // 15 m/s² beyond gravity: the first shake
        accelerate(19f, 400) // 9 m/s²: too weak to count
        assertEquals(0, fired)
        accelerate(25f, 100) // the second shake
        assertEquals(1, fired)
        accelerate(25f, 100) // still the same shake
        accelerate(25f, 500) // first of a new pair
        accelerate(25f, 2000) // too late: the count starts again
        assertEquals(1, fired)
        accelerate(25f, 400)
        assertEquals(2, fired)
        // ShakeDetector2 is used through its name, not an instance, so it is released here once
        // the test is done.
        ShakeDetector2.release()
    }
}
