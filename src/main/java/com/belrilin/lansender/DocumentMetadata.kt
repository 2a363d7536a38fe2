package com.belrilin.lansender

/**
 * Metadata of a document; mime and size may be null when not reported.
 */
internal data class DocumentMetadata(
    val name: String,
    val mime: String?,
    val size: Long?,
    val modified: Long,
)
