package com.belrilin.lansender

/**
 * Link carrying frames to one peer.
 */
internal interface DataLink {
    val peerId: String
    val linkId: String

    fun terminate()

    /**
     * onFlushed defaults to null, so callers may leave it out.
     */
    fun sendFrame(frame: WireFrame, onFlushed: (() -> Unit)? = null)
}
