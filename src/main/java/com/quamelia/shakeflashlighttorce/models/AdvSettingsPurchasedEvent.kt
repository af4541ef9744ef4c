package com.quamelia.shakeflashlighttorce.models

/**
 * Sent when the advanced settings are bought, so that the home screen enables them.
 */
class AdvSettingsPurchasedEvent(val isPurchased: Boolean)
