/*
 * Sorts peers by name with natural String ordering, which is case-sensitive.
 */
package com.belrilin.lansender

import kotlin.comparisons.compareValues

internal class PeerNameComparator : Comparator<Peer> {
    /** Orders peers by name. */
    override fun compare(left: Peer, right: Peer): Int =
        compareValues(left.name, right.name)
}
