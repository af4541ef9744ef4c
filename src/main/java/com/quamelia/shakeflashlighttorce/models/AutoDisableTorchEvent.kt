package com.quamelia.shakeflashlighttorce.models

/**
 * Sent when the auto-off alarm fires, so that the service turns the torch off.
 */
class AutoDisableTorchEvent
