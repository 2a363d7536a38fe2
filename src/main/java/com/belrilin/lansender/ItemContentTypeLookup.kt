/*
 * Adapts a per-entry content-type function to index-based lookup over a fixed list.
 */
package com.belrilin.lansender

class ItemContentTypeLookup(
    private val contentType: (TimelineEntry) -> Any?,
    private val items: List<TimelineEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
