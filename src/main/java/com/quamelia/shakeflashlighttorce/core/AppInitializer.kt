package com.quamelia.shakeflashlighttorce.core

import android.app.Application
import com.quamelia.shakeflashlighttorce.billing.BillingManager

/**
 * Starts what the app needs before anything else. It runs before App builds its container, so it
 * resolves no binding.
 */
object AppInitializer {

    /**
     * Must run before anything calls BillingManager.getInstance.
     */
    fun init(app: Application) {
        // Billing starts first, so that the owned purchases are known from the start.
        BillingManager.init(app)
    }
}
