/*
 * Turns a per-attachment key function into a key lookup by list index.
 */
package com.belrilin.lansender

internal class PendingAttachmentKey(
    private val key: (PendingAttachment) -> Any,
    private val items: List<PendingAttachment>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
