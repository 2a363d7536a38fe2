/*
 * Name and URI of the folder that an export created.
 */
package com.belrilin.lansender

import android.net.Uri

data class TransferExportResult(
    val directoryName: String,
    val directoryUri: Uri
)
