/*
 * A function that ignores its argument and always returns null.
 */
package com.belrilin.lansender

object PeerListNullItem : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
