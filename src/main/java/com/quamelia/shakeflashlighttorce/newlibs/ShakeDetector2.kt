package com.quamelia.shakeflashlighttorce.newlibs

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import kotlin.math.sqrt

/**
 * Listens to the accelerometer and calls its listener once the saved number of shakes, each
 * stronger than the saved acceleration (m/s² beyond gravity), come close together.
 */
object ShakeDetector2 : SensorEventListener {

    /** Samples this close to the last counted shake belong to that same shake. */
    private const val SHAKE_SLOP_TIME_MS = 250L

    /** A longer pause between two shakes starts the count again. */
    private const val SHAKE_COUNT_RESET_TIME_MS = 1500L

    interface ShakeListener {
        fun onShake()
    }

    private var context: Context? = null
    private var listener: ShakeListener? = null
    private var sensorManager: SensorManager? = null
    private var numOfShakes = AppPreferences.getDefaultNumOfShakes()
    private var acceleration = AppPreferences.getDefaultAcceleration()
    private var shakeCount = 0
    private var lastShakeTime = 0L

    fun setListener(context: Context, listener: ShakeListener) {
        // Only the application context is kept, so this object holds no activity through it.
        this.context = context.applicationContext
        this.listener = listener
    }

    /** Reads the saved settings and starts listening. */
    fun start() {
        // Does nothing until setListener has given a context.
        val context = context ?: return
        val pref = AppPreferences.getInstance(context)
        numOfShakes = pref.getNumOfShakes()
        acceleration = pref.getAcceleration()
        shakeCount = 0
        // so that the first shake is never taken for part of an earlier one
        lastShakeTime = -SHAKE_COUNT_RESET_TIME_MS
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
        sensorManager = manager
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
    }

    /**
     * After release, start does nothing until setListener runs again.
     */
    fun release() {
        stop()
        listener = null
        context = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // Acceleration less gravity: a phone at rest reads about 9.81, so about 0. With the
        // default 12, only readings above about 21.8 m/s² count.
        if (sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH <= acceleration) return
        // Event timestamps are in nanoseconds; now and the constants are in milliseconds.
        val now = event.timestamp / 1_000_000
        // For example, a sample 100 ms after the last counted shake belongs to that same shake.
        if (now - lastShakeTime < SHAKE_SLOP_TIME_MS) return
        // More than 1500 ms since the last shake, so this one counts as the first again.
        if (now - lastShakeTime > SHAKE_COUNT_RESET_TIME_MS) shakeCount = 0
        lastShakeTime = now
        // With the default 3, the third close shake calls the listener and the count starts over.
        if (++shakeCount >= numOfShakes) {
            shakeCount = 0
            listener?.onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
