/*
 * Both methods act on the activity passed in.
 */
package com.quamelia.shakeflashlighttorce.utils

import android.app.Activity
import android.content.Intent
import com.quamelia.shakeflashlighttorce.MainActivity

/**
 * Moves between the app's screens.
 */
object AppActions {

    fun openMainActivity(activity: Activity) {
        activity.startActivity(Intent(activity, MainActivity::class.java))
    }

    fun applyFadeTransition(activity: Activity) {
        // Takes effect only when called right after `startActivity` or `finish`.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
