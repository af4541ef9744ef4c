/*
 * Callbacks from the billing library land on this object, and it passes them to the app's shared
 * channels and to AppPreferences. `init` must run before `getInstance`. The `init` block then
 * serves each `RefreshBillingEvent`: the first one initializes the processor, and
 * `onBillingInitialized` follows. Later ones reload the owned purchases directly. Both paths end
 * in `checkOwnedPurchases`, which may unlock the advanced settings and then always sends a
 * `BillingFinishedEvent`. The `purchaseFlow` field is shared state: `purchase` and
 * `handleActivityResult` set it, and the purchase and error callbacks report to it.
 */
package com.quamelia.shakeflashlighttorce.billing

import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.app.callblocker.inappbilling.Product
import com.quamelia.shakeflashlighttorce.AppConstants
import com.quamelia.shakeflashlighttorce.inappbilling.PurchaseFlow
import com.quamelia.shakeflashlighttorce.models.BillingFinishedEvent
import com.quamelia.shakeflashlighttorce.models.RefreshBillingEvent
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

/**
 * The app's link to the billing library: it keeps the owned purchases known, starts purchases and
 * tells the PurchaseFlow that started one how it ended.
 */
class BillingManager private constructor(private val application: Application) :
    BillingProcessor.IBillingHandler, KodeinAware {

    companion object {
        private const val TAG = "BillingManager"
        /**
         * `lateinit`, so calling `getInstance` before `init` throws
         * `UninitializedPropertyAccessException` instead of returning null.
         */
        private lateinit var instance: BillingManager

        fun init(application: Application) {
            instance = BillingManager(application)
        }

        fun getInstance() = instance
    }

    // Read only once the container exists: billing starts before App builds it.
    override val kodein: Kodein by lazy { (application as KodeinAware).kodein }

    private val billingFinishedEventChannel: BroadcastChannel<BillingFinishedEvent> by instance()
    private val refreshBillingEventChannel: BroadcastChannel<RefreshBillingEvent> by instance()

    private val productsManager: ProductsManager by instance()

    private val billingProcessor = BillingProcessor(application, AppConstants.getPublicKey(), this)
    /**
     * Holds the flow from the latest `purchase` or `handleActivityResult` call; nothing shown here
     * resets it, so callbacks always reach the most recently given flow.
     */
    private var purchaseFlow: PurchaseFlow? = null

    init {
        // The coroutine lives in `GlobalScope`, so it keeps consuming refresh events for the whole
        // process, on the main thread where the processor's callbacks also run.
        GlobalScope.launch(Dispatchers.Main) {
            refreshBillingEventChannel.consumeEach {
                if (billingProcessor.isInitialized) {
                    billingProcessor.loadOwnedPurchasesFromGoogle()
                    checkOwnedPurchases()
                } else {
                    billingProcessor.initialize()
                }
            }
        }
    }

    fun purchase(activity: AppCompatActivity, flow: PurchaseFlow, product: Product) {
        purchaseFlow = flow
        // `purchase` returns false when the purchase screen could not be started; the flow is then
        // told at once, with a null reason.
        if (!billingProcessor.purchase(activity, product.sku)) {
            Logger.logError(TAG, "the purchase of ${product.sku} could not start")
            flow.purchaseFailed(null)
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, flow: PurchaseFlow) {
        // Replacing the stored flow here makes the callback triggered by this result reach the
        // screen that received the result. That callback is `onProductPurchased` or
        // `onBillingError`.
        purchaseFlow = flow
        billingProcessor.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Null while the listing is unknown to the processor; `ProductsManager` shows an empty price
     * in that case.
     */
    fun getListingPrice(sku: String): String? = billingProcessor.getPurchaseListingDetails(sku)?.priceText

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // The catalogue has only the advanced-settings SKU, so a purchase of any other id returns
        // here without telling the flow.
        val product = productsManager.loadProducts(application).find { it.sku == productId } ?: return
        purchaseFlow?.onPurchaseSuccessful(product)
    }

    override fun onPurchaseHistoryRestored() {}

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Logger.logError(TAG, "billing error $errorCode: ${error?.message}")
        // Without a throwable, the reason is built from the code alone; for example, code 3 gives
        // "Billing error 3".
        purchaseFlow?.purchaseFailed(error?.message ?: "Billing error $errorCode")
        sendBillingFinishedEvent()
    }

    override fun onBillingInitialized() {
        checkOwnedPurchases()
    }

    /**
     * Only the advanced-settings SKU is checked. The unlock is one-way: an SKU that is no longer
     * owned leaves the stored flag as it was.
     */
    private fun checkOwnedPurchases() {
        if (billingProcessor.isPurchased(AppConstants.getAdvSettingsSku())) {
            AppPreferences.getInstance(application).unlockAdvSettings()
        }
        sendBillingFinishedEvent()
    }

    private fun sendBillingFinishedEvent() {
        // Sending inside a launched coroutine keeps the callers from suspending, even if `send`
        // must wait.
        GlobalScope.launch(Dispatchers.Main) { billingFinishedEventChannel.send(BillingFinishedEvent()) }
    }
}
