package com.quamelia.shakeflashlighttorce.states

import com.quamelia.shakeflashlighttorce.ShakeDetectorService

/**
 * The torch is off. Lighting it starts the auto-off countdown.
 */
class TorchStateOff : BaseTorchState() {

    /**
     * The state is On before delayStarted, so a delay-start request that follows is handled by
     * TorchStateOn.
     */
    override fun onTurnTorchOn(service: ShakeDetectorService) {
        service.turnTorchOn()
        service.setCurrentState(service.torchStateOn)
        service.delayStarted()
    }

    // Still sent to the hardware, so that each start leaves the torch really off.
    override fun onTurnTorchOff(service: ShakeDetectorService) {
        service.turnTorchOff()
    }
}
