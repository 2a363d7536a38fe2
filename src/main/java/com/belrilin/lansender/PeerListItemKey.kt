/*
 * Returns the list key for a position by applying key to items[index].
 */
package com.belrilin.lansender

class PeerListItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
