package com.belrilin.lansender

import kotlin.comparisons.compareValues

/**
 * Equal timestamps return 0, and no other field breaks the tie.
 */
internal class TransferEngineTimestampComparator : Comparator<TransferRecord> {
    /** Orders transfers by timestamp, oldest first. */
    override fun compare(left: TransferRecord, right: TransferRecord): Int =
        compareValues(left.timestamp, right.timestamp)
}
