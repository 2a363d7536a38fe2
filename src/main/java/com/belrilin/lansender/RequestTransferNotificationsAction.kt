/*
 * Bundles the context, a result launcher and the notificationAsked flag so
 * requestTransferNotifications becomes a no-argument callback.
 */
package com.belrilin.lansender

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestTransferNotificationsAction(
    private val context: Context,
    private val notifications: ManagedActivityResultLauncher<String, Boolean>,
    private val notificationAsked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same captured launcher and flag state.
        requestTransferNotifications(context, notifications, notificationAsked)
    }
}
