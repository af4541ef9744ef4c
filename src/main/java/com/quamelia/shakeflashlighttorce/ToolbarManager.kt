package com.quamelia.shakeflashlighttorce

import androidx.appcompat.app.AppCompatActivity

/**
 * The action bar of MainActivity, as the screens set it up.
 */
class ToolbarManager(private val activity: AppCompatActivity) {

    fun reset() {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * Asks the activity to rebuild its options menu, so the menu follows a changed state.
     */
    fun refresh() {
        activity.invalidateOptionsMenu()
    }

    fun showBack() {
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setTitle(title: String) {
        activity.supportActionBar?.title = title
    }
}
