/*
 * Sorts transfer records by timestamp, ascending, so the oldest come first and equal timestamps
 * compare equal.
 */
package com.belrilin.lansender

import kotlin.comparisons.compareValues

internal class QueuedTransferTimestampComparator : Comparator<TransferRecord> {
    /** Orders transfers by timestamp, oldest first. */
    override fun compare(left: TransferRecord, right: TransferRecord): Int =
        compareValues(left.timestamp, right.timestamp)
}
