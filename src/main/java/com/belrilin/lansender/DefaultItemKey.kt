/*
 * Key function that returns null for every timeline entry.
 */
package com.belrilin.lansender

object DefaultItemKey : (TimelineEntry) -> Any? {
    override fun invoke(entry: TimelineEntry) = null
}
