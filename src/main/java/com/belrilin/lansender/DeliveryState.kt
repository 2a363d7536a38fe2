/*
 * Lists the delivery states a chat message can carry.
 */
package com.belrilin.lansender

enum class DeliveryState {
    SENDING,
    DELIVERED,
    RECEIVED,
    FAILED,
    QUEUED,
    UNCONFIRMED,
    CANCELLED,
}
