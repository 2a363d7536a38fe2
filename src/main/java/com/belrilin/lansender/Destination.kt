/*
 * Three destinations, each pairing a UiText label with a glyph name string.
 */
package com.belrilin.lansender

internal enum class Destination(val label: UiText, val glyph: String) {
    DEVICES(UiText.DEVICES, "devices"),
    CHATS(UiText.CHATS, "chat"),
    SETTINGS(UiText.SETTINGS, "settings"),
}
