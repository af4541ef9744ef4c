package com.quamelia.shakeflashlighttorce.states

import com.quamelia.shakeflashlighttorce.ShakeDetectorService

/**
 * The torch is lit and its auto-off countdown not yet started.
 */
class TorchStateOn : BaseTorchState() {

    override fun onDelayStarted(service: ShakeDetectorService) {
        service.startAutoTorchOffTimer()
        service.setCurrentState(service.torchStateDelayStarted)
    }

    /**
     * Turned off before any countdown started, so there is no timer to cancel and the state goes
     * straight back to Off.
     */
    override fun onTurnTorchOff(service: ShakeDetectorService) {
        service.turnTorchOff()
        service.setCurrentState(service.torchStateOff)
    }
}
