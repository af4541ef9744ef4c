package com.quamelia.shakeflashlighttorce.states

import android.util.Log
import com.quamelia.shakeflashlighttorce.ShakeDetectorService

/**
 * One state of the torch. The service sends every on/off request to its current state, which does
 * the work through the service and moves it on; a request that a state has no part in does nothing.
 */
abstract class BaseTorchState {

    /**
     * Logs the message under one tag with the current state's class name.
     */
    fun log(message: String) {
        Log.d("TorchState", "$message: ${javaClass.simpleName}")
    }

    /**
     * Empty defaults: each state overrides only the requests it acts on.
     */
    open fun onTurnTorchOn(service: ShakeDetectorService) {}

    open fun onTurnTorchOff(service: ShakeDetectorService) {}

    open fun onDelayStarted(service: ShakeDetectorService) {}
}
