/*
 * The channel is resolved from `App`'s container on the first broadcast rather than at
 * construction. `onReceive` only posts an event; the torch is switched off by whoever consumes the
 * channel.
 */
package com.quamelia.shakeflashlighttorce.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quamelia.shakeflashlighttorce.App
import com.quamelia.shakeflashlighttorce.models.AutoDisableTorchEvent
import kotlinx.coroutines.channels.BroadcastChannel
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

/**
 * Receives the auto-off alarm and tells the service through the app's shared channel.
 */
class AutoDisableTorchReceiver : BroadcastReceiver(), KodeinAware {

    /**
     * `lazy` defers the lookup until `onReceive` first reads the channel.
     */
    override val kodein: Kodein by lazy {
        ((App.Companion).getInstance()?.applicationContext as KodeinAware).kodein
    }

    private val autoDisableTorchBroadCastChannel: BroadcastChannel<AutoDisableTorchEvent> by instance()

    override fun onReceive(context: Context, intent: Intent) {
        // `trySend` does not suspend, so `onReceive` returns at once on the main thread; its
        // result is not checked.
        autoDisableTorchBroadCastChannel.trySend(AutoDisableTorchEvent())
    }
}
