package com.belrilin.lansender

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds one transfer's state; each row's open flag is computed from these values.
 */
internal class TransferFileListItem(
    private val items: List<TransferItem>,
    private val strings: UiStrings,
    private val completed: Boolean,
    private val transfer: TransferRecord,
    private val onOpen: (TransferItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range value throws before any row is drawn.
        val item = items[index]
        TransferFileRow(
            item,
            strings,
            // Only completed incoming files with a local copy can be opened.
            completed &&
                !transfer.outgoing && !item.directory && item.localPath != null,
            onOpen,
        )
    }
}
