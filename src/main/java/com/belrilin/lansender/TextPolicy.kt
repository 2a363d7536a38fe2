package com.belrilin.lansender

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

object TextPolicy {
    /**
     * length counts UTF-16 units, so a surrogate pair uses two of the 4095. Whitespace-only text
     * is rejected.
     */
    fun valid(text: String): Boolean = text.isNotBlank() && text.length <= 4095 && try {
        // Reject any malformed/unmappable UTF-16 sequence before the 32 KiB byte check.
        val bytes = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(text))
        bytes.remaining() <= 32_768
    } catch (_: Exception) {
        // Any encoding failure yields false instead of propagating.
        false
    }
}
