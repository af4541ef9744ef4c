package com.quamelia.shakeflashlighttorce.models

/**
 * Asks billing to load the owned purchases again.
 */
class RefreshBillingEvent
