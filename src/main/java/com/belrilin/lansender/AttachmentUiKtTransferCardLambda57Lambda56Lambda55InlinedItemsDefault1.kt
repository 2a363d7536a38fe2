package com.belrilin.lansender

/**
 * Returns null for every item, so all items share one value.
 */
internal object AttachmentUiKtTransferCardLambda57Lambda56Lambda55InlinedItemsDefault1 :
    Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
