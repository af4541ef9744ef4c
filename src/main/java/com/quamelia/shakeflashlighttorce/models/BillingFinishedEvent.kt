package com.quamelia.shakeflashlighttorce.models

/**
 * Sent each time billing has been set up or asked again, whether or not it succeeded.
 */
class BillingFinishedEvent
