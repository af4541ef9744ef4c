package com.quamelia.shakeflashlighttorce.states

import com.quamelia.shakeflashlighttorce.ShakeDetectorService

/**
 * The torch is lit and the auto-off countdown runs. Turning it off, by a shake, by the countdown's
 * end or by Stop, ends the countdown.
 */
class TorchStateDelayStarted : BaseTorchState() {

    /**
     * The countdown is cancelled first so it cannot fire again, and the state is already
     * DelayEnded when flashLightOff runs.
     */
    override fun onTurnTorchOff(service: ShakeDetectorService) {
        service.cancelAutoTorchOffTimer()
        service.setCurrentState(service.torchStateDelayEnded)
        service.flashLightOff()
    }
}
