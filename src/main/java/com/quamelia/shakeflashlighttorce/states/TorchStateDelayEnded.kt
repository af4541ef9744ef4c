package com.quamelia.shakeflashlighttorce.states

import com.quamelia.shakeflashlighttorce.ShakeDetectorService

/**
 * The auto-off countdown is over: the torch goes off.
 */
class TorchStateDelayEnded : BaseTorchState() {

    /**
     * Back to Off, so the next turn-on starts a new countdown.
     */
    override fun onTurnTorchOff(service: ShakeDetectorService) {
        service.turnTorchOff()
        service.setCurrentState(service.torchStateOff)
    }
}
