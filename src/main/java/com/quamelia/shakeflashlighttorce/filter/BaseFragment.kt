package com.quamelia.shakeflashlighttorce.filter

import androidx.fragment.app.Fragment
import com.quamelia.shakeflashlighttorce.MainActivity
import com.quamelia.shakeflashlighttorce.ToolbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein
import kotlin.coroutines.CoroutineContext

/**
 * A screen of MainActivity: it reaches the app's container and the toolbar, and its coroutines run
 * on the main thread until it is destroyed.
 */
abstract class BaseFragment : Fragment(), KodeinAware, CoroutineScope {

    override val kodein: Kodein by closestKodein()

    /**
     * One job per fragment: cancelling it in onDestroy stops every coroutine launched in this
     * scope.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Only while attached to MainActivity; requireActivity throws once the fragment is detached.
     */
    protected val toolbarManager: ToolbarManager
        get() = (requireActivity() as MainActivity).toolbarManager

    /** Opens the shop, where the advanced settings are bought. */
    fun openPurchaseFlow() {
        (requireActivity() as MainActivity).openShop()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
