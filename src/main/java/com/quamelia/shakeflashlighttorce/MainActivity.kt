package com.quamelia.shakeflashlighttorce

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quamelia.shakeflashlighttorce.filter.HomeFragment
import com.quamelia.shakeflashlighttorce.filter.ShopFragment
import kotlinx.android.synthetic.main.activity_main.*

/**
 * Shows the home screen under the toolbar, and the shop over it.
 */
class MainActivity : AppCompatActivity() {

    // Set in onCreate before any fragment is added, so fragments that reach it through
    // BaseFragment find it built.
    lateinit var toolbarManager: ToolbarManager
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        toolbarManager = ToolbarManager(this)
        // Back from the shop: the home screen below it was never rebuilt, so its toolbar returns here.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                toolbarManager.reset()
                toolbarManager.setTitle(getString(R.string.app_name))
            }
        }
        // Only on a fresh start: after a restore the fragment manager brings the home screen back
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, HomeFragment()).commit()
        }
    }

    /**
     * Adds the shop over the home screen, so that the home screen lives on to hear of a purchase.
     */
    fun openShop() {
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, ShopFragment())
            .addToBackStack(null)
            .commit()
    }

    // The toolbar's up arrow acts as Back, so leaving the shop goes through the back stack
    // listener above.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // The billing library starts its purchase from this activity, so its result goes on to the fragments.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
