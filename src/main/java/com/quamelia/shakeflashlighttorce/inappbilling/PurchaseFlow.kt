package com.quamelia.shakeflashlighttorce.inappbilling

import com.app.callblocker.inappbilling.Product

/**
 * Told how a purchase that it started has ended.
 */
interface PurchaseFlow {

    fun onPurchaseSuccessful(product: Product)

    /**
     * reason is null when the purchase could not even start.
     */
    fun purchaseFailed(reason: String?)
}
