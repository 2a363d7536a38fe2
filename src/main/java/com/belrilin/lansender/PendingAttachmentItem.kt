/*
 * Draws one pending attachment as a rounded card in a lazy list. The card shows a 52 dp thumbnail,
 * the name, a folder label for directories, and a remove button. The item is looked up by index in
 * the given list. Removal is reported through onRemove by the attachment's id, not by its index.
 * While preparing is true the button is left out, so nothing can be removed through this item.
 */
package com.belrilin.lansender

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PendingAttachmentItem(
    items: List<PendingAttachment>,
    index: Int,
    s: UiStrings,
    preparing: Boolean,
    onRemove: (String) -> Unit,
) {
    // items[index] throws if the index is out of range, so the caller must pass an index that is
    // valid for this same list.
    val attachment = items[index]
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.widthIn(max = 280.dp).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AttachmentThumbnail(
                path = attachment.previewPath,
                directory = attachment.directory,
                contentDescription = attachment.name,
                s = s,
                modifier = Modifier.size(52.dp),
            )
            // With fill = false, the weight lets the text column shrink within the 280 dp width
            // cap and leave room for the button, without stretching short names.
            Column(
                modifier = Modifier.weight(1f, fill = false).padding(horizontal = 10.dp),
            ) {
                Text(
                    attachment.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (attachment.directory) {
                    Text(s[UiText.FOLDER], style = MaterialTheme.typography.labelSmall)
                }
            }
            if (!preparing) {
                IconButton(
                    onClick = { onRemove(attachment.id) },
                    modifier = Modifier.semantics {
                        // The label includes the attachment name so screen readers can tell the
                        // remove buttons apart. The icon's own description is null.
                        contentDescription = "${s[UiText.REMOVE_ATTACHMENT]}: ${attachment.name}"
                    },
                ) {
                    Icon(PhosphorIcons.X, contentDescription = null)
                }
            }
        }
    }
}
