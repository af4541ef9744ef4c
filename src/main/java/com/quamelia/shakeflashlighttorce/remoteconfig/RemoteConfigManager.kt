/*
 * Sets a `false` default, then fetches and activates the remote values.
 */
package com.quamelia.shakeflashlighttorce.remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.quamelia.shakeflashlighttorce.App
import com.quamelia.shakeflashlighttorce.preferences.AppPreferences

/**
 * Reads the remote "currently free" switch into AppPreferences, where the shop rows read it.
 */
object RemoteConfigManager {

    private const val CURRENTLY_FREE = "currently_free"

    fun init() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaultsAsync(mapOf<String, Any>(CURRENTLY_FREE to false))
        // The listener runs on success and on failure alike. After a failed fetch, `getBoolean`
        // gives the last activated value or the `false` default.
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            AppPreferences.getInstance((App.Companion).getInstance())
                .setCurrentlyFree(remoteConfig.getBoolean(CURRENTLY_FREE))
        }
    }
}
