/*
 * Records one prepared entry's path, size, optional sha256, directory flag and modification
 * string.
 */
package com.belrilin.lansender

data class PreparedAttachment(
    val path: String,
    val size: Long,
    val sha256: String?,
    val directory: Boolean,
    val localPath: String?,
    val modifiedUtc: String,
)
