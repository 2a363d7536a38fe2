/*
 * Returns the content type for a list position by applying contentType to items[index].
 */
package com.belrilin.lansender

class PeerListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
