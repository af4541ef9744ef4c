/*
 * Shows an `AlertDialog` whose OK button calls the listener.
 */
package com.quamelia.shakeflashlighttorce.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A message with one OK button.
 */
object MessageDialog {

    interface OnConfirmListener {
        fun onConfirm()
    }

    fun showMessageDialog(context: Context?, title: String, message: String, listener: OnConfirmListener, cancelable: Boolean) {
        // A null context returns before any dialog is built, so the listener is never called.
        AlertDialog.Builder(context ?: return)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onConfirm() }
            .show()
    }
}
