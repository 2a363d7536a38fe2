/*
 * One transferred entry: its relative path, size, directory flag and optional local paths.
 */
package com.belrilin.lansender

data class TransferItem(
    val path: String,
    val size: Long,
    val directory: Boolean,
    val localPath: String? = null,
    val previewPath: String? = null
)
