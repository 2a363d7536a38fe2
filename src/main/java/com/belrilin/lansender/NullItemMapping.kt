/*
 * Item mapping that returns null for any item it receives.
 */
package com.belrilin.lansender

private object NullItemMapping : (Any) -> Any? {
    override fun invoke(
        item: Any
    ): Any? = null
}
