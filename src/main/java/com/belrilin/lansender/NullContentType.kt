/*
 * Private function that treats every item as having a null content type.
 */
package com.belrilin.lansender

private val NullContentType: (Any?) -> Nothing? = { _ -> null }
