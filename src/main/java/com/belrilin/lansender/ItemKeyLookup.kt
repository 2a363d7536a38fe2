/*
 * Maps a list index to the key function's result for that entry.
 */
package com.belrilin.lansender

class ItemKeyLookup(
    private val key: (TimelineEntry) -> Any,
    private val items: List<TimelineEntry>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
