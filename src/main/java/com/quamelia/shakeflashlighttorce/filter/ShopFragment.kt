/*
 * Shows a store screen that lists the visible in-app products, starts purchases and reacts to
 * their results. setupViews builds the screen from onViewCreated. It rebuilds it each time a
 * BillingFinishedEvent arrives on the channel that onCreate starts listening to. The refresh
 * button sends a RefreshBillingEvent, and an empty product list shows the refresh prompt instead
 * of the list. Purchases go through BillingManager with this fragment as the PurchaseFlow. Buying
 * the advanced-settings SKU unlocks it in AppPreferences and broadcasts an
 * AdvSettingsPurchasedEvent.
 */
package com.quamelia.shakeflashlighttorce.filter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.callblocker.inappbilling.Product
import com.app.callblocker.ui.adapter.StoreAdaptor
import com.quamelia.shakeflashlighttorce.AppConstants
import com.quamelia.shakeflashlighttorce.R
import com.quamelia.shakeflashlighttorce.billing.BillingManager
import com.quamelia.shakeflashlighttorce.billing.Logger
import com.quamelia.shakeflashlighttorce.billing.ProductsManager
import com.quamelia.shakeflashlighttorce.inappbilling.PurchaseFlow
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences
import com.quamelia.shakeflashlighttorce.dialogs.MessageDialog
import com.quamelia.shakeflashlighttorce.models.AdvSettingsPurchasedEvent
import com.quamelia.shakeflashlighttorce.models.BillingFinishedEvent
import com.quamelia.shakeflashlighttorce.models.RefreshBillingEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class ShopFragment : BaseFragment(), StoreAdaptor.OnStoreAdaptorBtnClicks,
    PurchaseFlow {

    private val productsManager: ProductsManager by instance()


    private val refreshBillingEventChannel: BroadcastChannel<RefreshBillingEvent> by instance()


    private val advSettingsPurchasedEventChannel: BroadcastChannel<AdvSettingsPurchasedEvent> by instance()

    private val billingFinishedEventChannel: BroadcastChannel<BillingFinishedEvent> by instance()

    /**
     * Replaced with a new list on every filterProducts call; as a lateinit it must not be read
     * before the first setupViews.
     */
    private lateinit var productsToBeShown: MutableList<Product>

    /**
     * Assigned in onCreate only when the fragment has an activity; setupProductList and
     * onPurchaseSuccessful read it and throw if it was never set.
     */
    private lateinit var iAppPreferences: AppPreferences

    private lateinit var storeAdaptor: StoreAdaptor

    /**
     * Order matters: filterProducts must run before setupProductList and updateListVisibility,
     * because both read productsToBeShown. Each call builds a new adapter rather than updating the
     * old one.
     */
    private fun setupViews() {
        val tv_title = requireView().findViewById<TextView>(R.id.title_progress)
        tv_title.text = getString(R.string.loading_store)


        setupToolbar()
        filterProducts()
        setupProductList()
        setupRefreshButton()
        updateListVisibility()

    }

    /**
     * The click disables the button and shows the refreshing text. Only a later setupViews that
     * ends in showRefreshPrompt enables it again.
     */
    private fun setupRefreshButton() {
        requireView().findViewById<Button>(R.id.refresh_btn).setOnClickListener {
            try {
                val refreshButton = requireView().findViewById<Button>(R.id.refresh_btn)
                refreshButton.text = getString(R.string.refreshing)
                requireView().findViewById<Button>(R.id.refresh_btn).isEnabled = false
                // The send suspends inside the coroutine, so the click handler returns without
                // waiting for a billing refresh.
                launch {

                    Logger.logError("RX_BILLING_REFRESH_EVENT", "calling RxBus.publish(new RxBus.RefreshBillingEvent())")

                    refreshBillingEventChannel.send(RefreshBillingEvent())

                }

            } catch (e: Exception) {
                e.printStackTrace()
                showAlert("Google Play Services", "Please update Google Play Services")
            }
        }
    }

    /**
     * For example, three loaded products with one not visible leave a list of two, in the loaded
     * order.
     */
    private fun filterProducts() {
        // Only keep the products that are visible
        productsToBeShown = ArrayList()

        for (p in productsManager.loadProducts(activity)) {
            if (p.isVisible) {
                productsToBeShown.add(p)
            }
        }
    }


    private fun setupProductList() {
        requireView().findViewById<RecyclerView>(R.id.products_list).layoutManager = LinearLayoutManager(activity)
        // The adapter receives this fragment for buy clicks; context!! throws if the fragment is
        // detached.
        storeAdaptor = StoreAdaptor(context!!, productsToBeShown, this, iAppPreferences)
        requireView().findViewById<RecyclerView>(R.id.products_list).adapter = storeAdaptor
    }


    private fun setupToolbar() {
        toolbarManager.reset()
        toolbarManager.showBack()
        val title = getString(R.string.title_shop)
        toolbarManager.setTitle(title)
    }

    /**
     * An empty list shows the refresh prompt with the button enabled; any product shows the list
     * with the button disabled. Both paths hide the loading layout.
     */
    private fun updateListVisibility() {
        if (productsToBeShown.size == 0) {
            showRefreshPrompt()
        } else {
            showProductList()
        }
    }

    private fun showProductList() {
        requireView().findViewById<RecyclerView>(R.id.products_list).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.refreshLayout).visibility = View.GONE
        requireView().findViewById<Button>(R.id.refresh_btn).setText(R.string.refresh_store_list)
        requireView().findViewById<Button>(R.id.refresh_btn).isEnabled = false
        requireView().findViewById<View>(R.id.progress_layout_id).visibility = View.GONE

    }

    private fun showRefreshPrompt() {
        requireView().findViewById<RecyclerView>(R.id.products_list).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.refreshLayout).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.refresh_btn).setText(R.string.refresh_store_list)
        requireView().findViewById<Button>(R.id.refresh_btn).isEnabled = true
        requireView().findViewById<View>(R.id.progress_layout_id).visibility = View.GONE
    }


    /**
     * Shared by every alert, so confirming a dialog from this screen does nothing beyond closing
     * it.
     */
    private object EmptyCallback : MessageDialog.OnConfirmListener {

        override fun onConfirm() {
            // Empty Implementation
        }
    }


    /**
     * Alerts are not cancelable unless a caller passes true, and no caller here does.
     */
    private fun showAlert(
        title: String,
        message: String,
        cancelable: Boolean = false
    ) {
        MessageDialog
            .showMessageDialog(
                context, title, message,
                EmptyCallback,
                cancelable
            )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_store, container, false)
    }


    /**
     * Every activity result, whatever its request code, is handed to BillingManager with this
     * fragment as the flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        BillingManager.getInstance()
            .handleActivityResult(requestCode, resultCode, data, this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onPurchaseSuccessful(product: Product) {

        // The unlock and the event run in a coroutine, while the success alert below is shown at
        // once for every SKU.
        if (product.sku == AppConstants.getAdvSettingsSku()) {
            launch {
                iAppPreferences.unlockAdvSettings()
                advSettingsPurchasedEventChannel.send(AdvSettingsPurchasedEvent(true))
            }
        }

        val message = getString(R.string.purchase_ok)
        showAlert("Purchase", message)
    }

    /**
     * A null reason gives the plain failure text; otherwise the reason is appended, for example
     * "<failure text>. Item unavailable".
     */
    override fun purchaseFailed(reason: String?) {
        if (reason == null) {
            val message = getString(R.string.purchase_failed)
            showAlert("Purchase", message)
        } else {
            val message = getString(R.string.purchase_failed)
            showAlert("Purchase", "$message. $reason")
        }
    }

    override fun onBuyClicked(pProduct: Product) {
        // The as cast throws if the host activity is absent or not an AppCompatActivity.
        BillingManager.getInstance()
            .purchase(activity as AppCompatActivity,
                this,
                pProduct)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            iAppPreferences = AppPreferences.getInstance(it.applicationContext)
        }
        // The listener is started before any view exists. setupViews relies on requireView, so an
        // event arriving while the view is absent would throw.
        launch {
            listenForBillingFinishedEvent()
        }

    }

    private suspend fun listenForBillingFinishedEvent() {
        // Switching to the main dispatcher is needed because setupViews touches views. consumeEach
        // keeps receiving until the channel closes or the coroutine is cancelled.
        withContext(Dispatchers.Main) {
            billingFinishedEventChannel.consumeEach {
                setupViews()
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
