/*
 * Robolectric tests of the in-app shop: openShop reaches it from the home screen, the tests read
 * the first row of the products RecyclerView, and purchase results are played in by calling
 * BillingManager's callbacks directly before the alert, preferences and toolbar are checked.
 * StoreAdaptor is also bound by hand, one product per adaptor, to check each row label. Billing
 * events travel over BroadcastChannels taken from the app's Kodein container, and await polls a
 * subscription because the answer comes from a background task.
 */
package com.quamelia.shakeflashlighttorce

import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.callblocker.inappbilling.Product
import com.app.callblocker.ui.adapter.StoreAdaptor
import com.quamelia.shakeflashlighttorce.billing.BillingManager
import com.quamelia.shakeflashlighttorce.models.BillingFinishedEvent
import com.quamelia.shakeflashlighttorce.models.RefreshBillingEvent
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import com.quamelia.shakeflashlighttorce.remoteconfig.RemoteConfigManager
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShopTest {

    private val prefs get() = AppPreferences.getInstance(Phone.app)

    /** Opens the shop from the home screen's purchase button. */
    private fun openShop(): MainActivity = Phone.launchMain().also {
        it.findViewById<Button>(R.id.saveButton).performClick()
        Phone.idle()
    }

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.products_list)

    /**
     * Reads the first child, so the list must already hold a laid-out row; with none, getChildAt
     * returns null and the call throws.
     */
    private val MainActivity.buyButton get() = list.getChildAt(0).findViewById<Button>(R.id.buyBtn)

    private fun latestAlertMessage(): String {
        // The cast fails unless the newest dialog is an AndroidX AlertDialog, and !! fails if the
        // dialog has no message view.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun theShopListsTheProductWithItsBuyButton() {
        val main = openShop()
        assertEquals(main.getString(R.string.title_shop), main.supportActionBar?.title)
        assertEquals(1, main.list.adapter?.itemCount)
        val row = main.list.getChildAt(0)
        assertEquals(main.getString(R.string.adv_settings_title), row.findViewById<TextView>(R.id.prodTitle).text)
        // Uses startsWith because the price follows the word, as in "Buy €1.99" below.
        assertTrue(main.buyButton.text.startsWith("Buy"))
    }

    @Test
    fun buyAnswersUnpaidAndAFailureShowsItsReason() {
        val main = openShop()
        main.buyButton.performClick()
        Phone.idle()
        assertEquals(main.getString(R.string.purchase_failed), latestAlertMessage())

        // the library's callback for a purchase that the store refused
        BillingManager.getInstance().onBillingError(6, Exception("refused"))
        Phone.idle()
        // The exception's message is appended after ". ", so "refused" becomes the end of the
        // alert text.
        assertEquals(main.getString(R.string.purchase_failed) + ". refused", latestAlertMessage())
        assertFalse(prefs.isAdvSettingsPurchased())
    }

    @Test
    fun aPaidPurchaseUnlocksTheAdvancedSettings() {
        val main = openShop()
        main.buyButton.performClick()
        Phone.idle()
        // the library's callback for a purchase that the store accepted
        BillingManager.getInstance().onProductPurchased(AppConstants.getAdvSettingsSku(), null)
        Phone.idle()
        assertTrue(prefs.isAdvSettingsPurchased())
        assertEquals(main.getString(R.string.purchase_ok), latestAlertMessage())

        // Going up leaves the shop: the title returns to the app name and the home button reads
        // save again.
        main.onSupportNavigateUp()
        Phone.idle()
        assertEquals(main.getString(R.string.app_name), main.supportActionBar?.title)
        assertEquals(main.getString(R.string.save), main.findViewById<Button>(R.id.saveButton).text)
        main.findViewById<CompoundButton>(R.id.enableFeatureSwitch).performClick()
        // Once the purchase is made, turning the feature on enables the shake settings layout.
        assertTrue(main.findViewById<android.view.View>(R.id.shakeLayout).isEnabled)
    }

    @Test
    fun aRowReadsPurchasedCurrentlyFreeOrBuyWithItsPrice() {
        val bought = mutableListOf<Product>()
        val shop = object : StoreAdaptor.OnStoreAdaptorBtnClicks {
            override fun onBuyClicked(product: Product) { bought += product }
        }
        fun row(purchased: Boolean): Button {
            // The seventh argument is the purchased flag, and the price string is what the Buy
            // label shows.
            val product = Product("sku", "t", "s", "d", R.drawable.ic_adv_settings, "€1.99", purchased, true)
            // A new adaptor is built for each call, so each row is bound with the current
            // currently-free preference.
            val adaptor = StoreAdaptor(Phone.app, listOf(product), shop, prefs)
            val holder = adaptor.onCreateViewHolder(FrameLayout(Phone.app), 0)
            adaptor.onBindViewHolder(holder, 0)
            return holder.buyBtn
        }
        assertEquals(Phone.app.getString(R.string.purchased), row(purchased = true).text)

        val buy = row(purchased = false)
        assertEquals("Buy €1.99", buy.text)
        buy.performClick()
        assertEquals("sku", bought.single().sku)

        // Currently-free replaces the Buy label and its action but leaves a purchased row as it
        // was.
        prefs.setCurrentlyFree(true)
        assertEquals(Phone.app.getString(R.string.purchased), row(purchased = true).text)
        val free = row(purchased = false)
        assertEquals(Phone.app.getString(R.string.currently_free), free.text)
        free.performClick()
        assertEquals(Phone.app.getString(R.string.free_btn_text), ShadowToast.getTextOfLatestToast())
        // The count is still one: the free row's click showed a toast and did not reach
        // onBuyClicked.
        assertEquals(1, bought.size)
    }

    /** Waits for the next event; the billing library answers from a background task. */
    private fun <E> ReceiveChannel<E>.await(): E? {
        val deadline = System.currentTimeMillis() + 5000
        // Idles between checks so that work posted to the main looper can run. After 5 s,
        // tryReceive returns null and the caller's assertNotNull fails.
        while (isEmpty && System.currentTimeMillis() < deadline) {
            Phone.idle()
            Thread.sleep(20)
        }
        return tryReceive().getOrNull()
    }

    @Test
    fun aRefreshLeadsToABillingFinishedEventAndARebuiltList() {
        val kodein = Phone.app.kodein.direct
        // The subscription is opened before the shop so that the event sent during billing setup
        // reaches it.
        val finished = kodein.instance<BroadcastChannel<BillingFinishedEvent>>().openSubscription()
        val main = openShop()
        assertNotNull("billing set up at the start", finished.await())
        val adapter = main.list.adapter

        // send suspends, so runBlocking runs it on the test thread.
        runBlocking { kodein.instance<BroadcastChannel<RefreshBillingEvent>>().send(RefreshBillingEvent()) }
        assertNotNull(finished.await())
        Phone.idle()
        // A different adapter object shows the list was rebuilt, not refreshed in place.
        assertNotSame(adapter, main.list.adapter)
    }

    @Test
    fun remoteConfigStoresTheCurrentlyFreeSwitch() {
        // The flag is stored as true first, so reading false afterwards shows that init wrote the
        // remote value over it.
        prefs.setCurrentlyFree(true)
        RemoteConfigManager.init()
        Phone.idle()
        // no remote value was fetched, so the default, false, stands
        assertFalse(prefs.isCurrentlyFree())
    }
}
