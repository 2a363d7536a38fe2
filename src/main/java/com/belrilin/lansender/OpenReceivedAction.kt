/*
 * Bundles a context and picker-error state so openReceived can be passed around as a one-argument
 * item callback.
 */
package com.belrilin.lansender

import android.content.Context

import androidx.compose.runtime.MutableState

internal class OpenReceivedAction(
    private val context: Context,
    private val pickerError: MutableState<String?>
) : (TransferItem) -> Unit {
    override fun invoke(
        item: TransferItem
    ) {
        openReceived(context, pickerError, item)
    }
}
