package com.quamelia.shakeflashlighttorce

import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor

/** The phone that the app runs on under Robolectric, with the parts that its jobs use. */
object Phone {

    /**
     * The App that Robolectric built for the test.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    val cameraManager: CameraManager get() = app.getSystemService(CameraManager::class.java)

    val sensorManager: SensorManager get() = app.getSystemService(SensorManager::class.java)

    /** A camera "0" with a flash, and an accelerometer. */
    fun addParts() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", characteristics)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    /** Runs what is waiting on the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts MainActivity, which shows the home screen. */
    fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Runs the shake service that the app asked the system to start, as the system would. */
    fun runStartedService(): ShakeDetectorService {
        // billing's bind request is listed among the started services too
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == ShakeDetectorService::class.java.name }
        // create, then onStartCommand with flags 0 and start id 1, in the order the system uses.
        // first throws if the service was never asked to start.
        return Robolectric.buildService(ShakeDetectorService::class.java, intent).create().startCommand(0, 1).get()
    }
}
