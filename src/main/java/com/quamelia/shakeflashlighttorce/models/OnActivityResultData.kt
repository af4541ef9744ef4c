package com.quamelia.shakeflashlighttorce.models

/**
 * The payload of the app's activity-result channel.
 */
class OnActivityResultData
