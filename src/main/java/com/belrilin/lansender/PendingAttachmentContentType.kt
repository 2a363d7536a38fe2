/*
 * Turns a per-attachment content-type function into a lookup by list index.
 */
package com.belrilin.lansender

internal class PendingAttachmentContentType(
    private val contentType: (PendingAttachment) -> Any?,
    private val items: List<PendingAttachment>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
