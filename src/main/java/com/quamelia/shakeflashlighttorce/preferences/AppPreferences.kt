/*
 * Each getter falls back to a companion default when its key was never written, and
 * `ShakeDetector2` uses the same defaults before it reads the stored values. Every setter writes
 * with `apply`, so the value is visible to later reads at once while the disk write happens later.
 */
package com.quamelia.shakeflashlighttorce.preferences

import android.content.Context

/**
 * The app's settings and flags, kept in SharedPreferences behind one instance per application.
 */
class AppPreferences private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    companion object {
        private const val VIBRATE = "vibrate"
        private const val NUM_OF_SHAKES = "num_of_shakes"
        private const val ACCELERATION = "acceleration"
        private const val AUTO_OFF_DURATION = "auto_off_duration"
        private const val SERVICE_ENABLED = "service_enabled"
        private const val ADV_SETTINGS_PURCHASED = "adv_settings_purchased"
        private const val CURRENTLY_FREE = "currently_free"

        private var instance: AppPreferences? = null

        // The cached instance is reused only for the same application context, compared by
        // identity. A different application, such as a new one in each Robolectric test, gets a
        // fresh instance that replaces the cache.
        fun getInstance(context: Context): AppPreferences {
            val appContext = context.applicationContext
            return instance?.takeIf { it.context === appContext }
                ?: AppPreferences(appContext).also { instance = it }
        }

        fun getDefaultNumOfShakes() = 3

        /** In m/s² beyond gravity. */
        fun getDefaultAcceleration() = 12f

        /** In seconds. */
        fun getDefaultAutoOffDuration() = 60
    }

    fun isVibrateEnabled() = prefs.getBoolean(VIBRATE, true)

    fun enableVibrate() = prefs.edit().putBoolean(VIBRATE, true).apply()

    fun disableVibrate() = prefs.edit().putBoolean(VIBRATE, false).apply()

    /**
     * Default 3, meaning three strong shakes close together light the torch.
     */
    fun getNumOfShakes() = prefs.getInt(NUM_OF_SHAKES, getDefaultNumOfShakes())

    fun setNumOfShakes(value: Int) = prefs.edit().putInt(NUM_OF_SHAKES, value).apply()

    fun getAcceleration() = prefs.getFloat(ACCELERATION, getDefaultAcceleration())

    /**
     * Takes an `Int` but stores a `Float`, so `setAcceleration(20)` reads back as `20f`.
     */
    fun setAcceleration(value: Int) = prefs.edit().putFloat(ACCELERATION, value.toFloat()).apply()

    fun getAutoOffDuration() = prefs.getInt(AUTO_OFF_DURATION, getDefaultAutoOffDuration())

    fun setAutoOffDuration(value: Int) = prefs.edit().putInt(AUTO_OFF_DURATION, value).apply()

    fun isServiceEnabled() = prefs.getBoolean(SERVICE_ENABLED, false)

    /**
     * Only a flag in storage; these two methods do not start or stop any service themselves.
     */
    fun markServiceStarted() = prefs.edit().putBoolean(SERVICE_ENABLED, true).apply()

    fun markServiceStopped() = prefs.edit().putBoolean(SERVICE_ENABLED, false).apply()

    fun isAdvSettingsPurchased() = prefs.getBoolean(ADV_SETTINGS_PURCHASED, false)

    /**
     * One-way: no method here sets the purchased flag back to false.
     */
    fun unlockAdvSettings() = prefs.edit().putBoolean(ADV_SETTINGS_PURCHASED, true).apply()

    /**
     * Written by `RemoteConfigManager` once its fetch completes; it stays false until then.
     */
    fun isCurrentlyFree() = prefs.getBoolean(CURRENTLY_FREE, false)

    fun setCurrentlyFree(value: Boolean) = prefs.edit().putBoolean(CURRENTLY_FREE, value).apply()
}
