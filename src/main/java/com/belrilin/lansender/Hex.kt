/*
 * Turns bytes into lowercase hex text, two characters per byte with the high nibble first; an
 * empty array gives an empty string.
 */
package com.belrilin.lansender

private val HEX_DIGITS = "0123456789abcdef".toCharArray()

/** Lowercase hexadecimal, two digits per byte. */
fun hex(bytes: ByteArray): String {
    val out = CharArray(bytes.size * 2)
    bytes.forEachIndexed { i, b ->
        out[2 * i] = HEX_DIGITS[(b.toInt() shr 4) and 15]
        out[2 * i + 1] = HEX_DIGITS[b.toInt() and 15]
    }
    return String(out)
}
