/*
 * Builds a fresh one-item list on every call, so the price and purchased flag are read anew each
 * time. The price comes from `BillingManager`, which must already be initialized, and the flag
 * from `AppPreferences`.
 */
package com.quamelia.shakeflashlighttorce.billing

import android.content.Context
import com.app.callblocker.inappbilling.Product
import com.quamelia.shakeflashlighttorce.AppConstants
import com.quamelia.shakeflashlighttorce.R
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences

/**
 * The app's catalogue: the advanced settings.
 */
class ProductsManager {

    fun loadProducts(context: Context?): List<Product> {
        // With no context, the list is empty, so a lookup by SKU such as `onProductPurchased`
        // finds nothing.
        context ?: return emptyList()
        val sku = AppConstants.getAdvSettingsSku()
        return listOf(
            Product(
                sku,
                context.getString(R.string.adv_settings_title),
                context.getString(R.string.adv_settings_subtitle),
                context.getString(R.string.adv_settings_description),
                R.drawable.ic_adv_settings,
                BillingManager.getInstance().getListingPrice(sku) ?: "",
                AppPreferences.getInstance(context).isAdvSettingsPurchased(),
                true
            )
        )
    }
}
