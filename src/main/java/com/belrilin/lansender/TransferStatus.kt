/*
 * Lifecycle states of a transfer, each mapped to a label and controls.
 */
package com.belrilin.lansender

enum class TransferStatus {
    PREPARING,
    OFFERED,
    RECEIVING,
    SENDING,
    QUEUED,
    UNCONFIRMED,
    COMPLETED,
    REJECTED,
    CANCELLED,
    FAILED,
}
