package com.quamelia.shakeflashlighttorce.crypto

/**
 * Bound in the app's container, a new one per request; nothing calls a member of it.
 */
class AesEncryptor
