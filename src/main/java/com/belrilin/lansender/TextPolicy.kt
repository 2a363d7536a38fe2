package com.belrilin.lansender

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject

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

    /**
     * A valid text whose quoted JSON form does not fit in a 64 KiB frame header beside the other
     * CHAT fields (1 KiB is kept for them) travels as the frame's payload (text_payload_v1).
     */
    fun requiresLongText(text: String): Boolean =
        valid(text) && JSONObject.quote(text).toByteArray(Charsets.UTF_8).size > 65_536 - 1_024
}
