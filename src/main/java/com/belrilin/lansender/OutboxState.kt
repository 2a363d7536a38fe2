/*
 * Outbox states, each mapped through delivery to the coarser DeliveryState for its message.
 */
package com.belrilin.lansender

enum class OutboxState {
    WAITING,
    SENDING,
    UNCERTAIN,
    ATTENTION,
    DELIVERED,
    CANCELLED,
    ;

    /**
     * WAITING and UNCERTAIN both map to QUEUED, so delivery alone cannot tell those two apart.
     */
    val delivery: DeliveryState
        get() =
            when (this) {
                WAITING -> DeliveryState.QUEUED
                SENDING -> DeliveryState.SENDING
                UNCERTAIN -> DeliveryState.QUEUED
                ATTENTION -> DeliveryState.UNCONFIRMED
                DELIVERED -> DeliveryState.DELIVERED
                CANCELLED -> DeliveryState.CANCELLED
            }
}
