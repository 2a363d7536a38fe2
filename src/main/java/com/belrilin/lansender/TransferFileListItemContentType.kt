package com.belrilin.lansender

internal class TransferFileListItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * Same lookup as for keys, but through contentType; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
