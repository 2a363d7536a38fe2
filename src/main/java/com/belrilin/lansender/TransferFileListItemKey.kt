/*
 * Maps an index to key(items[index]); an index outside items throws before key runs.
 */
package com.belrilin.lansender

internal class TransferFileListItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
