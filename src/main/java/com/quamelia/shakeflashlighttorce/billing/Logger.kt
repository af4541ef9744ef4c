package com.quamelia.shakeflashlighttorce.billing

import android.util.Log

/**
 * Writes billing messages to the log.
 */
object Logger {

    /**
     * All billing errors are logged at error level under the caller's tag.
     */
    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
