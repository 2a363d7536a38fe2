/*
 * A function that ignores its argument and always returns null.
 */
package com.belrilin.lansender

internal object TransferFileListNullItem :
    Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
