/*
 * Picks the vibration call the device's API level supports.
 */
package com.quamelia.shakeflashlighttorce.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Vibrates the phone.
 */
class VibratorUtils private constructor(private val context: Context) {

    companion object {
        /**
         * Builds a new object on every call; it holds the application context, not the activity.
         */
        fun getInstance(context: Context) = VibratorUtils(context.applicationContext)
    }

    fun vibrate(milliseconds: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // API 26 and above take a `VibrationEffect` at the default strength; older devices use the
        // deprecated duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(milliseconds)
        }
    }
}
