/*
 * Draws one chat message as a rounded bubble holding its text and a line with the short local time
 * and the delivery state. Below the bubble it can show buttons to retry the message or to cancel
 * one that is waiting. The caller decides eligibility through canRetry and queued and supplies
 * both actions; the bubble adds only checks on direction and delivery state. deliveryLine maps
 * each DeliveryState to the words shown.
 */
package com.belrilin.lansender

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * One chat message: outgoing ones on the right. Try again shows for a failed or unconfirmed
 * outgoing message when canRetry; cancel shows while the message waits in the outbox.
 */
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    strings: UiStrings,
    canRetry: Boolean,
    retry: () -> Unit,
    queued: Boolean,
    cancelQueued: () -> Unit,
) {
    // The outer column spans the full width, so End alignment pushes outgoing bubbles and their
    // buttons to the right edge.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.outgoing) Alignment.End else Alignment.Start,
    ) {
        // Long messages wrap at 320 dp instead of spanning a wide screen.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = if (message.outgoing) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceContainerHigh,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) {
                Text(message.text, style = MaterialTheme.typography.bodyLarge)
                // timestamp is read as milliseconds since the epoch and formatted in the short
                // time style of the UI language, not the device's.
                val time = DateFormat.getTimeInstance(DateFormat.SHORT, strings.locale).format(Date(message.timestamp))
                // Only a failed delivery turns the line red; unconfirmed keeps the quiet colour.
                Text(
                    "$time · ${strings[deliveryLine(message.delivery)]}",
                    color = if (message.delivery == DeliveryState.FAILED) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Incoming messages never get Try again, whatever canRetry says.
        val retryable = message.outgoing && canRetry &&
            (message.delivery == DeliveryState.FAILED || message.delivery == DeliveryState.UNCONFIRMED)
        // The row is left out when neither button applies, so no empty space follows the bubble.
        if (retryable || queued) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (retryable) TextButton(onClick = retry) { Text(strings[UiText.TRY_AGAIN]) }
                if (queued) TextButton(onClick = cancelQueued) { Text(strings[UiText.CANCEL_PENDING_MESSAGE]) }
            }
        }
    }
}

/**
 * Covers every DeliveryState with no else, so a new state must get its words here.
 */
private fun deliveryLine(delivery: DeliveryState): UiText = when (delivery) {
    DeliveryState.SENDING -> UiText.SENDING
    DeliveryState.DELIVERED -> UiText.DELIVERED
    DeliveryState.RECEIVED -> UiText.RECEIVED
    DeliveryState.FAILED -> UiText.NOT_DELIVERED
    DeliveryState.QUEUED -> UiText.WAITING_FOR_CONNECTION
    DeliveryState.UNCONFIRMED -> UiText.DELIVERY_UNCONFIRMED
    DeliveryState.CANCELLED -> UiText.MESSAGE_CANCELLED
}
